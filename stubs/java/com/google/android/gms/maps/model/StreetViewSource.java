// Stand-in for Google Maps SDK StreetViewSource: which panoramas a position search may pick (any, or outdoor only).
package com.google.android.gms.maps.model;

public final class StreetViewSource {
    public static final StreetViewSource DEFAULT = new StreetViewSource(0);
    public static final StreetViewSource OUTDOOR = new StreetViewSource(1);

    final int type;

    private StreetViewSource(int type) {
        this.type = type;
    }
}
