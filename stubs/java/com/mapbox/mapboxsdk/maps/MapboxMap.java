// Stand-in for the Mapbox Maps SDK: MapboxMap, the map model behind a MapView (camera, style, location component, listeners).
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(0).tilt(0).bearing(0).build();
    private Style style;
    private boolean styleLoaded;

    MapboxMap() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera at once; values the position leaves unset (null / -1) keep their current value. */
    public void setCameraPosition(CameraPosition position) {
        cameraPosition = new CameraPosition.Builder()
                .target(position.target != null ? position.target : cameraPosition.target)
                .zoom(position.zoom != -1 ? position.zoom : cameraPosition.zoom)
                .tilt(position.tilt != -1 ? position.tilt : cameraPosition.tilt)
                .bearing(position.bearing != -1 ? position.bearing : cameraPosition.bearing)
                .build();
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /** Replaces the style; the new one (empty of app sources and layers) is handed over once "loaded", on the main looper. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(uri);
        style = newStyle;
        styleLoaded = false;
        mainHandler.post(() -> {
            if (style != newStyle) {
                return;
            }
            styleLoaded = true;
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
            awaitingStyle.clear();
            for (Style.OnStyleLoaded loaded : waiting) {
                loaded.onStyleLoaded(newStyle);
            }
        });
    }

    /** Calls back now when a style is loaded, otherwise once the next style has loaded. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null && styleLoaded) {
            callback.onStyleLoaded(style);
        } else {
            awaitingStyle.add(callback);
        }
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /** A tap on the map view: listeners in order until one consumes it. */
    boolean notifyMapClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    /** A long press on the map view: listeners in order until one consumes it. */
    boolean notifyMapLongClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            if (listener.onMapLongClick(point)) {
                return true;
            }
        }
        return false;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
