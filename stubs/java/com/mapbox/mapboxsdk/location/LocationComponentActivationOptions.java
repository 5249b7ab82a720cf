// Stand-in for the Mapbox Maps SDK: LocationComponentActivationOptions, what LocationComponent.activateLocationComponent needs.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    final Context context;
    final Style style;
    final LocationComponentOptions locationComponentOptions;
    final boolean useDefaultLocationEngine;
    final LocationEngineRequest locationEngineRequest;

    private LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        style = builder.style;
        locationComponentOptions = builder.locationComponentOptions;
        useDefaultLocationEngine = builder.useDefaultLocationEngine;
        locationEngineRequest = builder.locationEngineRequest;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static class Builder {
        private final Context context;
        private final Style style;
        private LocationComponentOptions locationComponentOptions;
        private boolean useDefaultLocationEngine = true;
        private LocationEngineRequest locationEngineRequest;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            locationComponentOptions = options;
            return this;
        }

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            this.useDefaultLocationEngine = useDefaultLocationEngine;
            return this;
        }

        public Builder locationEngineRequest(LocationEngineRequest request) {
            locationEngineRequest = request;
            return this;
        }

        /**
         * Unlike the SDK, whose build throws when the style is null or not fully loaded, this stub
         * builds with any style, null included.
         */
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
