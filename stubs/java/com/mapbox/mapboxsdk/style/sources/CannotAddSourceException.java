// Stand-in for the Mapbox Maps SDK: CannotAddSourceException, thrown when a style already has a source with that id.
package com.mapbox.mapboxsdk.style.sources;

public class CannotAddSourceException extends RuntimeException {

    public CannotAddSourceException(String message) {
        super(message);
    }
}
