/*
 * Hides or shows groups of settings-screen preferences and sets each group's menu icon. Each of
 * five sections (appearance, behavior, location, navigation, privacy) has a disable method calling
 * setVisible(false) on its preferences and an enable method calling setVisible(true) on the same
 * set in the reverse of the disable order; both then give the caller's Drawable to the section's
 * menu Preference. No state is kept, so calls may repeat in any order and the latest call for a
 * group decides its visibility.
 */
package app.peek;

import android.graphics.drawable.Drawable;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public abstract class SettingsToggles {
    /**
     * SettingsToggles is abstract and holds only this field, so callers reach the methods through
     * SettingsToggles.instance.
     */
    public static final Toggles instance = new Toggles();

    /**
     * No method checks current visibility, so enabling an already visible group simply sets true
     * again.
     */
    public static final class Toggles {

        /**
         * Calls setVisible(false) on every appearance preference, then gives the section's menu entry the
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
            compactCoords.setVisible(false);
            glassCards.setVisible(false);
            theme.setVisible(false);
            navigationTheme.setVisible(false);
            transparentBackground.setVisible(false);
            backwardMapNavigation.setVisible(false);
            // The icon is set last in every method, after all setVisible calls have returned. If one of
            // them throws, the menu icon keeps its previous value.
            appearanceMenu.setIcon(icon);
        }

        /**
         * Mirror of disableAppearance: the same preferences get setVisible(true), visited in reverse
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
            backwardMapNavigation.setVisible(true);
            transparentBackground.setVisible(true);
            navigationTheme.setVisible(true);
            theme.setVisible(true);
            glassCards.setVisible(true);
            compactCoords.setVisible(true);
            appearanceMenu.setIcon(icon);
        }

        /**
         * The body hides shakeRandomTheme last although it is the third parameter, and
         * enableBehavior shows it first; the visiting order follows the bodies, not the parameter
         * list.
         */
        public final void disableBehavior(SwitchPreference userModeAll,
                                          SwitchPreference watchClipboard,
                                          SwitchPreference shakeRandomTheme,
                                          SwitchPreference alwaysRestart,
                                          SwitchPreference amoledDarkMode,
                                          Preference behaviorMenu,
                                          Drawable icon) {
            // A null argument throws NullPointerException at its own call, after the preferences
            // above it are already hidden, leaving the group partly changed.
            userModeAll.setVisible(false);
            watchClipboard.setVisible(false);
            alwaysRestart.setVisible(false);
            amoledDarkMode.setVisible(false);
            shakeRandomTheme.setVisible(false);
            behaviorMenu.setIcon(icon);
        }

        /**
         * Because this body reverses disableBehavior exactly, a disable followed by an enable
         * makes all five switches visible again, overwriting any visibility set elsewhere in
         * between.
         */
        public final void enableBehavior(SwitchPreference userModeAll,
                                         SwitchPreference watchClipboard,
                                         SwitchPreference shakeRandomTheme,
                                         SwitchPreference alwaysRestart,
                                         SwitchPreference amoledDarkMode,
                                         Preference behaviorMenu,
                                         Drawable icon) {
            shakeRandomTheme.setVisible(true);
            amoledDarkMode.setVisible(true);
            alwaysRestart.setVisible(true);
            watchClipboard.setVisible(true);
            userModeAll.setVisible(true);
            behaviorMenu.setIcon(icon);
        }

        /**
         * The largest group: fifteen preferences, including the two EditTextPreference entries,
         * plus the menu entry and icon; this body visits them in parameter order.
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
            locationSettingsPref.setVisible(false);
            defaultMapType.setVisible(false);
            defaultZoom.setVisible(false);
            overrideZoom.setVisible(false);
            autohideMapControls.setVisible(false);
            autoSearchMode.setVisible(false);
            searchAutocomplete.setVisible(false);
            defaultW3wLanguage.setVisible(false);
            defaultCoordinatesView.setVisible(false);
            autocompleteTolerance.setVisible(false);
            mapPitch.setVisible(false);
            defaultMapboxApiKeyView.setVisible(false);
            regionLoading.setVisible(false);
            defaultFocusView.setVisible(false);
            defaultWeatherApiKeyView.setVisible(false);
            locationMenu.setIcon(icon);
        }

        /**
         * The same fifteen are visited in reverse, from defaultWeatherApiKeyView back to
         * locationSettingsPref; adding a preference means adding it to both bodies and both
         * parameter lists at matching positions.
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
            defaultWeatherApiKeyView.setVisible(true);
            defaultFocusView.setVisible(true);
            regionLoading.setVisible(true);
            defaultMapboxApiKeyView.setVisible(true);
            mapPitch.setVisible(true);
            autocompleteTolerance.setVisible(true);
            defaultCoordinatesView.setVisible(true);
            defaultW3wLanguage.setVisible(true);
            searchAutocomplete.setVisible(true);
            autoSearchMode.setVisible(true);
            autohideMapControls.setVisible(true);
            overrideZoom.setVisible(true);
            defaultZoom.setVisible(true);
            defaultMapType.setVisible(true);
            locationSettingsPref.setVisible(true);
            locationMenu.setIcon(icon);
        }

        /**
         * Navigation and privacy have two preferences each; disable follows parameter order and
         * enable the reverse.
         */
        public final void disableNavigation(ListPreference defaultBrowser,
                                            ListPreference navigation,
                                            Preference navigationMenu,
                                            Drawable icon) {
            defaultBrowser.setVisible(false);
            navigation.setVisible(false);
            // The icon is whatever the caller passes; nothing here picks one drawable for hidden
            // and another for shown, so the caller decides which icon marks each state.
            navigationMenu.setIcon(icon);
        }

        public final void enableNavigation(ListPreference defaultBrowser,
                                           ListPreference navigation,
                                           Preference navigationMenu,
                                           Drawable icon) {
            navigation.setVisible(true);
            defaultBrowser.setVisible(true);
            navigationMenu.setIcon(icon);
        }

        public final void disablePrivacy(SwitchPreference remember,
                                         SwitchPreference stealth,
                                         Preference privacyMenu,
                                         Drawable icon) {
            remember.setVisible(false);
            stealth.setVisible(false);
            privacyMenu.setIcon(icon);
        }

        public final void enablePrivacy(SwitchPreference remember,
                                        SwitchPreference stealth,
                                        Preference privacyMenu,
                                        Drawable icon) {
            stealth.setVisible(true);
            remember.setVisible(true);
            privacyMenu.setIcon(icon);
        }

        private Toggles() { }
    }
}
