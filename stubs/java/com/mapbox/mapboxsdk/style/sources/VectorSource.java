// Stand-in for the Mapbox Maps SDK: VectorSource, a tiled vector source named by its URI.
package com.mapbox.mapboxsdk.style.sources;

public class VectorSource extends Source {

    private final String uri;

    public VectorSource(String id, String uri) {
        super(id);
        this.uri = uri;
    }
}
