// Stand-in for the Mapbox traffic plugin: TrafficPlugin, a traffic line layer over the map's current style, shown or hidden.
package com.mapbox.mapboxsdk.plugins.traffic;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

public final class TrafficPlugin {

    private static final String SOURCE_ID = "traffic";
    private static final String LAYER_ID = "traffic-layer";

    private final MapboxMap mapboxMap;
    private boolean visible;

    public TrafficPlugin(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapboxMap = mapboxMap;
        addTo(style);
    }

    /** Applies to whatever style the map has loaded now (a style switch drops the layer, so it is added again). */
    public void setVisibility(boolean visible) {
        this.visible = visible;
        mapboxMap.getStyle(this::addTo);
    }

    public boolean isVisible() {
        return visible;
    }

    private void addTo(Style style) {
        if (style.getSource(SOURCE_ID) == null) {
            style.addSource(new VectorSource(SOURCE_ID, "mapbox://mapbox.mapbox-traffic-v1"));
        }
        Layer layer = style.getLayer(LAYER_ID);
        if (layer == null) {
            layer = new LineLayer(LAYER_ID, SOURCE_ID);
            style.addLayer(layer);
        }
        layer.setProperties(new PropertyValue<>("visibility", visible ? "visible" : "none"));
    }
}
