package app.theme;

import android.graphics.PorterDuff;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.kml.SearchScreenState;

import net.dalsaro.intellox.R;

/**
 * Helper class for color-related functionality.
 */
public final class ThemeColorizer {

    /**
     * Applies the selected color theme to various UI elements in the given fragment.
     *
     * @param fragment           The fragment whose UI elements are to be themed.
     * @param primaryDataHandler The handler that manages the primary data of the search screen.
     * @param colorTheme         The selected color theme, represented as a string integer.
     * @param dynamic_colors     If true and running on Android 12 or above, applies the dynamic colors.
     */
    public void applyTheme(Fragment fragment, SearchScreenState primaryDataHandler, String colorTheme, boolean dynamic_colors) {
        // Get the available color theme options
        ThemeLists theme = new ThemeLists();

        // Get the accent color ID based on the selected color theme
        int accentColorId = theme.getAccentColorIds().get(Integer.parseInt(colorTheme));
        // If dynamic colors are enabled and we are running on Android 12 or above, set the accent color to the dynamic color
        if (dynamic_colors && Build.VERSION.SDK_INT >= 31) {
            // This is still a color resource ID, resolved below through ContextCompat.getColor.
            // Below API 31 the theme list is used even when dynamic_colors is true.
            accentColorId = R.color.colorAccent_DYNAMIC;
        }

        // Integer.parseInt throws NumberFormatException when colorTheme is not a decimal integer.
        int accentPeekColorId = theme.getAccentPeekColorIds().get(Integer.parseInt(colorTheme));
        // If dynamic colors are enabled and we are running on Android 12 or above, set the accent peek color to the dynamic color
        if (dynamic_colors && Build.VERSION.SDK_INT >= 31) {
            // In the dynamic branch this value is a raw color int, not a resource ID, because the
            // branch below passes it straight to setColorFilter without ContextCompat.getColor.
            // The two branches must stay in step if either changes.
            accentPeekColorId = 0x4406006A;
        }

        // Set the color scheme for the SwipeRefreshLayout
        primaryDataHandler.getSwipeRefresh().setColorSchemeColors(ContextCompat.getColor(fragment.requireContext(), accentColorId));

        // If dynamic colors are enabled and we are running on Android 12 or above, set the icon color to the dynamic color
        if (dynamic_colors && Build.VERSION.SDK_INT >= 31) {
            // Set the color filter of the ImageView to the dynamic color
            primaryDataHandler.getIconView().setColorFilter(accentPeekColorId, PorterDuff.Mode.LIGHTEN);
        } else {
            // Set the color filter of the ImageView to the accent peek color
            primaryDataHandler.getIconView().setColorFilter(ContextCompat.getColor(fragment.requireContext(), accentPeekColorId), PorterDuff.Mode.LIGHTEN);
        }
        // Set the background resource of the search input view to the edit text background
        primaryDataHandler.getSearchInput().setBackgroundResource(R.drawable.edit_text_background);
    }
}
