/*
 * Holds one shared instance that keeps the Intel map page's current URL, its last parsed
 * coordinates and some UI flags, and carries out the actions of an activity's floating menu. Most
 * actions collapse the menu, fetch the CookieManager cookies for a URL and pull latitude,
 * longitude and zoom out of them with parseIntelCookie. The result then goes to a helper (map
 * launch, navigation, save dialog, share, web setup), or becomes a new intel.ingress.com URL
 * loaded into the WebView. A missing cookie shows an error snackbar instead. loadIntelView and
 * reloadIntelView write coordinates and zoom back to the default shared preferences and replace
 * currentUrl, which they and openStreetView later use as the cookie lookup key.
 */
package app.kml

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.peek.LocationNavigator
import app.peek.MapLaunchHelper
import app.peek.SaveLocationDialog
import app.peek.ScreenshotHelper
import app.peek.ShareLocation
import app.peek.WebSetup
import app.theme.AnalyticsLogger
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.IntelWebClient

/**
 * The private constructor means callers reach the object only through getInstance, so fields such
 * as currentUrl and the coordinates carry over from one call to the next.
 */
class IntelMapManager private constructor() {

    companion object {
        /**
         * Created on the first getInstance call and then reused; nothing in this class sets it
         * back to null, so the same object lasts as long as the process.
         */
        private var instance: IntelMapManager? = null

        fun getInstance(): IntelMapManager {
            if (instance == null) {
                instance = IntelMapManager()
            }
            return instance!!
        }
    }


    /**
     * Written by loadIntelView and reloadIntelView each time they build a page URL, and read as
     * the cookie lookup key by those two methods and openStreetView.
     */
    var currentUrl: String? = null


    /**
     * Kept as the raw text taken from the cookie and placed into URLs unchanged; reloadIntelView
     * falls back to these stored values when the cookie lacks coordinates.
     */
    private var latitude: String? = null
    private var longitude: String? = null
    private var zoom: String? = null

    /**
     * These flags are only stored here; no method in this class reads or changes them.
     */
    var isRefreshing = false
    var isStreetView = false
    var isMapsVisible = false
    var isLoaded = false


    var isLinkOpen = false


    /**
     * Cleared by resetPreferences; the action methods take their own receiver parameter instead of
     * reading this field.
     */
    var addressReceiver: IntelWebClient.AddressResultReceiver? = null


    var countryCode: String? = null


    /**
     * Used with a non-null assertion by resetPreferences when the analytics preference is on, then
     * cleared; the other methods log through their own analytics parameter.
     */
    var analytics: FirebaseAnalytics? = null

    // Reads latitude, longitude and zoom from the Intel map cookie and returns them
    private fun parseIntelCookie(cookie: String): Array<String?> {
        // Slot 0 is latitude, 1 longitude and 2 zoom; every caller reads the result by these
        // positions.
        val parts = arrayOfNulls<String>(3)
        val p = Pattern.compile(";")
        // A cookie header such as "ingress.intelmap.lat=51.5; ingress.intelmap.lng=-0.12;
        // ingress.intelmap.zoom=15" splits into segments that may start with a space, which the
        // later trims remove, giving ["51.5", "-0.12", "15"].
        val split = p.split(cookie)

        // Segments are scanned in cookie order. A value is only set when its key is found,
        // so a missing key is returned as null.
        var lat: String? = null
        var lng: String? = null
        var zm: String? = null
        for (i in 0 until split.size) {
            // find() matches the key anywhere in the segment, and the text from its end to the
            // segment end becomes the value; if a key occurs in several segments, the last one
            // wins.
            var matchr = Pattern.compile("ingress.intelmap.lat=")
                .matcher(split[i])
            if (matchr.find()) {
                // trim with it <= ' ' strips spaces and control characters from both ends.
                lat = split[i].substring(
                    matchr.end()
                ).trim { it <= ' ' }
            }
            matchr = Pattern.compile("ingress.intelmap.lng=")
                .matcher(split[i])
            if (matchr.find()) {
                lng = split[i].substring(
                    matchr.end()
                ).trim { it <= ' ' }
            }
            matchr = Pattern.compile("ingress.intelmap.zoom=")
                .matcher(split[i])
            if (matchr.find()) {
                zm = split[i].substring(matchr.end())
                    .trim { it <= ' ' }
            }
        }
        parts[0] = lat
        parts[1] = lng
        parts[2] = zm
        return parts
    }

    /**
     * Registers a listener that shows or hides the three child buttons, plus the main action
     * button, together with the menu's state.
     */
    fun setupFloatingMenu(preferences: SharedPreferences,
                         activity: Activity,
                         menuMultipleActions: FloatingActionsMenu,
                         floatingActionButton: FloatingActionButton,
                         floatingIntelViewButton: FloatingActionButton,
                         floatingMapsActionButton: FloatingActionButton,
                        floatingStreetViewActionButton: FloatingActionButton
    ) {
        // onMenuCollapsed() runs when the menu collapses and onMenuExpanded() when it expands.
        menuMultipleActions.setOnFloatingActionsMenuUpdateListener(
            object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
                // hides the child buttons
                override fun onMenuCollapsed() {
                    // One loaded animation object is shared by all the buttons hidden in this
                    // call.
                    val fadein = AnimationUtils.loadAnimation(activity.application, R.anim.fab_hide)
                    floatingIntelViewButton.startAnimation(fadein)
                    floatingIntelViewButton.visibility = View.GONE
                    floatingMapsActionButton.startAnimation(fadein)
                    floatingMapsActionButton.visibility = View.GONE
                    floatingStreetViewActionButton.startAnimation(fadein)
                    floatingStreetViewActionButton.visibility = View.GONE
                    val type =
                        preferences.getString("type", null)
                    if (type != null &&
                        type != "none"
                    ) {
                        floatingActionButton.startAnimation(fadein)
                        floatingActionButton.visibility = View.GONE
                    }
                    floatingIntelViewButton.isClickable = false
                    floatingMapsActionButton.isClickable = false
                    floatingStreetViewActionButton.isClickable = false
                    floatingActionButton.isClickable = false
                }

                // shows the child buttons
                override fun onMenuExpanded() {
                    val fadein = AnimationUtils.loadAnimation(activity.application, R.anim.fab_show)
                    floatingIntelViewButton.visibility = View.VISIBLE
                    floatingIntelViewButton.startAnimation(fadein)
                    floatingMapsActionButton.visibility = View.VISIBLE
                    floatingMapsActionButton.startAnimation(fadein)
                    floatingStreetViewActionButton.visibility = View.VISIBLE
                    floatingStreetViewActionButton.startAnimation(fadein)
                    // Mirrors the collapse check, so the main button only reappears under the same
                    // "type" condition.
                    val type =
                        preferences.getString("type", null)
                    if (type != null &&
                        type != "none"
                    ) {
                        floatingActionButton.visibility = View.VISIBLE
                        floatingActionButton.startAnimation(fadein)
                    }
                    floatingIntelViewButton.isClickable = true
                    floatingMapsActionButton.isClickable = true
                    floatingStreetViewActionButton.isClickable = true
                    floatingActionButton.isClickable = true
                }
            })
    }

    /**
     * Clears the launch-related preferences only when "intent_received" is true; the two fields
     * below are cleared on every call either way.
     */
    fun resetPreferences(activity: Activity) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = sharedPreferences.edit()

        if (sharedPreferences.getBoolean("intent_received", false)) {
            editor.putBoolean("intent_received", false)
            editor.putBoolean("saved_launch", false)
            // On a SharedPreferences editor, putting a null string removes the key.
            editor.putString("address", null)
            editor.putString("country_code", null)
            editor.putString("distance", null)
            editor.putString("coords", null)
            editor.putString("zoom", null)
            editor.putString("use_url", null)
            editor.putString("type", null)
            editor.putString("current_location", null)
            editor.putString("resultdata", null)
            editor.apply()

            // "analytics" and "delete_cache" are not among the cleared keys, so their values
            // survive the reset and are read afterwards.
            val analyticsEnabled = sharedPreferences.getBoolean("analytics", false)
            val deleteCache = sharedPreferences.getBoolean("delete_cache", false)

            if (analyticsEnabled) {
                AnalyticsLogger.logContentSelect(analytics!!, "Settings", "ClearCache", deleteCache.toString())
            }

            if (deleteCache) {
                AppUtils.clearCache(activity.baseContext)
            }
        }

        addressReceiver = null
        analytics = null
    }

    /**
     * Switches the Intel view mode between "m" and "f" and reloads the current map position in the
     * new mode.
     */
    fun loadIntelView(activity: Activity,
                      webview: WebView,
                      menuMultipleActions: FloatingActionsMenu,
                      analytics: FirebaseAnalytics?) {
        menuMultipleActions.collapse()
        // Either a missing network or a failed storage permission check leads to the same
        // no_network snackbar, and nothing else happens.
        if (!AppUtils.isNetworkAvailable(activity.applicationContext)
            || !AppUtils.checkStoragePermission(activity)
        ) {
            val message = activity.resources.getString(R.string.no_network)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, message, dismiss)
        } else {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = sharedPreferences.edit()
            val view = sharedPreferences.getString("intel_view", "m")!!
            val intelView: String
            // "m" becomes "f", and any other stored value, "f" included, becomes "m".
            intelView = if ("m" == view) "f" else "m"

            // set new setting
            editor.putString("intel_view", intelView)
            // The new mode is saved before the cookie is checked, so the stored mode flips even
            // when the page is not reloaded.
            editor.apply()
            val cookieManager = CookieManager.getInstance()
            // Uses the cookie of the page currently shown, through the currentUrl field.
            val cookie = cookieManager.getCookie(currentUrl)

            // The analytics event is logged on the IO dispatcher in a fresh scope; the page load
            // below does not wait for it.
            CoroutineScope(Dispatchers.IO).launch {
                val analyticsEnabled = sharedPreferences.getBoolean("analytics", false)
                if (analyticsEnabled) {
                    AnalyticsLogger.logContentSelect(analytics!!, "Action", "IntelView", intelView)
                }
            }
            if (cookie != null) {
                val coords = parseIntelCookie(cookie)
                // All three fields are overwritten from the cookie, even with null, before the
                // null check below.
                latitude = coords[0]
                longitude = coords[1]
                zoom = coords[2]
                if (latitude != null &&
                    longitude != null) {
                    currentUrl =
                        "https://intel.ingress.com/intel" + "?ll=" + latitude + "," + longitude + "&z=" + zoom + "&vp=" + intelView
                    // Stored as "lat,lng", for example "51.5,-0.12".
                    editor.putString("coords", "$latitude,$longitude")
                    editor.putString("zoom", zoom)
                    editor.apply()
                    webview.loadUrl(currentUrl!!)
                } else {
                    val error = activity.resources.getString(R.string.error)
                    val dismiss = activity.resources.getString(R.string.dismiss)
                    AppUtils.showSnackbar(webview, error, dismiss)
                }
            } else {
                val error = activity.resources.getString(R.string.error)
                val dismiss = activity.resources.getString(R.string.dismiss)
                AppUtils.showSnackbar(webview, error, dismiss)
            }
        }
    }

    /**
     * Parses the cookie of the given url rather than currentUrl and passes all three values, nulls
     * included, to MapLaunchHelper.openMap.
     */
    fun openWithCookie(view: View?,
                       activity: Activity,
                       webview: WebView,
                       menuMultipleActions: FloatingActionsMenu,
                       analytics: FirebaseAnalytics?,
                       url: String,
                       useLauncher: Boolean) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            MapLaunchHelper.openMap(
                view,
                activity,
                webview,
                analytics,
                coords,
                url,
                useLauncher
            )
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }

    /**
     * Like openWithCookie, but sends the coordinates and the navigate flag to
     * LocationNavigator.navigateToLocation, which takes useLauncher before url.
     */
    fun openWithCookieAndFlags(view: View?,
                              activity: Activity,
                              webview: WebView,
                              menuMultipleActions: FloatingActionsMenu,
                              analytics: FirebaseAnalytics?,
                              url: String,
                              useLauncher: Boolean,
                              navigate: Boolean) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            LocationNavigator.navigateToLocation(
                view,
                activity,
                webview,
                analytics,
                coords,
                useLauncher,
                url,
                navigate
            )
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }


    /**
     * Reloads the map without changing the stored Intel view mode, and loads a page even when no
     * cookie is found.
     */
    fun reloadIntelView(activity: Activity,
                        webview: WebView,
                        menuMultipleActions: FloatingActionsMenu,
                        analytics: FirebaseAnalytics?) {
        menuMultipleActions.collapse()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = sharedPreferences.edit()
        val view = sharedPreferences.getString("intel_view", "m")!!
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(currentUrl)

        CoroutineScope(Dispatchers.IO).launch {
            val analyticsEnabled = sharedPreferences.getBoolean("analytics", false)
            if (analyticsEnabled) {
                AnalyticsLogger.logContentSelect(analytics!!, "Action", "RefreshLocation", "Intel")
            }
        }
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            // Fields and preferences are updated only when both latitude and longitude are
            // present; otherwise the values from an earlier parse stay in use.
            if (coords[0] != null &&
                coords[1] != null) {
                latitude = coords[0]
                longitude = coords[1]
                zoom = coords[2]
                editor.putString("coords", "$latitude,$longitude")
                editor.putString("zoom", zoom)
                editor.apply()
            }
        }
        val use_url =
            sharedPreferences.getString("use_url", null)
        currentUrl =
            if (use_url == null) "https://intel.ingress.com/intel" + "?ll=" + latitude + "," + longitude + "&z=" + zoom + "&vp=" + view else {
                "$use_url&vp=$view"
            }
        webview.loadUrl(currentUrl!!)
    }

    /**
     * Parses the cookie of the given url and opens the save-location dialog with it; view must not
     * be null because of the assertion.
     */
    fun openWithReceiver(view: View?,
                         activity: Activity,
                         webview: WebView,
                         menuMultipleActions: FloatingActionsMenu,
                         floatingIntelViewButton: FloatingActionButton,
                         floatingActionButton: FloatingActionButton,
                         analytics: FirebaseAnalytics?,
                         autoClose: Boolean,
                         url: String,
                         mResultReceiver: IntelWebClient.AddressResultReceiver) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            // The cast to Array<String> only changes the static type, since both types are String
            // arrays at run time.
            SaveLocationDialog.showSaveLocationDialog(
                view!!,
                activity,
                webview,
                menuMultipleActions,
                floatingIntelViewButton,
                floatingActionButton,
                analytics,
                coords as Array<String>,
                autoClose,
                url,
                mResultReceiver
            )
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }

    /**
     * Checks that the current page has a cookie but does not parse it; it then hands over to
     * ScreenshotHelper.handleScreenshotAction, and view must not be null.
     */
    fun openStreetView(view: View?,
                       activity: Activity,
                       webview: WebView,
                       menuMultipleActions: FloatingActionsMenu,
                       floatingIntelViewButton: FloatingActionButton,
                       floatingMapsActionButton: FloatingActionButton,
                       floatingStreetViewActionButton: FloatingActionButton,
                       floatingActionButton: FloatingActionButton,
                       analytics: FirebaseAnalytics?) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(currentUrl)
        if (cookie != null) {
            ScreenshotHelper.handleScreenshotAction(
                view!!,
                activity,
                webview,
                menuMultipleActions,
                floatingIntelViewButton,
                floatingMapsActionButton,
                floatingStreetViewActionButton,
                floatingActionButton,
                analytics
            )
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }

    /**
     * Parses the cookie of the given url and passes the coordinates and receiver to
     * ShareLocation.shareLocation.
     */
    fun openAddressSearch(view: View?,
                          activity: Activity,
                          webview: WebView,
                          menuMultipleActions: FloatingActionsMenu,
                          analytics: FirebaseAnalytics?,
                          autoClose: Boolean,
                          url: String,
                          mResultReceiver: IntelWebClient.AddressResultReceiver) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            ShareLocation.shareLocation(
                view,
                activity,
                webview,
                analytics,
                autoClose,
                coords,
                url,
                mResultReceiver
            )
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }

    /**
     * Parses the cookie of the given url and passes the coordinates and both flags to
     * WebSetup.configure.
     */
    fun openIntelFromUrl(view: View?,
                         activity: Activity,
                         webview: WebView,
                         menuMultipleActions: FloatingActionsMenu,
                         analytics: FirebaseAnalytics?,
                         url: String,
                         useLauncher: Boolean,
                         navigate: Boolean) {
        menuMultipleActions.collapse()
        val cookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        if (cookie != null) {
            val coords = parseIntelCookie(cookie)
            WebSetup.configure(view, activity, webview, analytics, coords, useLauncher, url, navigate)
        } else {
            val error = activity.resources.getString(R.string.error)
            val dismiss = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webview, error, dismiss)
        }
    }
}
