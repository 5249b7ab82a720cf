// Stand-in for the Mapbox Maps SDK: UiSettings, the map's gesture switches (kept as set; the stand-in map has no gestures but taps).
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean doubleTapGesturesEnabled = true;
    private boolean quickZoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setDoubleTapGesturesEnabled(boolean doubleTapGesturesEnabled) {
        this.doubleTapGesturesEnabled = doubleTapGesturesEnabled;
    }

    public void setQuickZoomGesturesEnabled(boolean quickZoomGesturesEnabled) {
        this.quickZoomGesturesEnabled = quickZoomGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        this.rotateGesturesEnabled = rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        this.tiltGesturesEnabled = tiltGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean zoomGesturesEnabled) {
        this.zoomGesturesEnabled = zoomGesturesEnabled;
    }
}
