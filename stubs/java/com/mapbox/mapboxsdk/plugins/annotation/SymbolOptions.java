// Stand-in for the Mapbox annotation plugin: SymbolOptions, describes one icon symbol to create.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Unlike the SDK's class, this stub has no getters, so only code in this package, such as
 * SymbolManager, can read the fields.
 */
public class SymbolOptions {

    LatLng latLng;
    String iconImage;
    Float iconSize;
    Float iconRotate;
    boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public SymbolOptions withIconRotate(Float iconRotate) {
        this.iconRotate = iconRotate;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
