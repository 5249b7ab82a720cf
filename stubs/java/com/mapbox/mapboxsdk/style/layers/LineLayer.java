// Stand-in for the Mapbox Maps SDK: LineLayer, draws the lines of a source.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    private final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
