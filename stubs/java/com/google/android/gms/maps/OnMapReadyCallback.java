// Stand-in for Google Maps SDK OnMapReadyCallback: receives the map once its fragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
