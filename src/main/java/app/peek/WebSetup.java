/*
 * Exposes one static entry point that accepts many parameters but only null-checks activity and
 * cookielocation, then asks AppUtils to show the support dialog.
 */
package app.peek;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.backup.AppUtils;

import kotlin.jvm.internal.Intrinsics;

public final class WebSetup {
    public static final WebSetup INSTANCE = new WebSetup();

    private WebSetup() {
    }

    public static final void configure(final View rating, final Activity activity, final WebView main, FirebaseAnalytics analytics, final String[] cookielocation, boolean settings, String user_length, boolean edit) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(cookielocation, "cookielocation");
        // Of the parameters, only activity, settings and analytics are passed on. The fourth
        // argument is always false, whatever edit holds.
        AppUtils.instance.showSupportDialog(activity, settings, analytics, false);
    }

}
