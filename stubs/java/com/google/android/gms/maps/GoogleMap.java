// Stand-in for Google Maps SDK GoogleMap (no tiles drawn): keeps camera, map type, style, padding, markers and listeners; a long press on the map view calls the long-click listener, or drags the draggable marker under the finger.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final GestureDetector gestures;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Marker draggedMarker;

    GoogleMap(View view) {
        this.view = view;
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPress(e.getX(), e.getY());
            }
        });
        view.setOnTouchListener((v, e) -> onTouch(e));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves the camera at once; the idle listener hears of it once the move is over. */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom, cameraPosition.tilt, cameraPosition.bearing);
        handler.post(() -> {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /** null clears the style. */
    public boolean setMapStyle(MapStyleOptions style) {
        // True is returned for any style, even one that cannot be parsed, while the Maps SDK
        // returns false when the style fails to parse.
        mapStyle = style;
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, needs a location permission to turn on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location layer requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    private boolean onTouch(MotionEvent e) {
        gestures.onTouchEvent(e);
        int action = e.getActionMasked();
        if (draggedMarker != null && action != MotionEvent.ACTION_DOWN) {
            Marker marker = draggedMarker;
            if (action != MotionEvent.ACTION_CANCEL) {
                marker.setPosition(fromScreen(e.getX(), e.getY()));
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (onMarkerDragListener != null) {
                    onMarkerDragListener.onMarkerDrag(marker);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                draggedMarker = null;
                if (onMarkerDragListener != null) {
                    onMarkerDragListener.onMarkerDragEnd(marker);
                }
            }
        }
        // Every touch is consumed and the camera never pans, zooms, tilts or rotates from a
        // gesture, and the UiSettings switches change nothing here, unlike the Maps SDK, whose
        // gestures move the camera by default.
        return true;
    }

    private void longPress(float x, float y) {
        double reach = 24.0 * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            double[] at = toScreen(marker.getPosition());
            if (marker.isDraggable() && Math.hypot(at[0] - x, at[1] - y) <= reach) {
                draggedMarker = marker;
                if (onMarkerDragListener != null) {
                    onMarkerDragListener.onMarkerDragStart(marker);
                }
                return;
            }
        }
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    // Web Mercator with 256 dp tiles: the camera target sits at the middle of the padded view.
    private double worldSize() {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2.0, cameraPosition.zoom);
    }

    private double centerX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2.0;
    }

    private double centerY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2.0;
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    private double[] toScreen(LatLng p) {
        LatLng target = cameraPosition.target;
        return new double[]{centerX() + (mercatorX(p) - mercatorX(target)) * worldSize(),
                centerY() + (mercatorY(p) - mercatorY(target)) * worldSize()};
    }

    private LatLng fromScreen(double x, double y) {
        LatLng target = cameraPosition.target;
        double mx = mercatorX(target) + (x - centerX()) / worldSize();
        double my = mercatorY(target) + (y - centerY()) / worldSize();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * my)))), mx * 360.0 - 180.0);
    }
}
