// Stand-in for the Mapbox Maps SDK: MapView, a plain FrameLayout (no renderer) that owns a MapboxMap and turns taps and long presses into map clicks.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** Side of the world in dp at zoom 0 (512-dp tiles, as the SDK draws them). */
    private static final double WORLD_SIZE_AT_ZOOM_0 = 512;
    private static final String STATE_CAMERA = "mapbox_camera";

    private final MapboxMap mapboxMap = new MapboxMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private boolean mapReady;
    private boolean destroyed;
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mapboxMap.notifyMapClick(fromScreenLocation(e.getX(), e.getY()));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.notifyMapLongClick(fromScreenLocation(e.getX(), e.getY()));
            }
        });
        // The map exists once the view does; callbacks asked for before then run on the next main-loop turn.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            mapReady = true;
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapReady) {
            callback.onMapReady(mapboxMap);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Screen pixel to coordinates for the current camera: Web Mercator around the camera target at the
     * view centre, turned by the bearing (tilt is not drawn, so it is left out).
     */
    LatLng fromScreenLocation(float x, float y) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = WORLD_SIZE_AT_ZOOM_0 * Math.pow(2, camera.zoom)
                * getResources().getDisplayMetrics().density;
        double latRad = Math.toRadians(camera.target.getLatitude());
        double centreX = (camera.target.getLongitude() + 180) / 360 * worldSize;
        double centreY = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * worldSize;
        double dx = x - getWidth() / 2.0;
        double dy = y - getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        double worldX = centreX + dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double worldY = centreY + dx * Math.sin(bearing) + dy * Math.cos(bearing);
        double longitude = worldX / worldSize * 360 - 180;
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
            mapboxMap.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(c[0], c[1])).zoom(c[2]).tilt(c[3]).bearing(c[4]).build());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {
                c.target.getLatitude(), c.target.getLongitude(), c.zoom, c.tilt, c.bearing});
    }

    public void onStart() {
        mapboxMap.getLocationComponent().onStart();
    }

    /**
     * Empty here, while the SDK resumes its map renderer.
     */
    public void onResume() {
    }

    /**
     * Empty here, while the SDK pauses its map renderer.
     */
    public void onPause() {
    }

    public void onStop() {
        mapboxMap.getLocationComponent().onStop();
    }

    /**
     * Empty here, while the SDK passes the call on to its native map to trim memory.
     */
    public void onLowMemory() {
    }

    /**
     * Only pending map callbacks are dropped and location updates stopped, while the SDK also
     * tears down its native map and renderer.
     */
    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
        mapboxMap.getLocationComponent().onStop();
    }
}
