package app.peek;

import android.graphics.drawable.Drawable;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

/**
 * Groups the paired enable and disable calls for each settings section, so a section's preferences
 * and its menu icon change together from one call.
 */
public abstract class SettingsToggles {
    /**
     * Shared holder. Toggles has a private constructor, so this is the only instance.
     */
    public static final Toggles instance = new Toggles();

    public static final class Toggles {

        /**
         * Calls y0(false) on every appearance preference, then gives the section's menu entry the
         * supplied icon. Each method here takes its preferences in the same parameter order as its
         * enable partner, so call sites can pass identical lists.
         */
        public final void disableAppearance(SwitchPreference compactCoords,
                                            SwitchPreference glassCards,
                                            ListPreference theme,
                                            ListPreference navigationTheme,
                                            SwitchPreference transparentBackground,
                                            SwitchPreference backwardMapNavigation,
                                            Preference appearanceMenu,
                                            Drawable icon) {
            compactCoords.y0(false);
            glassCards.y0(false);
            theme.y0(false);
            navigationTheme.y0(false);
            transparentBackground.y0(false);
            backwardMapNavigation.y0(false);
            // The icon is set last in every method, after all y0 calls have returned. If one of
            // them throws, the menu icon keeps its previous value.
            appearanceMenu.setIcon(icon);
        }

        /**
         * Mirror of disableAppearance: the same preferences get y0(true), visited in reverse
         * order, and then the icon is set.
         */
        public final void enableAppearance(SwitchPreference compactCoords,
                                           SwitchPreference glassCards,
                                           ListPreference theme,
                                           ListPreference navigationTheme,
                                           SwitchPreference transparentBackground,
                                           SwitchPreference backwardMapNavigation,
                                           Preference appearanceMenu,
                                           Drawable icon) {
            // Every enable method walks its list in the exact reverse of its disable partner's
            // calls. Keep that pairing when adding or removing a preference.
            backwardMapNavigation.y0(true);
            transparentBackground.y0(true);
            navigationTheme.y0(true);
            theme.y0(true);
            glassCards.y0(true);
            compactCoords.y0(true);
            appearanceMenu.setIcon(icon);
        }

        /**
         * Same pattern for the behaviour section. Unlike the parameter order, this body calls
         * alwaysRestart and amoledDarkMode before shakeRandomTheme.
         */
        public final void disableBehavior(SwitchPreference userModeAll,
                                          SwitchPreference watchClipboard,
                                          SwitchPreference shakeRandomTheme,
                                          SwitchPreference alwaysRestart,
                                          SwitchPreference amoledDarkMode,
                                          Preference behaviorMenu,
                                          Drawable icon) {
            userModeAll.y0(false);
            watchClipboard.y0(false);
            alwaysRestart.y0(false);
            amoledDarkMode.y0(false);
            shakeRandomTheme.y0(false);
            behaviorMenu.setIcon(icon);
        }

        /**
         * This is the reverse of disableBehavior's call order, not of the parameter order.
         */
        public final void enableBehavior(SwitchPreference userModeAll,
                                         SwitchPreference watchClipboard,
                                         SwitchPreference shakeRandomTheme,
                                         SwitchPreference alwaysRestart,
                                         SwitchPreference amoledDarkMode,
                                         Preference behaviorMenu,
                                         Drawable icon) {
            shakeRandomTheme.y0(true);
            amoledDarkMode.y0(true);
            alwaysRestart.y0(true);
            watchClipboard.y0(true);
            userModeAll.y0(true);
            behaviorMenu.setIcon(icon);
        }

        /**
         * Location has the most entries: fifteen preferences, including two EditTextPreference key
         * fields, then the menu icon. A null argument throws NullPointerException at its call, and
         * the preferences before it stay changed.
         */
        public final void disableLocation(Preference locationSettingsPref,
                                          ListPreference defaultMapType,
                                          SwitchPreference defaultZoom,
                                          SwitchPreference overrideZoom,
                                          SwitchPreference autohideMapControls,
                                          ListPreference autoSearchMode,
                                          SwitchPreference searchAutocomplete,
                                          ListPreference defaultW3wLanguage,
                                          ListPreference defaultCoordinatesView,
                                          SwitchPreference autocompleteTolerance,
                                          ListPreference mapPitch,
                                          EditTextPreference defaultMapboxApiKeyView,
                                          ListPreference regionLoading,
                                          ListPreference defaultFocusView,
                                          EditTextPreference defaultWeatherApiKeyView,
                                          Preference locationMenu,
                                          Drawable icon) {
            locationSettingsPref.y0(false);
            defaultMapType.y0(false);
            defaultZoom.y0(false);
            overrideZoom.y0(false);
            autohideMapControls.y0(false);
            autoSearchMode.y0(false);
            searchAutocomplete.y0(false);
            defaultW3wLanguage.y0(false);
            defaultCoordinatesView.y0(false);
            autocompleteTolerance.y0(false);
            mapPitch.y0(false);
            defaultMapboxApiKeyView.y0(false);
            regionLoading.y0(false);
            defaultFocusView.y0(false);
            defaultWeatherApiKeyView.y0(false);
            locationMenu.setIcon(icon);
        }

        /**
         * Reverse walk: it starts with defaultWeatherApiKeyView and ends with
         * locationSettingsPref.
         */
        public final void enableLocation(Preference locationSettingsPref,
                                         ListPreference defaultMapType,
                                         SwitchPreference defaultZoom,
                                         SwitchPreference overrideZoom,
                                         SwitchPreference autohideMapControls,
                                         ListPreference autoSearchMode,
                                         SwitchPreference searchAutocomplete,
                                         ListPreference defaultW3wLanguage,
                                         ListPreference defaultCoordinatesView,
                                         SwitchPreference autocompleteTolerance,
                                         ListPreference mapPitch,
                                         EditTextPreference defaultMapboxApiKeyView,
                                         ListPreference regionLoading,
                                         ListPreference defaultFocusView,
                                         EditTextPreference defaultWeatherApiKeyView,
                                         Preference locationMenu,
                                         Drawable icon) {
            defaultWeatherApiKeyView.y0(true);
            defaultFocusView.y0(true);
            regionLoading.y0(true);
            defaultMapboxApiKeyView.y0(true);
            mapPitch.y0(true);
            autocompleteTolerance.y0(true);
            defaultCoordinatesView.y0(true);
            defaultW3wLanguage.y0(true);
            searchAutocomplete.y0(true);
            autoSearchMode.y0(true);
            autohideMapControls.y0(true);
            overrideZoom.y0(true);
            defaultZoom.y0(true);
            defaultMapType.y0(true);
            locationSettingsPref.y0(true);
            locationMenu.setIcon(icon);
        }

        /**
         * Navigation and privacy follow the same pairing, with two preferences each.
         */
        public final void disableNavigation(ListPreference defaultBrowser,
                                            ListPreference navigation,
                                            Preference navigationMenu,
                                            Drawable icon) {
            defaultBrowser.y0(false);
            navigation.y0(false);
            navigationMenu.setIcon(icon);
        }

        public final void enableNavigation(ListPreference defaultBrowser,
                                           ListPreference navigation,
                                           Preference navigationMenu,
                                           Drawable icon) {
            navigation.y0(true);
            defaultBrowser.y0(true);
            navigationMenu.setIcon(icon);
        }

        public final void disablePrivacy(SwitchPreference remember,
                                         SwitchPreference stealth,
                                         Preference privacyMenu,
                                         Drawable icon) {
            remember.y0(false);
            stealth.y0(false);
            privacyMenu.setIcon(icon);
        }

        public final void enablePrivacy(SwitchPreference remember,
                                        SwitchPreference stealth,
                                        Preference privacyMenu,
                                        Drawable icon) {
            stealth.y0(true);
            remember.y0(true);
            privacyMenu.setIcon(icon);
        }

        /**
         * Private, so the only instance is SettingsToggles.instance.
         */
        private Toggles() { }
    }
}
