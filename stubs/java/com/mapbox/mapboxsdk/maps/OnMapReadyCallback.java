// Stand-in for the Mapbox Maps SDK: OnMapReadyCallback, called by MapView.getMapAsync once the map exists.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
