/*
 * Reads about twenty display, map, search and weather settings from SharedPreferences and reports
 * them to Firebase Analytics. It makes sure a Firebase app exists, stores an analytics instance on
 * the activity and asks for the messaging token without waiting for it. It then sends two bundles
 * of settings. Each bundle is logged twice, once as SELECT_CONTENT and once as a custom "Settings"
 * event. The analytics field must be assigned before the logEvent calls, because they read it with
 * !!.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The theme values come from the caller rather than from the preferences, so they are logged
 * exactly as passed in.
 */
class MainActivityPrefsLogger(private val preferences: SharedPreferences, private val activity: MainActivity, private val baseTheme: String, private val randomTheme: Boolean, private val colorTheme: String) {

    fun run() {
        val background = preferences.getBoolean("animated_background", true)
        val app = preferences.getString("navigation", "0")
        val transport = preferences.getString("transport", "w")
        val trafficLayer = preferences.getBoolean("map_traffic", true)
        val baseTiles = preferences.getString("map_provider", "m")
        // Keys read with a null default can yield null, and that null is passed unchanged into the
        // bundle under its key.
        val coordinates = preferences.getString("default_coordinates_view", null)
        val sortFavorites = preferences.getString("sort_order_favorites", null)
        val sortHistory = preferences.getString("sort_order_history", null)
        val isFullscreen = preferences.getBoolean("intel_in_fullscreen", true)
        val isTransparent = preferences.getBoolean("transparent_navbar_intel", false)
        val searchRadius = preferences.getString("search_radius", null)
        val autocomplete = preferences.getBoolean("search_autocomplete", true)
        val view = preferences.getString("default_intel_view", "m")
        val overrideZoom = preferences.getBoolean("override_ingress_url_zoom_level", true)
        val wallpaper = preferences.getBoolean("wallpaper", false)
        val compass = preferences.getBoolean("compass", false)
        val imperial = preferences.getBoolean("imperial", false)
        val weatherTemp = preferences.getString("weather_temperature", "metric")
        val weatherWind = preferences.getString("weather_wind_speed", "ms")
        val dynamicColors = preferences.getBoolean("dynamic_color_palette", false)

        // A Firebase app is initialised only when none exists yet, so calling run again reuses the
        // existing app.
        if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity)
        activity.analytics = FirebaseAnalytics.getInstance(activity)

        // The listener fires after the token request completes, which can be after run has
        // returned, so the logging below never waits on it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> logFcmToken(task) }

        var bundle = Bundle()
        bundle.putString("AppBuild", "lite")
        bundle.putString("Base_theme", baseTheme)
        // Color_theme is left out when a random theme is active, while Random_theme is always
        // recorded.
        if (!randomTheme) bundle.putString("Color_theme", colorTheme)
        bundle.putString("Random_theme", randomTheme.toString())
        bundle.putString("MapTraffic", trafficLayer.toString())
        bundle.putString("MapProvider", baseTiles)
        bundle.putString("CoordinatesFormat", coordinates)
        bundle.putString("AnimatedBackground", background.toString())
        // Only "0" to "4" add a NavigationApp entry, so any other value, including null, adds
        // none. Transport is recorded only for "1", for example "1" gives NavigationApp "Google
        // Maps" plus the transport string, "w" by default.
        when (app) {
                "0" -> bundle.putString("NavigationApp", "openGeoIntent")
                "1" -> {
                    bundle.putString("NavigationApp", "Google Maps")
                    bundle.putString("Transport", transport)
                }
                "2" -> bundle.putString("NavigationApp", "Waze")
                "3" -> bundle.putString("NavigationApp", "Sygic")
                "4" -> bundle.putString("NavigationApp", "Uber")
            }
        // The same bundle is sent under two event names, so each setting appears in both event
        // streams.
        activity.analytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        activity.analytics!!.logEvent("Settings", bundle)

        // A fresh Bundle keeps the second group of settings apart from the first.
        bundle = Bundle()
        bundle.putString("listLocations_favorites", sortFavorites)
        bundle.putString("listLocations_history", sortHistory)
        bundle.putString("IntelFullscreen", isFullscreen.toString())
        bundle.putString("IntelTransparentNavbar", isTransparent.toString())
        bundle.putString("SearchRadius", searchRadius)
        bundle.putString("SearchAutocomplete", autocomplete.toString())
        bundle.putString("defaultIntelView", view)
        bundle.putString("OverrideIngressUrlZoomLevel", overrideZoom.toString())
        bundle.putString("TransparentWallpaper", wallpaper.toString())
        // flagImage is read from the activity at call time, not from preferences.
        bundle.putString("FlagImage", activity.flagImage)
        bundle.putString("Compass", compass.toString())
        bundle.putString("Imperial", imperial.toString())
        bundle.putString("WeatherTemperature", weatherTemp)
        bundle.putString("WeatherWindSpeed", weatherWind)
        bundle.putString("DynamicColorPalette", dynamicColors.toString())
        activity.analytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        activity.analytics!!.logEvent("Settings", bundle)
    }

    /**
     * A failed task logs a warning with its exception and stops. A successful one logs the token
     * at debug level.
     */
    private fun logFcmToken(task: Task<String>) {
        // If task fails, log message
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        }

        // Log FCM token
        val token = task.result!!
        Log.d("newToken", token)
    }
}
