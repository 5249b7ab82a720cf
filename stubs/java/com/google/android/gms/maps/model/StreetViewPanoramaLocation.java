// Stand-in for Google Maps SDK StreetViewPanoramaLocation: where the shown panorama is.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
