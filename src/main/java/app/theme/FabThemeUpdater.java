/*
 * Reapplies the floating action button margins through FabLayoutHelper, but only for display size
 * codes 1 and 2. The private constructor leaves INSTANCE as the single shared object.
 */
package app.theme;

import android.app.Activity;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

public final class FabThemeUpdater {

    public static final FabThemeUpdater INSTANCE = new FabThemeUpdater();

    private FabThemeUpdater() {}

    public final void updateFabsForMode(
            Activity activity,
            WebView webview,
            FloatingActionsMenu menuMultipleActions,
            FloatingActionButton floatingActionButton,
            FloatingActionButton floatingIntelViewButton,
            FloatingActionButton floatingMapsActionButton,
            FloatingActionButton floatingStreetViewActionButton,
            int displaySize
    ) {

        // Any other displaySize value, including zero or a negative one, makes the call do
        // nothing.
        if (displaySize == 1 || displaySize == 2) {
            // The button order passed here is street view, maps, then intel view, which differs
            // from this method's parameter order.
            FabLayoutHelper.applyLayoutMargins(
                    activity,
                    webview,
                    menuMultipleActions,
                    floatingActionButton,
                    floatingStreetViewActionButton,
                    floatingMapsActionButton,
                    floatingIntelViewButton
            );
        }
    }
}
