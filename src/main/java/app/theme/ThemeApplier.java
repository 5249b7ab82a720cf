/*
 * Paints a colour theme onto an activity: the toolbar background, the recents-screen task colour
 * and icon, the normal and pressed colours of eight floating action buttons, and the loading
 * spinner, then reapplies the button margins. Each colour resource comes from a ThemeLists list at
 * the index parsed from color_theme. When intelDataHandler.isLinkOpen() is true and the device
 * runs API 31 or later, each choice is replaced by a matching _DYNAMIC resource. The steps run in
 * a fixed order, toolbar first and margins last, so an exception midway leaves the earlier changes
 * in place.
 */
package app.theme;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.Objects;

import app.kml.IntelMapManager;
import app.spinner.SpinnerDrawable;
import net.dalsaro.intellox.R;

public final class ThemeApplier {

    public static final ThemeApplier INSTANCE = new ThemeApplier();

    private ThemeApplier() {}

    public final void applyTheme(
            Activity activity,
            Toolbar toolbar,
            WebView webview,
            SpinKitView spinKitView,
            IntelMapManager intelDataHandler,
            FloatingActionsMenu menuMultipleActions,
            FloatingActionButton floatingActionRefreshButton,
            FloatingActionButton floatingActionSaveButton,
            FloatingActionButton floatingActionNavigateButton,
            FloatingActionButton floatingActionShareButton,
            FloatingActionButton floatingActionButton,
            FloatingActionButton floatingIntelViewButton,
            FloatingActionButton floatingMapsActionButton,
            FloatingActionButton floatingStreetViewActionButton,
            String color_theme
    ) {

        // The decoded bitmap is used only by the TaskDescription constructor below API 33. The
        // builder path passes the resource id instead.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.intellox);

        // --- Flowing drawable ---
        ArrayList flowingDrawables = new ThemeLists().getFlowingDrawables();
        // color_theme must be non-null and numeric, and it indexes every ThemeLists list. A bad
        // value throws before the toolbar is painted, but a list shorter than the drawable list
        // throws partway through.
        Objects.requireNonNull(color_theme);
        // For example, color_theme "2" selects the third drawable in the list. The raw list
        // entries are cast through Number to get the int resource id.
        int drawableRes = ((Number) flowingDrawables
                .get(Integer.parseInt(color_theme)))
                .intValue();

        // The same two-part test recurs for each colour below. With a link open on API 30, the
        // themed drawable is still used.
        int finalDrawable =
                (intelDataHandler.isLinkOpen() && Build.VERSION.SDK_INT >= 31)
                        ? R.drawable.flowing_dynamic
                        : drawableRes;

        toolbar.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(), finalDrawable));

        // --- Primary color ---
        int primaryColorId =
                ((Number) new ThemeLists().getPrimaryColorIds()
                        .get(Integer.parseInt(color_theme)))
                        .intValue();

        // The override comes after the list lookup, so an invalid color_theme still throws even
        // when the dynamic colour would win.
        if (intelDataHandler.isLinkOpen() && Build.VERSION.SDK_INT >= 31) {
            primaryColorId = R.color.colorPrimary_DYNAMIC;
        }

        // From API 33, the builder takes the icon as a resource id and resolves the colour against
        // the activity. Earlier releases pass the decoded bitmap and a colour resolved against the
        // application context.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityManager.TaskDescription.Builder builder =
                    new ActivityManager.TaskDescription.Builder();

            builder.setIcon(R.mipmap.intellox);
            builder.setPrimaryColor(activity.getColor(primaryColorId));

            activity.setTaskDescription(builder.build());
        } else {
            int color = ContextCompat.getColor(activity.getApplicationContext(), primaryColorId);
            activity.setTaskDescription(
                    new ActivityManager.TaskDescription(null, icon, color)
            );
        }

        // --- Accent color ---
        int accentColorId =
                ((Number) new ThemeLists().getAccentColorIds()
                        .get(Integer.parseInt(color_theme)))
                        .intValue();

        // This follows the same dynamic override rule as the primary colour.
        if (intelDataHandler.isLinkOpen() && Build.VERSION.SDK_INT >= 31) {
            accentColorId = R.color.colorAccent_DYNAMIC;
        }

        // --- Accent pressed ---
        int accentPressedId =
                ((Number) new ThemeLists().getAccentPressedColorIds()
                        .get(Integer.parseInt(color_theme)))
                        .intValue();

        // The pressed shade has its own dynamic resource, so both states change together.
        if (intelDataHandler.isLinkOpen() && Build.VERSION.SDK_INT >= 31) {
            accentPressedId = R.color.colorAccent_pressed_DYNAMIC;
        }

        // --- Apply FAB colors ---
        floatingActionButton.setColorNormalResId(accentColorId);
        // All eight buttons receive the identical resource id pair, so a new themed button needs
        // both calls added here.
        floatingActionButton.setColorPressedResId(accentPressedId);

        floatingIntelViewButton.setColorNormalResId(accentColorId);
        floatingIntelViewButton.setColorPressedResId(accentPressedId);

        floatingMapsActionButton.setColorNormalResId(accentColorId);
        floatingMapsActionButton.setColorPressedResId(accentPressedId);

        floatingStreetViewActionButton.setColorNormalResId(accentColorId);
        floatingStreetViewActionButton.setColorPressedResId(accentPressedId);

        floatingActionNavigateButton.setColorNormalResId(accentColorId);
        floatingActionNavigateButton.setColorPressedResId(accentPressedId);

        floatingActionSaveButton.setColorNormalResId(accentColorId);
        floatingActionSaveButton.setColorPressedResId(accentPressedId);

        floatingActionShareButton.setColorNormalResId(accentColorId);
        floatingActionShareButton.setColorPressedResId(accentPressedId);

        floatingActionRefreshButton.setColorNormalResId(accentColorId);
        floatingActionRefreshButton.setColorPressedResId(accentPressedId);

        // --- Spinner ---
        spinKitView.setIndeterminateDrawable(new SpinnerDrawable());

        // Margins are reapplied on every call here, unlike FabThemeUpdater, which does so only for
        // display sizes 1 and 2.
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
