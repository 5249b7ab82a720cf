// Stand-in for Google Maps SDK OnStreetViewPanoramaReadyCallback: receives the panorama once its fragment has it ready.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
