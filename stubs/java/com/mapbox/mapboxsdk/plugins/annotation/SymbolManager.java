// Stand-in for the Mapbox annotation plugin: SymbolManager, keeps icon symbols in its own GeoJSON source and symbol layer of a style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {

    private static int managers;

    private final GeoJsonSource source;
    private final SymbolLayer layer;
    private final List<Feature> symbols = new ArrayList<>();
    private long nextId;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        int number = managers++;
        source = new GeoJsonSource("mapbox-android-symbol-source-" + number);
        layer = new SymbolLayer("mapbox-android-symbol-layer-" + number, source.getId());
        style.addSource(source);
        style.addLayer(layer);
    }

    public void setIconAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.iconAllowOverlap(value));
    }

    public void setIconIgnorePlacement(Boolean value) {
        layer.setProperties(PropertyFactory.iconIgnorePlacement(value));
    }

    public void create(SymbolOptions options) {
        JsonObject properties = new JsonObject();
        properties.addProperty("id", nextId++);
        properties.addProperty("icon-image", options.iconImage);
        properties.addProperty("icon-size", options.iconSize);
        properties.addProperty("icon-rotate", options.iconRotate);
        properties.addProperty("is-draggable", options.draggable);
        symbols.add(Feature.fromGeometry(
                Point.fromLngLat(options.latLng.getLongitude(), options.latLng.getLatitude()), properties));
        updateSource();
    }

    public void deleteAll() {
        symbols.clear();
        updateSource();
    }

    /** Releases the manager's map listeners; this stand-in registers none, and its symbols stay in the style as they do in the SDK. */
    public void onDestroy() {
    }

    /** Writes the current symbols into the manager's source. */
    public void updateSource() {
        source.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(symbols)));
    }
}
