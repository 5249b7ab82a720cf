/*
 * Entry point for opening the map. Its only action is to show the support dialog through AppUtils,
 * passing the activity, the satellite flag, the analytics instance and false.
 */
package app.peek;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.maps.MapView;

import app.backup.AppUtils;

public final class MapLauncher {
    /**
     * Created once in the static initializer; openMap is static and does not read it.
     */
    public static final app.peek.MapLauncher instance;

    private MapLauncher() {
    }

    public static final void openMap(Activity activity, MapView mapView, com.mapbox.mapboxsdk.maps.MapboxMap map, FirebaseAnalytics mFirebaseAnalytics, boolean mSatellite, boolean mTerrain) {
        AppUtils.Companion.showSupportDialog(activity, mSatellite, mFirebaseAnalytics, false);
    }

    static {
        app.peek.MapLauncher launcher = new app.peek.MapLauncher();
        instance = launcher;
    }
}
