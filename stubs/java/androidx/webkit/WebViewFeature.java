// Stand-in for androidx.webkit's WebViewFeature (the served webkit 1.4.0 lacks ALGORITHMIC_DARKENING): features the framework WebView has.
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";
    public static final String FORCE_DARK = "FORCE_DARK";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        if (ALGORITHMIC_DARKENING.equals(feature)) return Build.VERSION.SDK_INT >= 33;
        if (FORCE_DARK.equals(feature)) return Build.VERSION.SDK_INT >= 29;
        return false;
    }
}
