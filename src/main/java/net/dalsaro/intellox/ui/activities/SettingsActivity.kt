/*
 * Runs the app's settings screen: the activity themes its window, toolbar and task entry from
 * stored preferences, hosts a preference fragment in its content frame, and on pause or destroy
 * turns pending change markers into preference flags. State is shared through companion fields
 * that live for the whole process: onCreate loads faction, palette and night values into them, the
 * fragment and the static handlers read and set them, and onPause and onDestroy write the change
 * counters out and reset them to -1. The fragment arranges its preferences under five header rows.
 * Clicking a header opens its group through SettingsToggles and calls the disable routine for the
 * other four. Some handlers recreate the activity or end the process so the look is rebuilt from
 * preferences.
 */
package net.dalsaro.intellox.ui.activities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import java.util.Objects
import kotlin.system.exitProcess
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.views.LocationShot
import app.backup.AppUtils
import app.peek.SettingsToggles.instance as SettingsToggles
import app.theme.KeyboardUtils
import app.theme.ThemeLists

/**
 * Hosts the settings fragments and implements the preference library's start-fragment callback, so
 * preferences that name a fragment class open as nested screens in the same content frame instead
 * of as separate activities.
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Opens the fragment of the given preference in the content frame.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // The preference's extras bundle becomes the new fragment's arguments, so any values
        // attached to the preference in XML reach the nested screen.
        val args: Bundle = pref.extras
        // The class name comes from the preference's fragment attribute. The library calls this
        // callback only for preferences that name a fragment, so the !! holds on that path, and
        // the name must resolve through this activity's class loader.
        val fragment: Fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment!!)
        fragment.arguments = args
        // The nested screen replaces whatever fills the content frame. Because the transaction is
        // added to the back stack, back or up returns to the previous list instead of closing the
        // activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(null)
            .commit()
        onSettingsLoaded()
        // Returning true tells the library the navigation was handled here, so it does not try to
        // open the fragment by itself.
        return true
    }

    private fun onSettingsLoaded() {}

    /**
     * Routes the toolbar's up arrow through normal back handling. If a nested screen is on the
     * back stack it is popped; otherwise the activity finishes.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Back handling is reused so that up and the system back key behave the same on nested
        // screens.
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the transaction and the findViewById calls below, because
        // both need content_frame and toolbar to exist.
        setContentView(R.layout.activity_settings)
        // commit() only schedules the transaction, so the fragment's onCreatePreferences runs
        // after this method returns. By then the companion fields it reads, such as nightMode,
        // already hold the values set further down.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.content_frame,
                SettingsFragment()
            )
            .commit()
        // content_frame is cast to LinearLayout. The animated background is drawn on this view,
        // and the same id is looked up again by the static handlers.
        val flow: LinearLayout = findViewById(R.id.content_frame)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The faction is stored as a string and later turned into an Int with toInt() to index
        // every ThemeLists array. It must therefore be a decimal string within bounds; for
        // example, the default "1" selects element 1 of each list. A non-numeric value throws
        // NumberFormatException.
        ingressFaction = sharedPreferences.getString("ingress_faction", "1")
        dynamicColorPalette = sharedPreferences.getBoolean("dynamic_color_palette", false)
        // nightMode starts from the stored preference, but the wallpaper and animated-background
        // branches below can force it to true before the theme is chosen.
        nightMode = sharedPreferences.getBoolean("nightMode", false)

        val window: Window = this.window
        // Clears the wallpaper flag first so the window starts opaque. Only the wallpaper branch
        // adds it back.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        // Decoded once and reused as the icon of the task description built further down.
        val taskDescriptionIcon: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
        val animatedBackground: Boolean = sharedPreferences.getBoolean("animated_background", true)
        val transparentBackground: Boolean = sharedPreferences.getBoolean("wallpaper", false)

        // In wallpaper mode the window and toolbar are made transparent so the system wallpaper
        // shows through, and both system bars get a fixed tint. The navigation bar color set here
        // is not overwritten later, because the primary-color step skips this case.
        if (transparentBackground) {
            // The wallpaper look always uses night styling, whatever the stored nightMode value
            // is.
            nightMode = true
            toolbar.setBackgroundColor(Color.TRANSPARENT)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.statusBarColor = Color.parseColor("#20111111")
            window.navigationBarColor = Color.parseColor("#20111111")
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            // The animated background applies only when wallpaper mode is off, and it also forces
            // night styling.
            if (animatedBackground) {
                nightMode = true
                // Faction-indexed animation drawable. It is the fallback whenever the dynamic
                // palette is off or the device is below API 31.
                val theme: Int = ThemeLists().flowDrawables[ingressFaction!!.toInt()]
                val backgroundParam: Int
                // The dynamic palette is used only on API 31 and later. On older devices the
                // faction drawable is used even if the preference is on.
                if (dynamicColorPalette && Build.VERSION.SDK_INT >= 31) {
                    backgroundParam = R.drawable.flow_dynamic
                } else {
                    backgroundParam = theme
                }

                // Installs the animation on flow's background. The next line casts that background
                // to AnimationDrawable and throws ClassCastException if it is anything else.
                AppUtils.animateBackground(
                    this, backgroundParam, flow, null, null, 2000,
                    "ll"
                )
                // Kept in the companion so that onPause and onResume can stop and restart it,
                // including after a recreate.
                backgroundAnimation = flow.background as AnimationDrawable
            }
        }

        val settingsThemes = ThemeLists().appSettingsStyles
        val settingsTheme: Int
        // The theme is picked only after the branches above, because they may have switched
        // nightMode on. Example: animated background on, wallpaper off, stored nightMode false,
        // palette off gives the night list indexed by faction.
        if (dynamicColorPalette && Build.VERSION.SDK_INT >= 31) {
            settingsTheme = if (nightMode) R.style.AppSettingsNightTheme_DYNAMIC else R.style.AppSettingsTheme_DYNAMIC
        } else {
            val themeList = if (nightMode) ThemeLists().appSettingsNightStyles else settingsThemes
            settingsTheme = themeList[ingressFaction!!.toInt()]
        }

        // Applies the selected settings style to this activity.
        setTheme(settingsTheme)

        // Holds a color resource id, not a color value. It is resolved with ContextCompat.getColor
        // for the task description and the navigation bar.
        var primaryColor: Int = ThemeLists().primaryColorIds[ingressFaction!!.toInt()]

        if (dynamicColorPalette && Build.VERSION.SDK_INT >= 31) {
            primaryColor = R.color.colorPrimary_DYNAMIC
        }

        // Describes the recents entry: no label, the app icon decoded above, and the resolved
        // primary color.
        val taskDescription: ActivityManager.TaskDescription = ActivityManager.TaskDescription(
            null,
            taskDescriptionIcon,
            ContextCompat.getColor(applicationContext, primaryColor)
        )

        // Outside wallpaper mode the navigation bar takes the primary color; wallpaper mode keeps
        // its tint from the branch above.
        if (!transparentBackground) {
            window.navigationBarColor =
                ContextCompat.getColor(applicationContext, primaryColor)
        }

        // Faction-indexed toolbar drawable, replaced by the dynamic variant on API 31 and later
        // when the palette preference is on.
        var animationLayout: Int = ThemeLists().flowingDrawables[ingressFaction!!.toInt()]

        if (dynamicColorPalette && Build.VERSION.SDK_INT >= 31) {
            animationLayout = R.drawable.flowing_dynamic
        }

        // The toolbar gets a drawable only when it is not meant to be transparent for the
        // wallpaper.
        if (!transparentBackground) {
            toolbar.background = ContextCompat.getDrawable(
                applicationContext, animationLayout
            )
        }
        setTaskDescription(taskDescription)

        // supportActionBar is non-null once setSupportActionBar has run above. The check guards
        // the up-arrow setup anyway.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when it is not found, and the padding then falls back to 0.
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight: Int = if (resourceId > 0)
            resources.getDimensionPixelSize(resourceId) else 0

        // Top padding equal to the status bar height moves the toolbar contents below the status
        // bar area; the other sides stay at 0.
        toolbar.setPadding(0, statusBarHeight, 0, 0)

        val actionBarSize: IntArray = intArrayOf(android.R.attr.actionBarSize)
        val a: TypedArray = theme.obtainStyledAttributes(actionBarSize)

        a.recycle()
    }

    /**
     * This fragment shows the preferences.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Builds the screen from pref_categories, then sets icons, marks the features shown only
         * in the pro build, binds summaries and installs the header and change listeners. Every
         * key used with !! must exist in the XML resource, or building the screen throws
         * NullPointerException.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_categories, rootKey)
            // Declares that this fragment takes part in the options menu.
            setHasOptionsMenu(true)
            // Captured once and handed to the animated-background handler, which needs an Activity
            // to start the animation.
            val activity: Activity = requireActivity()
            // Menus
            val pref_privacy_menu: Preference? =
                findPreference("privacy_menu")
            // Each of the five headers is a plain Preference whose click opens or closes its own
            // group of rows.
            val pref_navigation_menu: Preference? =
                findPreference("navigation_menu")
            val pref_location_menu: Preference? =
                findPreference("location_menu")
            val pref_behavior_menu: Preference? =
                findPreference("behavior_menu")
            val pref_appearance_menu: Preference? =
                findPreference("appearance_menu")

            // icons
            val expandMoreIcon: Drawable?
            val expandLessIcon: Drawable?

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // Read once when the screen is built. The animated-background listener below captures
            // this value, so it does not see later changes made during the same screen's life.
            val transparentBackground: Boolean = sharedPreferences.getBoolean("wallpaper", false)
            // White add and remove icons serve the night and wallpaper looks, black ones the day
            // look. The pair chosen here is reused by every header listener.
            if (nightMode || transparentBackground) {
                // night theme
                expandMoreIcon = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_add_white_24dp, null
                )
                expandLessIcon = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_remove_white_24dp, null
                )
            } else {
                // day theme
                expandMoreIcon = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_add_black_24dp, null
                )
                expandLessIcon = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_remove_black_24dp, null
                )
            }

            // All five headers start with the expand-more icon. The listeners below pass
            // expandLessIcon only to the enable call of the group being opened, and expandMoreIcon
            // to every disable call.
            pref_privacy_menu!!.setIcon(expandMoreIcon)
            pref_navigation_menu!!.setIcon(expandMoreIcon)
            pref_location_menu!!.setIcon(expandMoreIcon)
            pref_behavior_menu!!.setIcon(expandMoreIcon)
            pref_appearance_menu!!.setIcon(expandMoreIcon)

            // Preferences
            val pref_accessibility_delete_cache: SwitchPreference? =
                findPreference("delete_cache")
            // The rows below are looked up once and shared by the header listeners, the pro
            // markings and the icon block, so each key must stay in the XML.
            val pref_accessibility_gesture_analytics: SwitchPreference? =
                findPreference("analytics")
            val pref_intel_navigation: ListPreference? =
                findPreference("navigation")
            val pref_intel_transport: ListPreference? =
                findPreference("transport")
            findPreference<Preference>("location_settings")
            val pref_location_settings: Preference? =
                findPreference("location_settings")
            val pref_intel_global_zoom: ListPreference? =
                findPreference("global_zoom")
            val pref_intel_location_update_interval: ListPreference? =
                findPreference("location_update_interval")
            // bindSummary installs summaryListener and runs it at once with the stored string
            // value. The key must hold a string, because reading another type through getString
            // throws ClassCastException.
            bindSummary(Objects.requireNonNull<Preference>(findPreference("map_provider")))

            val pref_intel_mapbox_api_key: EditTextPreference? =
                findPreference("mapbox_api_key")
            // A preference holds a single change listener, so the onMapboxKeyChanged listener set
            // further down replaces this binding. Only the initial summary from this call remains.
            bindSummary(Objects.requireNonNull<Preference>(findPreference("mapbox_api_key")))

            val pref_intel_map_traffic: SwitchPreference? =
                findPreference("map_traffic")
            val pref_intel_street_view_indoor: SwitchPreference? =
                findPreference("streetview_indoor")
            val pref_intel_map_pitch: ListPreference? =
                findPreference("map_pitch")
            bindSummary(Objects.requireNonNull<Preference>(findPreference("map_pitch")))

            val pref_intel_imperial: SwitchPreference? =
                findPreference("imperial")
            val pref_intel_default_coordinates_view: ListPreference? =
                findPreference("default_coordinates_view")
            val pref_intel_weather_api_key: EditTextPreference? =
                findPreference("weather_api_key")
            val pref_intel_weather_temperature_type: ListPreference? =
                findPreference("weather_temperature")
            val pref_intel_weather_wind_speed_type: ListPreference? =
                findPreference("weather_wind_speed")
            val pref_intel_override_ingress_url_zoom_level: SwitchPreference? =
                findPreference("override_ingress_url_zoom_level")
            val pref_intel_default_w3w_language: ListPreference? =
                findPreference("default_w3w_language")
            val pref_intel_search_autocomplete: SwitchPreference? =
                findPreference("search_autocomplete")
            val pref_intel_shake_for_random_theme: SwitchPreference? =
                findPreference("shake_random_theme")
            val pref_intel_double_back_press_intel: SwitchPreference? =
                findPreference("double_back_press_intel")
            val pref_accessibility_share_confirmation_dialog: SwitchPreference? =
                findPreference("share_confirmation_dialog")
            val pref_accessibility_remove_image_confirmation_dialog: SwitchPreference? =
                findPreference("remove_image_confirmation_dialog")
            val pref_accessibility_delete_confirmation_dialog: SwitchPreference? =
                findPreference("delete_confirmation_dialog")
            val pref_intel_animated_background: SwitchPreference? =
                findPreference("animated_background")
            val pref_intel_default_intel_view: ListPreference? =
                findPreference("default_intel_view")
            val pref_intel_in_fullscreen: SwitchPreference? =
                findPreference("intel_in_fullscreen")
            val pref_intel_transparent_navbar_intel: SwitchPreference? =
                findPreference("transparent_navbar_intel")
            val pref_appearance_flag_image: ListPreference? =
                findPreference("flag_image")
            val pref_appearance_transparent_background: SwitchPreference? =
                findPreference("wallpaper")

            // Swaps in white icons only when night styling is active. Otherwise the icons are left
            // as they are. Each !! assumes that key is present in the XML.
            if (nightMode) {
                pref_intel_animated_background!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_format_color_fill_white_24dp, null)
                pref_appearance_transparent_background!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_blur_on_white_24dp, null)
                pref_appearance_flag_image!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_collections_white_24dp, null)
                pref_intel_default_intel_view!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_phone_android_white_24dp, null)
                pref_intel_in_fullscreen!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_fullscreen_white_24dp, null)
                pref_intel_transparent_navbar_intel!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_gradient_white_24dp, null)
                pref_intel_shake_for_random_theme!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_screen_rotation_white_24dp, null)
                pref_intel_double_back_press_intel!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_launch_white_24dp, null)
                pref_accessibility_share_confirmation_dialog!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_share_white_24dp, null)
                pref_accessibility_remove_image_confirmation_dialog!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_block_white_24dp, null)
                pref_accessibility_delete_confirmation_dialog!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_delete_white_24dp, null)
                pref_intel_weather_api_key!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_api_white_24dp, null)
                pref_intel_weather_temperature_type!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_thermometer_white_24dp, null)
                pref_intel_weather_wind_speed_type!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_weather_windy_white_24dp, null)
                pref_intel_mapbox_api_key!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_api_white_24dp, null)
                pref_intel_map_pitch!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_angle_acute_white_24dp, null)
                pref_intel_imperial!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_map_marker_distance_white_24dp, null)
                pref_intel_default_coordinates_view!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_location_on_white_24dp, null)
                pref_intel_default_w3w_language!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_language_white_24dp, null)
                pref_intel_search_autocomplete!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_my_location_white_24dp, null)
                pref_intel_global_zoom!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_zoom_in_white_24dp, null)
                pref_intel_override_ingress_url_zoom_level!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_zoom_out_map_white_24dp, null)
                pref_intel_street_view_indoor!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_terrain_white_24dp, null)
                pref_intel_map_traffic!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_traffic_white_24dp, null)
                pref_intel_location_update_interval!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_access_time_white_24dp, null)
                findPreference<Preference>("location_settings")!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_location_on_white_24dp, null)
                pref_intel_navigation!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_navigation_white_24dp, null)
                pref_intel_transport!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_traffic_white_24dp, null)
                pref_accessibility_delete_cache!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_cached_white_24dp, null)
                pref_accessibility_gesture_analytics!!.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_track_changes_white_24dp, null)
            }

            //<editor-fold desc="Privacy Menu">
            pref_privacy_menu.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The privacy group counts as open when delete_cache is visible. Clicking then
                // closes it; otherwise it opens privacy and calls disable for the other four
                // groups.
                if (pref_accessibility_delete_cache!!.isVisible) {
                    SettingsToggles.disablePrivacy(
                        pref_accessibility_gesture_analytics,
                        pref_accessibility_delete_cache,
                        pref_privacy_menu,
                        expandMoreIcon
                    )
                } else {
                    SettingsToggles.enablePrivacy(
                        pref_accessibility_gesture_analytics,
                        pref_accessibility_delete_cache,
                        pref_privacy_menu,
                        expandLessIcon
                    )
                    // Every enable call in this fragment is followed by disable calls for the
                    // other four groups, each with the same argument list. A change to the members
                    // of any group must therefore be repeated in all five listeners.
                    SettingsToggles.disableAppearance(
                        pref_intel_transparent_navbar_intel,
                        pref_intel_in_fullscreen,
                        pref_intel_default_intel_view,
                        pref_appearance_flag_image,
                        pref_appearance_transparent_background,
                        pref_intel_animated_background,
                        pref_appearance_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableBehavior(
                        pref_accessibility_delete_confirmation_dialog,
                        pref_accessibility_remove_image_confirmation_dialog,
                        pref_intel_shake_for_random_theme,
                        pref_accessibility_share_confirmation_dialog,
                        pref_intel_double_back_press_intel,
                        pref_behavior_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableLocation(
                        pref_location_settings,
                        pref_intel_location_update_interval,
                        pref_intel_map_traffic,
                        pref_intel_street_view_indoor,
                        pref_intel_override_ingress_url_zoom_level,
                        pref_intel_global_zoom,
                        pref_intel_search_autocomplete,
                        pref_intel_default_w3w_language,
                        pref_intel_default_coordinates_view,
                        pref_intel_imperial,
                        pref_intel_map_pitch,
                        pref_intel_mapbox_api_key,
                        pref_intel_weather_wind_speed_type,
                        pref_intel_weather_temperature_type,
                        pref_intel_weather_api_key,
                        pref_location_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableNavigation(
                        pref_intel_transport,
                        pref_intel_navigation,
                        pref_navigation_menu,
                        expandMoreIcon
                    )
                }
                // Returning true marks the click as handled, so the library does no further
                // processing for the header.
                return@OnPreferenceClickListener true
            }
            // Tracked so that onDestroy can clear this click listener.
            trackedPreferences.add(pref_privacy_menu)

            //</editor-fold>

            //<editor-fold desc="Navigation Menu">
            bindSummary(Objects.requireNonNull<Preference>(findPreference("navigation")))
            // navigation is bound here, but it is disabled and its summary is replaced a few lines
            // below, so the summary set by this binding is not what is shown.
            bindSummary(Objects.requireNonNull<Preference>(findPreference("transport")))
            // Same preference as pref_intel_navigation, fetched again under a second name.
            // Disabling it greys it out while keeping its stored value.
            val pref_intel_navigation_pro: ListPreference? = findPreference("navigation")
            pref_intel_navigation_pro!!.isEnabled = false
            // The suffix goes on a second line under the label. It overwrites the summary just set
            // by bindSummary, and summaryListener will replace it again if the value changes.
            pref_intel_navigation_pro.summary = getString(R.string.google_maps) + "\n    - " + getString(R.string.only_in_x_pro)

            pref_navigation_menu.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The navigation group counts as open when the navigation row is visible.
                if (pref_intel_navigation!!.isVisible) {
                    SettingsToggles.disableNavigation(
                        pref_intel_transport,
                        pref_intel_navigation,
                        pref_navigation_menu,
                        expandMoreIcon
                    )
                } else {
                    SettingsToggles.enableNavigation(
                        pref_intel_transport,
                        pref_intel_navigation,
                        pref_navigation_menu,
                        expandLessIcon
                    )
                    SettingsToggles.disableAppearance(
                        pref_intel_transparent_navbar_intel,
                        pref_intel_in_fullscreen,
                        pref_intel_default_intel_view,
                        pref_appearance_flag_image,
                        pref_appearance_transparent_background,
                        pref_intel_animated_background,
                        pref_appearance_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableBehavior(
                        pref_accessibility_delete_confirmation_dialog,
                        pref_accessibility_remove_image_confirmation_dialog,
                        pref_intel_shake_for_random_theme,
                        pref_accessibility_share_confirmation_dialog,
                        pref_intel_double_back_press_intel,
                        pref_behavior_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableLocation(
                        pref_location_settings,
                        pref_intel_location_update_interval,
                        pref_intel_map_traffic,
                        pref_intel_street_view_indoor,
                        pref_intel_override_ingress_url_zoom_level,
                        pref_intel_global_zoom,
                        pref_intel_search_autocomplete,
                        pref_intel_default_w3w_language,
                        pref_intel_default_coordinates_view,
                        pref_intel_imperial,
                        pref_intel_map_pitch,
                        pref_intel_mapbox_api_key,
                        pref_intel_weather_wind_speed_type,
                        pref_intel_weather_temperature_type,
                        pref_intel_weather_api_key,
                        pref_location_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disablePrivacy(
                        pref_accessibility_gesture_analytics,
                        pref_accessibility_delete_cache,
                        pref_privacy_menu,
                        expandMoreIcon
                    )
                }
                return@OnPreferenceClickListener true
            }
            trackedPreferences.add(pref_navigation_menu)

            //</editor-fold>

            //<editor-fold desc="Location Menu">
            // always update the summary to reflect the new value
            bindSummary(Objects.requireNonNull<Preference>(findPreference("search_radius")))
            // Each of these keys must hold a string value for bindSummary's getString read to
            // succeed.
            bindSummary(Objects.requireNonNull<Preference>(findPreference("search_types")))
            bindSummary(Objects.requireNonNull<Preference>(findPreference("weather_api_key")))
            bindSummary(Objects.requireNonNull<Preference>(findPreference("weather_temperature")))
            bindSummary(Objects.requireNonNull<Preference>(findPreference("weather_wind_speed")))
            bindSummary(Objects.requireNonNull<Preference>(findPreference("default_coordinates_view")))
            bindSummary(Objects.requireNonNull<Preference>(findPreference("default_w3w_language")))

            val pref_intel_search_radius: ListPreference? = findPreference("search_radius")
            val pref_intel_search_types: ListPreference? = findPreference("search_types")
            val pref_intel_default_coordinates_view_pro: ListPreference? = findPreference("default_coordinates_view")
            val pref_intel_override_zoom_pro: SwitchPreference? = findPreference("override_ingress_url_zoom_level")

            // these are pro features, so show they're disabled/greyed out
            pref_intel_default_coordinates_view_pro!!.isEnabled = false
            // Written after bindSummary ran, so this pro note replaces the entry summary the
            // binding set a few lines above.
            pref_intel_default_coordinates_view_pro.summary = getString(R.string.default_coordinates_view) + "\n    - " + getString(R.string.only_in_x_pro)
            pref_intel_default_w3w_language!!.isEnabled = false
            // Uses the display label of the stored language followed by the pro note. It is
            // evaluated once here, while the screen is built.
            pref_intel_default_w3w_language.summary = "${pref_intel_default_w3w_language.entry}\n    - " + getString(R.string.only_in_x_pro)
            pref_intel_search_radius!!.isEnabled = false
            pref_intel_search_radius.summary = getString(R.string.distance_search_50) + "\n    - " + getString(R.string.only_in_x_pro)
            pref_intel_search_types!!.isEnabled = false
            pref_intel_search_types.summary = getString(R.string.search_types_everything) + "\n    - " + getString(R.string.only_in_x_pro)
            pref_intel_override_zoom_pro!!.isEnabled = false
            // summaryOn is shown only while the switch is checked. The off state keeps whatever
            // summaryOff the preference already has.
            pref_intel_override_zoom_pro.summaryOn = getString(R.string.pref_description_override_zoom) + "\n    - " + getString(R.string.only_in_x_pro)
            pref_intel_search_autocomplete!!.setTitle(getString(R.string.title_search_autocomplete) + " (" + getString(R.string.search) + ")")
            // The click opens the system location screen through openLocationSettings, which
            // always reports the click as handled.
            pref_location_settings!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                        return@OnPreferenceClickListener openLocationSettings(this, it)
                    }
            trackedPreferences.add(pref_location_settings)

            pref_intel_map_traffic!!.isEnabled = false
            // summaryOff is shown only while the switch is unchecked, which is the state this
            // disabled switch keeps unless its stored value is already on.
            pref_intel_map_traffic.summaryOff = getString(R.string.disabled) + "\n    - " + getString(R.string.only_in_x_pro)

            pref_intel_street_view_indoor!!.isEnabled = false
            pref_intel_street_view_indoor.summaryOff = getString(R.string.disabled) + "\n    - " + getString(R.string.only_in_x_pro)

            // Replaces the summaryListener bound earlier. From now on the raw entered key becomes
            // the summary, and the keyboard is hidden after each edit.
            pref_intel_mapbox_api_key!!.setOnPreferenceChangeListener { preference, newValue ->
                return@setOnPreferenceChangeListener onMapboxKeyChanged(
                    this,
                    preference,
                    newValue
                )
            }
            trackedPreferences.add(pref_intel_mapbox_api_key)

            // Runs after the disable above, so the language row ends up enabled exactly when the
            // coordinates view is "w3w". A null value compares as not equal through Kotlin's
            // nullable equals and leaves it disabled.
            pref_intel_default_w3w_language.isEnabled = pref_intel_default_coordinates_view!!.value.equals("w3w")

            // Replaces the summaryListener bound earlier for this key. The language row is passed
            // in so that a change can enable or disable it.
            pref_intel_default_coordinates_view.setOnPreferenceChangeListener { preference, newValue ->
                return@setOnPreferenceChangeListener onCoordinatesViewChanged(
                    this,
                    pref_intel_default_w3w_language,
                    preference,
                    newValue
                )
            }
            trackedPreferences.add(pref_intel_default_coordinates_view)

            pref_location_menu.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The location group counts as open when the weather API key row is visible.
                if (pref_intel_weather_api_key!!.isVisible) {
                    SettingsToggles.disableLocation(
                        pref_location_settings,
                        pref_intel_location_update_interval,
                        pref_intel_map_traffic,
                        pref_intel_street_view_indoor,
                        pref_intel_override_ingress_url_zoom_level,
                        pref_intel_global_zoom,
                        pref_intel_search_autocomplete,
                        pref_intel_default_w3w_language,
                        pref_intel_default_coordinates_view,
                        pref_intel_imperial,
                        pref_intel_map_pitch,
                        pref_intel_mapbox_api_key,
                        pref_intel_weather_wind_speed_type,
                        pref_intel_weather_temperature_type,
                        pref_intel_weather_api_key,
                        pref_location_menu,
                        expandMoreIcon
                    )
                } else {
                    SettingsToggles.enableLocation(
                        pref_location_settings,
                        pref_intel_location_update_interval,
                        pref_intel_map_traffic,
                        pref_intel_street_view_indoor,
                        pref_intel_override_ingress_url_zoom_level,
                        pref_intel_global_zoom,
                        pref_intel_search_autocomplete,
                        pref_intel_default_w3w_language,
                        pref_intel_default_coordinates_view,
                        pref_intel_imperial,
                        pref_intel_map_pitch!!,
                        pref_intel_mapbox_api_key,
                        pref_intel_weather_wind_speed_type,
                        pref_intel_weather_temperature_type,
                        pref_intel_weather_api_key,
                        pref_location_menu,
                        expandLessIcon
                    )
                    SettingsToggles.disableAppearance(
                        pref_intel_transparent_navbar_intel,
                        pref_intel_in_fullscreen,
                        pref_intel_default_intel_view,
                        pref_appearance_flag_image,
                        pref_appearance_transparent_background,
                        pref_intel_animated_background,
                        pref_appearance_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableBehavior(
                        pref_accessibility_delete_confirmation_dialog,
                        pref_accessibility_remove_image_confirmation_dialog,
                        pref_intel_shake_for_random_theme,
                        pref_accessibility_share_confirmation_dialog,
                        pref_intel_double_back_press_intel,
                        pref_behavior_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableNavigation(
                        pref_intel_transport,
                        pref_intel_navigation,
                        pref_navigation_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disablePrivacy(
                        pref_accessibility_gesture_analytics,
                        pref_accessibility_delete_cache,
                        pref_privacy_menu,
                        expandMoreIcon
                    )
                }
                // Runs after either branch. Both summaries are refreshed to the display entry of
                // the current value; a value missing from the entry values gives a null entry and
                // an empty summary.
                pref_intel_global_zoom!!.summary = pref_intel_global_zoom.entry
                pref_intel_location_update_interval!!.summary = pref_intel_location_update_interval.entry
                return@OnPreferenceClickListener true
            }
            trackedPreferences.add(pref_location_menu)

            // No bindSummary here. This summary changes only through onGlobalZoomChanged and the
            // refresh in the location header listener.
            pref_intel_global_zoom!!.setOnPreferenceChangeListener { preference, newValue ->
                return@setOnPreferenceChangeListener onGlobalZoomChanged(
                    this,
                    preference,
                    newValue
                )
            }
            trackedPreferences.add(pref_intel_global_zoom)

            // Like the zoom row, this summary is refreshed only by its handler and the location
            // header listener.
            pref_intel_location_update_interval!!.setOnPreferenceChangeListener { preference, newValue ->
                return@setOnPreferenceChangeListener onLocationUpdateIntervalChanged(
                    this,
                    preference,
                    newValue
                )
            }
            trackedPreferences.add(pref_intel_location_update_interval)

            //</editor-fold>

            //<editor-fold desc="Behavior Menu">
            val pref_intel_shake_pro: SwitchPreference? = findPreference("shake_random_theme")
            // Disabled like the other pro rows; summaryOff carries the note because the off state
            // is the one expected while disabled.
            pref_intel_shake_pro!!.isEnabled = false
            pref_intel_shake_pro.summaryOff = getString(R.string.disabled) + "\n    - " + getString(R.string.only_in_x_pro)

            pref_behavior_menu.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The behavior group counts as open when the shake row is visible.
                if (pref_intel_shake_for_random_theme!!.isVisible) {
                    SettingsToggles.disableBehavior(
                        pref_accessibility_delete_confirmation_dialog,
                        pref_accessibility_remove_image_confirmation_dialog,
                        pref_intel_shake_for_random_theme,
                        pref_accessibility_share_confirmation_dialog,
                        pref_intel_double_back_press_intel,
                        pref_behavior_menu,
                        expandMoreIcon
                    )
                } else {
                    SettingsToggles.enableBehavior(
                        pref_accessibility_delete_confirmation_dialog,
                        pref_accessibility_remove_image_confirmation_dialog,
                        pref_intel_shake_for_random_theme,
                        pref_accessibility_share_confirmation_dialog,
                        pref_intel_double_back_press_intel,
                        pref_behavior_menu,
                        expandLessIcon
                    )
                    SettingsToggles.disableAppearance(
                        pref_intel_transparent_navbar_intel,
                        pref_intel_in_fullscreen,
                        pref_intel_default_intel_view,
                        pref_appearance_flag_image,
                        pref_appearance_transparent_background,
                        pref_intel_animated_background,
                        pref_appearance_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableLocation(
                        pref_location_settings,
                        pref_intel_location_update_interval,
                        pref_intel_map_traffic,
                        pref_intel_street_view_indoor,
                        pref_intel_override_ingress_url_zoom_level,
                        pref_intel_global_zoom,
                        pref_intel_search_autocomplete,
                        pref_intel_default_w3w_language,
                        pref_intel_default_coordinates_view,
                        pref_intel_imperial,
                        pref_intel_map_pitch,
                        pref_intel_mapbox_api_key,
                        pref_intel_weather_wind_speed_type,
                        pref_intel_weather_temperature_type,
                        pref_intel_weather_api_key,
                        pref_location_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disableNavigation(
                        pref_intel_transport,
                        pref_intel_navigation,
                        pref_navigation_menu,
                        expandMoreIcon
                    )
                    SettingsToggles.disablePrivacy(
                        pref_accessibility_gesture_analytics,
                        pref_accessibility_delete_cache,
                        pref_privacy_menu,
                        expandMoreIcon
                    )
                }
                return@OnPreferenceClickListener true
            }
            trackedPreferences.add(pref_behavior_menu)

            //</editor-fold>

            //<editor-fold desc="Appearance Menu">
            bindSummary(Objects.requireNonNull<Preference>(findPreference("default_intel_view")))

            val pref_intel_transparent_navbar_pro: SwitchPreference? = findPreference("transparent_navbar_intel")
            // Shows the display label of the stored flag image. After that the summary changes
            // only through onFlagImageChanged.
            pref_appearance_flag_image!!.summary = pref_appearance_flag_image.entry

            pref_intel_transparent_navbar_pro!!.isEnabled = false
            pref_intel_transparent_navbar_pro.summaryOff = getString(R.string.pref_intel_transparent_navbar_off) + "\n    - " + getString(R.string.only_in_x_pro)

            // Disabled with the pro note. Its click listener is still attached further down.
            pref_appearance_transparent_background!!.isEnabled = false
            pref_appearance_transparent_background.summaryOff = getString(R.string.disabled) + "\n    - " + getString(R.string.only_in_x_pro)

            // Titles are rebuilt at runtime from two strings joined as "title (suffix)", so any
            // title set in the XML is replaced.
            pref_intel_default_intel_view!!.setTitle(getString(R.string.display_type) + " (" + getString(R.string.intel) + ")")
            pref_intel_in_fullscreen!!.setTitle(getString(R.string.pref_title_intel_in_fullscreen) + " (" + getString(R.string.intel) + ")")
            pref_intel_transparent_navbar_intel!!.setTitle(getString(R.string.pref_title_intel_transparent_navbar) + " (" + getString(R.string.intel) + ")")

            // Its summary changes go through onFlagImageChanged, which also marks the flag image
            // as changed for onPause and onDestroy.
            pref_appearance_flag_image.setOnPreferenceChangeListener { preference, newValue ->
                return@setOnPreferenceChangeListener onFlagImageChanged(
                    this,
                    preference,
                    newValue
                )
            }
            trackedPreferences.add(pref_appearance_flag_image)

            // A click listener rather than a change listener. The switch toggles and persists its
            // state before this runs, so the handler reads the new isChecked value.
            pref_intel_animated_background!!.setOnPreferenceClickListener {
                return@setOnPreferenceClickListener onAnimatedBackgroundChanged(
                    transparentBackground,
                    this,
                    pref_intel_animated_background,
                    activity,
                    sharedPreferences,
                    it
                )
            }
            trackedPreferences.add(pref_intel_animated_background)

            // On click the stored wallpaper value is rewritten and the process is ended shortly
            // afterwards through onWallpaperChanged.
            pref_appearance_transparent_background.setOnPreferenceClickListener {
                return@setOnPreferenceClickListener onWallpaperChanged(
                    sharedPreferences,
                    pref_appearance_transparent_background,
                    this,
                    it
                )
            }
            trackedPreferences.add(pref_appearance_transparent_background)

            pref_appearance_menu.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // The appearance group counts as open when the animated-background row is
                    // visible.
                    if (pref_intel_animated_background.isVisible) {
                        SettingsToggles.disableAppearance(
                            pref_intel_transparent_navbar_intel,
                            pref_intel_in_fullscreen,
                            pref_intel_default_intel_view,
                            pref_appearance_flag_image,
                            pref_appearance_transparent_background,
                            pref_intel_animated_background,
                            pref_appearance_menu,
                            expandMoreIcon
                        )
                    } else {
                        SettingsToggles.enableAppearance(
                            pref_intel_transparent_navbar_intel,
                            pref_intel_in_fullscreen,
                            pref_intel_default_intel_view,
                            pref_appearance_flag_image,
                            pref_appearance_transparent_background,
                            pref_intel_animated_background,
                            pref_appearance_menu,
                            expandLessIcon
                        )
                        SettingsToggles.disableBehavior(
                            pref_accessibility_delete_confirmation_dialog,
                            pref_accessibility_remove_image_confirmation_dialog,
                            pref_intel_shake_for_random_theme,
                            pref_accessibility_share_confirmation_dialog,
                            pref_intel_double_back_press_intel,
                            pref_behavior_menu,
                            expandMoreIcon
                        )
                        SettingsToggles.disableLocation(
                            pref_location_settings,
                            pref_intel_location_update_interval,
                            pref_intel_map_traffic,
                            pref_intel_street_view_indoor,
                            pref_intel_override_ingress_url_zoom_level,
                            pref_intel_global_zoom,
                            pref_intel_search_autocomplete,
                            pref_intel_default_w3w_language,
                            pref_intel_default_coordinates_view,
                            pref_intel_imperial,
                            pref_intel_map_pitch,
                            pref_intel_mapbox_api_key,
                            pref_intel_weather_wind_speed_type,
                            pref_intel_weather_temperature_type,
                            pref_intel_weather_api_key,
                            pref_location_menu,
                            expandMoreIcon
                        )
                        SettingsToggles.disableNavigation(
                            pref_intel_transport,
                            pref_intel_navigation,
                            pref_navigation_menu,
                            expandMoreIcon
                        )
                        SettingsToggles.disablePrivacy(
                            pref_accessibility_gesture_analytics,
                            pref_accessibility_delete_cache,
                            pref_privacy_menu,
                            expandMoreIcon
                        )
                    }
                    return@OnPreferenceClickListener true
                }

            trackedPreferences.add(pref_appearance_menu)

            // The animated and wallpaper handlers write these flags as true before the activity or
            // process restarts. When any of them is true, the rebuilt screen calls
            // enableAppearance so that group is open.
            animatedBgChanged = sharedPreferences.getBoolean("animated_bg_change", false)
            transparentBgChanged = sharedPreferences
                .getBoolean("transparent_bg_change", false)
            dynamicColorChanged = sharedPreferences
                .getBoolean("dynamic_color_palette_change", false)

            if (animatedBgChanged || transparentBgChanged || dynamicColorChanged) {
                SettingsToggles.enableAppearance(
                    pref_intel_transparent_navbar_intel,
                    pref_intel_in_fullscreen,
                    pref_intel_default_intel_view,
                    pref_appearance_flag_image,
                    pref_appearance_transparent_background,
                    pref_intel_animated_background,
                    pref_appearance_menu,
                    expandLessIcon
                )
            }

            //</editor-fold>
        }

        /**
         * Only click listeners are cleared. The change listeners on tracked rows such as the zoom
         * or flag image stay attached.
         */
        override fun onDestroy() {
            for (preference in trackedPreferences) {
                preference.onPreferenceClickListener = null
            }
            super.onDestroy()
        }

        /**
         * A property initializer, so it runs when the fragment is constructed, before
         * onCreatePreferences fills it.
         */
        private val trackedPreferences: MutableList<Preference> = ArrayList()
    }

    /**
     * Same write-out as onPause. Since onPause always runs first and resets every counter to -1,
     * this pass writes 0 to the three update keys unless a counter was set to 0 again in between.
     */
    override fun onDestroy() {
        val editor: SharedPreferences.Editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit()
        // -1 means no pending change and 0 means a change is pending. The two settings_in_effect
        // keys are only ever written true here.
        if (settingsChanged == 0) {
            editor.putBoolean("settings_in_effect_fav", true)
            editor.putBoolean("settings_in_effect_hist", true)
        }
        // Reset so the same change is not reported twice by a later onPause or onDestroy.
        settingsChanged = -1

        // Both outcomes are written, so a 1 left from an earlier session is replaced by 0 when
        // nothing changed this time.
        if (flagImageChanged == 0) {
            editor.putInt("updateFlagImage", 1)
        } else {
            editor.putInt("updateFlagImage", 0)
        }
        flagImageChanged = -1

        if (w3wChanged == 0) {
            editor.putInt("updateWhat3Words", 1)
        } else {
            editor.putInt("updateWhat3Words", 0)
        }
        w3wChanged = -1

        if (locationIntervalChanged == 0) {
            editor.putInt("updateLocationUpdateInterval", 1)
        } else {
            editor.putInt("updateLocationUpdateInterval", 0)
        }
        locationIntervalChanged = -1

        // apply() saves the edits asynchronously; the in-memory values update right away.
        editor.apply()
        super.onDestroy()
    }

    /**
     * Runs every time the screen leaves the foreground, so other screens see the update flags as
     * soon as the user goes back.
     */
    override fun onPause() {
        val editor: SharedPreferences.Editor = (PreferenceManager
                .getDefaultSharedPreferences(this).edit())

        // A pending change from summaryListener sets both settings_in_effect flags to true.
        if (settingsChanged == 0) {
            editor.putBoolean("settings_in_effect_fav", true)
            editor.putBoolean("settings_in_effect_hist", true)
        }
        settingsChanged = -1

        if (flagImageChanged == 0) {
            editor.putInt("updateFlagImage", 1)
        } else {
            editor.putInt("updateFlagImage", 0)
        }
        flagImageChanged = -1

        if (w3wChanged == 0) {
            editor.putInt("updateWhat3Words", 1)
        } else {
            editor.putInt("updateWhat3Words", 0)
        }
        w3wChanged = -1

        if (locationIntervalChanged == 0) {
            editor.putInt("updateLocationUpdateInterval", 1)
        } else {
            editor.putInt("updateLocationUpdateInterval", 0)
        }
        locationIntervalChanged = -1

        editor.apply()

        // The drawable is held in the companion, so it would keep animating while hidden unless it
        // is stopped here. onResume starts it again.
        if (backgroundAnimation != null) {
            if (backgroundAnimation!!.isRunning) {
                backgroundAnimation!!.stop()
            }
        }

        super.onPause()
    }
        /**
         * Restarts the background animation stopped in onPause. If no animated background was
         * installed, the field is null and nothing happens.
         */
        override fun onResume() {
            super.onResume()

            if (backgroundAnimation != null) {
                if (!backgroundAnimation!!.isRunning) {
                    backgroundAnimation!!.start()
                }
            }
        }
    /**
     * Process-wide state shared by the activity, the fragment and the static handlers. It survives
     * recreate(), but not killApp, which ends the process.
     */
    companion object {
        /**
         * Change counters: -1 means nothing is pending, and 0 means a change happened since the
         * last onPause or onDestroy, which write them out and reset them.
         */
        private var settingsChanged = -1
        private var flagImageChanged = -1
        private var w3wChanged = -1
        /**
         * Baselines for summaryListener. The first value seen for each key is stored without
         * flagging a change.
         */
        private var previousFlagImage: String? = null
        private var previousW3wLanguage: String? = null
        private var locationIntervalChanged = -1
        private var previousLocationInterval: String? = null
        /**
         * Set whenever an animated background is installed, either in onCreate or in
         * onAnimatedBackgroundChanged.
         */
        private var backgroundAnimation: AnimationDrawable? = null

        private var dynamicColorPalette: Boolean = false

        private var animatedBgChanged = false
        private var transparentBgChanged = false
        private var dynamicColorChanged = false

        /**
         * Decimal string used as an index into the ThemeLists arrays.
         */
        private var ingressFaction: String? = null
        private var nightMode: Boolean = false

        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private val summaryListener = Preference.OnPreferenceChangeListener { preference: Preference, value: Any ->
            val stringValue: String = value.toString()
            // Starts as the raw value. The baseline comparisons below compare against this raw
            // string, before it is replaced by the display entry.
            var summary: CharSequence? = stringValue

            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index: Int = preference.findIndexOfValue(stringValue)

                // Example: the first call stores "earth" as the baseline. A later "galaxy"
                // differs, so the baseline becomes "galaxy" and flagImageChanged becomes 0;
                // choosing "galaxy" again changes nothing.
                if (preference.key == "flag_image") {
                    if (previousFlagImage == null) {
                        previousFlagImage = stringValue
                    } else {
                        if (previousFlagImage != summary) {
                            previousFlagImage = stringValue
                            flagImageChanged = 0
                        }
                    }
                }

                // Same baseline scheme for the what3words language; a real change sets w3wChanged
                // to 0 for onPause to write out.
                if (preference.key == "default_w3w_language") {
                    if (previousW3wLanguage == null) {
                        previousW3wLanguage = stringValue
                    } else {
                        if (previousW3wLanguage != summary) {
                            previousW3wLanguage = stringValue
                            w3wChanged = 0
                        }
                    }
                }

                // Same baseline scheme for the location interval. onLocationUpdateIntervalChanged
                // also sets this counter directly.
                if (preference.key == "location_update_interval") {
                    if (previousLocationInterval == null) {
                        previousLocationInterval = stringValue
                    } else {
                        if (previousLocationInterval != summary) {
                            previousLocationInterval = stringValue
                            locationIntervalChanged = 0
                        }
                    }
                }

                // Set the summary to reflect the new value.
                summary = if (index >= 0) {
                    // findIndexOfValue returns -1 when the value is not among the entry values,
                    // and the summary is then cleared to null.
                    preference.entries[index]
                } else {
                    null
                }
            }

            // List rows show their display entry, and any other row shows the raw string.
            // settingsChanged is set on every call, including the first call made by bindSummary,
            // so building the screen already marks it.
            preference.summary = summary
            settingsChanged = 0
            // Returning true accepts the new value, so the preference persists it.
            true
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated a result of calling this method.
         */
        private fun bindSummary(pref: Preference) {
            // Set the listener to watch for value changes.
            pref.onPreferenceChangeListener = summaryListener

            // Trigger the listener immediately with the preference's
            // current value.
            summaryListener.onPreferenceChange(
                pref, Objects.requireNonNull(
                    PreferenceManager
                        .getDefaultSharedPreferences(pref.context)
                        .getString(pref.key, "")
                )
            )
        }

        /**
         * Applies or removes the animated background, saves a flag that reopens the appearance
         * group, and recreates the activity so onCreate rebuilds the theme from preferences.
         * Nothing happens when wallpaper mode was on as the screen was built, apart from returning
         * true.
         */
        private fun onAnimatedBackgroundChanged(transparentBackground: Boolean, settingsFragment: SettingsFragment,
                                                pref_intel_animated_background: SwitchPreference,
                                                activity: Activity,
                                                sharedPreferences: SharedPreferences,
                                                preference: Preference
        ): Boolean {
            if (!transparentBackground) {
                val flow: LinearLayout = settingsFragment.requireActivity().findViewById(R.id.content_frame)
                // Already holds the new state, because the switch toggled before its click
                // listener ran.
                if (pref_intel_animated_background.isChecked) {
                    // Night styling goes with the animated background, matching onCreate. The
                    // recreate below reloads nightMode from preferences anyway.
                    nightMode = true
                    val theme: Int = ThemeLists().flowDrawables[ingressFaction!!.toInt()]
                    val backgroundParam: Int
                    // Same palette rule as onCreate: the dynamic drawable is used only on API 31
                    // and later with the palette preference on.
                    if (dynamicColorPalette && Build.VERSION.SDK_INT >= 31) {
                        backgroundParam = R.drawable.flow_dynamic
                    } else {
                        backgroundParam = theme
                    }
                    AppUtils.animateBackground(
                        activity, backgroundParam, flow, null, null,
                        2000, "ll"
                    )
                    backgroundAnimation = flow.background as AnimationDrawable
                } else {
                    // Turning the animation off resets the app-wide night mode to follow the
                    // system and paints content_frame with the plain root color.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    flow.setBackgroundColor(ContextCompat.getColor(settingsFragment.requireContext(), R.color.rootColorBackground))
                }
                // Persisted so the rebuilt fragment, which reads animated_bg_change, calls
                // enableAppearance.
                animatedBgChanged = true
                val editor: SharedPreferences.Editor = sharedPreferences.edit()

                editor.putBoolean("animated_bg_change", animatedBgChanged)
                editor.apply()

                // recreate() runs onCreate again, which rereads animated_background and wallpaper
                // and applies the matching theme.
                settingsFragment.requireActivity().recreate()
            }
            return true
        }

        /**
         * Saves the wallpaper switch state and a change flag, then schedules the end of the
         * process so that the next start reads the new look from preferences.
         */
        private fun onWallpaperChanged(sharedPreferences: SharedPreferences,
                                       pref_appearance_transparent_background: SwitchPreference,
                                       settingsFragment: SettingsFragment,
                                       preference: Preference): Boolean {
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            transparentBgChanged = true
            // Writes the key explicitly from the switch's current state, together with the flag
            // that reopens the appearance group on the next build.
            editor.putBoolean("wallpaper", pref_appearance_transparent_background.isChecked)
            editor.putBoolean("transparent_bg_change", transparentBgChanged)
            editor.apply()

            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and that case throws NameNotFoundException.
            val intent: Intent = settingsFragment.requireActivity().packageManager.getLaunchIntentForPackage(
                    settingsFragment.requireActivity().packageName)
                    ?: throw PackageManager.NameNotFoundException("Package not found.")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Posted to the main looper with a 100 ms delay, so this listener returns true before
            // killApp runs.
            Handler(Looper.getMainLooper()).postDelayed({ killApp(settingsFragment.requireActivity()) }, 100)
            return true
        }

        /**
         * Finishes the task of the settings activity and exits with status 0. All companion state
         * is lost, and the next start reads everything from preferences.
         */
        private fun killApp(activity: Activity) {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity. finishAndRemoveTask also drops the task from recents before the process
            // exits.
            activity.finishAffinity()
            activity.finishAndRemoveTask()
            exitProcess(0)
        }

        /**
         * Opens the platform's location source settings screen by its intent action and reports
         * the click as handled.
         */
        private fun openLocationSettings(settingsFragment: SettingsFragment, preference: Preference): Boolean {
            settingsFragment.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
            return true
        }

        /**
         * Shows the entered text itself as the summary and hides the soft keyboard left by the
         * edit dialog, using content_frame as the view.
         */
        private fun onMapboxKeyChanged(settingsFragment: SettingsFragment, preference: Preference,
                object1: Any): Boolean {
            preference.summary = object1.toString()
            val context: Context = settingsFragment.requireActivity().applicationContext
            val view: View = settingsFragment.requireActivity().findViewById(R.id.content_frame)
            KeyboardUtils.hideKeyboard(context, view)
            return true
        }

        /**
         * Maps the chosen coordinate format to its label and enables the language row only for
         * "w3w". Any other value returns true at once, leaving both the summary and the language
         * row unchanged.
         */
        private fun onCoordinatesViewChanged(settingsFragment: SettingsFragment,
                                             pref_intel_default_w3w_language: ListPreference?,
                                             preference: Preference,
                                             object1: Any): Boolean {
            var information: String? = null

            // Positions 0, 1 and 2 of the label array must stay in the order dec, dms, w3w.
            when (object1.toString()) {
                "dec" -> {
                    information = settingsFragment.resources.getStringArray(R.array.pref_default_coordinates_view)[0]
                }
                "dms" -> {
                    information = settingsFragment.resources.getStringArray(R.array.pref_default_coordinates_view)[1]
                }
                "w3w" -> {
                    information = settingsFragment.resources.getStringArray(R.array.pref_default_coordinates_view)[2]
                }
                else -> return true
            }

            // Example: "w3w" takes label index 2 and enables the language row, while "dms" takes
            // index 1 and disables it.
            if (object1.toString() == "w3w") {
                preference.summary = information
                pref_intel_default_w3w_language!!.isEnabled = true
            } else {
                preference.summary = information
                pref_intel_default_w3w_language!!.isEnabled = false
            }
            return true
        }

        /**
         * Maps a zoom value from 15 to 20 to the label at index value minus 15. Example: "18"
         * takes index 3. Any other value keeps the raw value, set first, as the summary.
         */
        private fun onGlobalZoomChanged(settingsFragment: SettingsFragment,
                                        preference: Preference,
                                        object1: Any
        ): Boolean {
            // The raw value is set first, so an unmatched value still shows something after the
            // early return.
            preference.summary = object1.toString()
            var information: String? = null

            if (object1.toString() == "15") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[0]
            } else if (object1.toString() == "16") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[1]
            } else if (object1.toString() == "17") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[2]
            } else if (object1.toString() == "18") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[3]
            } else if (object1.toString() == "19") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[4]
            } else if (object1.toString() == "20") {
                information = settingsFragment.resources.getStringArray(R.array.pref_global_zoom_title)[5]
            } else {
                return true
            }
            preference.summary = information
            return true
        }

        /**
         * Maps an interval value to its label. The eleven accepted values 1, 5, 10, 15, 20, 30,
         * 45, 60, 90, 120 and 180 take indexes 0 to 10 in that order; for example, "90" takes
         * index 8.
         */
        private fun onLocationUpdateIntervalChanged(settingsFragment: SettingsFragment,
                                                    preference: Preference,
                                                    object1: Any
        ): Boolean {
            var information: String? = null
            // Set before the value is checked, so even an unmatched value counts as a change when
            // onPause writes updateLocationUpdateInterval.
            locationIntervalChanged = 0

            if (object1.toString() == "1") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[0]
            } else if (object1.toString() == "5") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[1]
            } else if (object1.toString() == "10") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[2]
            } else if (object1.toString() == "15") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[3]
            } else if (object1.toString() == "20") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[4]
            } else if (object1.toString() == "30") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[5]
            } else if (object1.toString() == "45") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[6]
            } else if (object1.toString() == "60") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[7]
            } else if (object1.toString() == "90") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[8]
            } else if (object1.toString() == "120") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[9]
            } else if (object1.toString() == "180") {
                information = settingsFragment.resources.getStringArray(R.array.pref_location_update_interval_view)[10]
            } else {
                // An unmatched value leaves the summary as it was and still returns true, so the
                // value is persisted.
                return true
            }
            preference.summary = information
            return true
        }

        /**
         * Shows the label of the chosen flag image and marks it as changed. Unknown ids keep the
         * raw id as their summary.
         */
        private fun onFlagImageChanged(settingsFragment: SettingsFragment,
                                       preference: Preference,
                                       object1: Any
        ): Boolean {
            val flagImage: String = object1.toString()
            // The raw id is the fallback summary when no title index matches below.
            preference.summary = flagImage

            // position of the title in the flag image title array
            val index: Int? = when (flagImage) {
                "random" -> 0
                "enlightened" -> 1
                "resistance" -> 2
                "ingress_1" -> 3
                "ingress_2" -> 4
                "ingress_3" -> 5
                "ingress_4" -> 6
                "ingress_5" -> 7
                "ingress_6" -> 8
                "search_screen_image_earth" -> 9
                "search_screen_image_galaxy" -> 10
                "search_screen_image_heaven" -> 11
                "search_screen_image_jodrell_bank" -> 12
                "search_screen_image_lightning" -> 13
                "search_screen_image_polar_lights" -> 14
                "search_screen_image_shine_blue" -> 15
                "search_screen_image_shine_green" -> 16
                "search_screen_image_space_halo" -> 17
                "search_screen_image_street_lights" -> 18
                else -> null
            }
            if (index != null) {
                // Example: "ingress_3" takes index 5 of the title array, so the array order must
                // match the order of the cases above.
                preference.summary = settingsFragment.resources.getStringArray(R.array.pref_flag_image_title)[index]
            }
            // Set even when the same image is chosen again, so onPause writes updateFlagImage as 1
            // after any accepted change.
            flagImageChanged = 0
            return true
        }
    }
}
