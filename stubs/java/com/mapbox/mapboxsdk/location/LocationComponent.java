// Stand-in for the Mapbox Maps SDK: LocationComponent, the device location on the map (default engine: android.location.LocationManager; tracking camera modes follow the fix).
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {

    /** CameraMode values (com.mapbox.mapboxsdk.location.modes.CameraMode) that follow the location. */
    private static final int TRACKING = 24;
    private static final int TRACKING_COMPASS = 32;
    private static final int TRACKING_GPS = 34;
    private static final int TRACKING_GPS_NORTH = 36;
    /** CameraMode.NONE and RenderMode.NORMAL, the modes before any is set. */
    private static final int NONE = 8;
    private static final int NORMAL = 18;

    private final MapboxMap mapboxMap;
    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private boolean started = true;
    private boolean listening;
    private int renderMode = NORMAL;
    private int cameraMode = NONE;
    private Location lastLocation;

    private final LocationListener listener = this::onLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activationOptions = options;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (activationOptions == null) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
        enabled = isEnabled;
        updateListening();
    }

    /**
     * The render mode is only stored, with nothing drawn, and there is no activation check here,
     * unlike the SDK.
     */
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when the component has not been
     * activated, this stub takes the mode at any time, and the tracking modes only move the camera
     * target to the fix, never the bearing from the compass or the GPS course.
     */
    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        if (lastLocation != null) {
            followCamera(lastLocation);
        }
    }

    /** MapView.onStart: location updates resume if the component is enabled. */
    public void onStart() {
        started = true;
        updateListening();
    }

    /** MapView.onStop / onDestroy: location updates pause. */
    public void onStop() {
        started = false;
        updateListening();
    }

    private void updateListening() {
        boolean listen = enabled && started && activationOptions != null
                && activationOptions.useDefaultLocationEngine;
        if (listen == listening) {
            return;
        }
        LocationManager manager = (LocationManager) activationOptions.context
                .getSystemService(Context.LOCATION_SERVICE);
        if (listen) {
            LocationEngineRequest request = activationOptions.locationEngineRequest;
            long interval = request != null ? request.getInterval() : 1000;
            float displacement = request != null ? request.getDisplacement() : 0;
            String provider = request == null
                    || request.getPriority() == LocationEngineRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (!manager.getAllProviders().contains(provider)) {
                provider = LocationManager.PASSIVE_PROVIDER;
            }
            Location last = manager.getLastKnownLocation(provider);
            manager.requestLocationUpdates(provider, interval, displacement, listener, Looper.getMainLooper());
            listening = true;
            if (last != null) {
                onLocation(last);
            }
        } else {
            manager.removeUpdates(listener);
            listening = false;
        }
    }

    private void onLocation(Location location) {
        lastLocation = location;
        followCamera(location);
    }

    private void followCamera(Location location) {
        if (cameraMode == TRACKING || cameraMode == TRACKING_COMPASS
                || cameraMode == TRACKING_GPS || cameraMode == TRACKING_GPS_NORTH) {
            mapboxMap.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).build());
        }
    }
}
