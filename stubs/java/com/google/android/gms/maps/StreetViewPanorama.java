// Stand-in for Google Maps SDK StreetViewPanorama (no imagery drawn): keeps position, camera, gesture switches and the camera listener; dragging on the view pans the camera.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    private StreetViewPanoramaLocation location;
    private boolean panningGesturesEnabled = true;
    private boolean streetNamesEnabled = true;
    private boolean userNavigationEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;
    private float lastX, lastY;

    StreetViewPanorama(View view) {
        view.setOnTouchListener((v, e) -> onTouch(v, e));
    }

    /** With no imagery service, the panorama found is the one at the position itself. */
    public void setPosition(LatLng position, int radius, StreetViewSource source) {
        location = new StreetViewPanoramaLocation(position);
    }

    /** null until a position is set. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /** The camera is there at once; the listener hears of it when the animation time is over. */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
        handler.postDelayed(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(this.camera);
            }
        }, duration);
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public boolean isPanningGesturesEnabled() {
        return panningGesturesEnabled;
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
    }

    public boolean isStreetNamesEnabled() {
        return streetNamesEnabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }

    public boolean isUserNavigationEnabled() {
        return userNavigationEnabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigationEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    // A drag across the whole view turns the camera by 90 degrees of bearing or tilt.
    private boolean onTouch(View view, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && panningGesturesEnabled && view.getWidth() > 0 && view.getHeight() > 0) {
            float bearing = camera.bearing - (e.getX() - lastX) / view.getWidth() * 90f;
            float tilt = Math.max(-90f, Math.min(90f, camera.tilt + (e.getY() - lastY) / view.getHeight() * 90f));
            camera = new StreetViewPanoramaCamera(camera.zoom, tilt, bearing);
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
            }
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
