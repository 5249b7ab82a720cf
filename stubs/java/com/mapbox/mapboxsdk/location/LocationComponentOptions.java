// Stand-in for the Mapbox Maps SDK: LocationComponentOptions, how the device-location puck is drawn (kept as set).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private final boolean pulseEnabled;
    private final boolean pulseFadeEnabled;

    LocationComponentOptions(boolean pulseEnabled, boolean pulseFadeEnabled) {
        this.pulseEnabled = pulseEnabled;
        this.pulseFadeEnabled = pulseFadeEnabled;
    }

    /**
     * The context is ignored here, while the SDK builder reads the default puck styling from it.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private boolean pulseEnabled;
        private boolean pulseFadeEnabled;

        Builder() {
        }

        public Builder pulseEnabled(boolean pulseEnabled) {
            this.pulseEnabled = pulseEnabled;
            return this;
        }

        public Builder pulseFadeEnabled(boolean pulseFadeEnabled) {
            this.pulseFadeEnabled = pulseFadeEnabled;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(pulseEnabled, pulseFadeEnabled);
        }
    }
}
