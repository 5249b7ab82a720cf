// Stand-in for androidx.webkit's WebSettingsCompat (the served webkit 1.4.0 lacks algorithmic darkening): hands on to the framework WebSettings.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {
    public static final int FORCE_DARK_ON = 2;

    private WebSettingsCompat() {}

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }
}
