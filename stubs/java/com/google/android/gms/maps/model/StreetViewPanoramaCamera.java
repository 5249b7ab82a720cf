// Stand-in for Google Maps SDK StreetViewPanoramaCamera: zoom, tilt (-90..90) and bearing (0..360) of a panorama view.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        if (tilt < -90f || tilt > 90f) {
            throw new IllegalArgumentException("Tilt needs to be between -90 and 90 inclusive: " + tilt);
        }
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    public static final class Builder {
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }
}
