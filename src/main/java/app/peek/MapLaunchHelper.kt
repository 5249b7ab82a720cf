/*
 * Opens the map for the location in cookielocation once a cookie exists for url and a
 * current_location preference is set. GPS, network and storage permission are then checked in
 * turn, and the first one missing is reported with a snackbar. The label passed to MapLauncher
 * follows "default_coordinates_view": DMS, what3words resolved in a background job, or the raw
 * "lat,lng". The launch waits on that job, so the label is read only after the lookup ends. When
 * intelSharedUrls is false, a snackbar whose action opens the app's system settings page is shown
 * instead.
 */
package app.peek

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.theme.AnalyticsLogger
import app.theme.MapLauncher
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import org.json.JSONException

/**
 * Opens the map for the current location after checking GPS and network state,
 * showing a snackbar when something is missing.
 */
object MapLaunchHelper {

    /**
     * cookielocation must hold at least three entries: latitude, longitude and default layer.
     * snackbarLayout is asserted non-null on every path that shows a snackbar, and
     * mFirebaseAnalytics is asserted non-null when the analytics preference is on.
     */
    @JvmStatic
    fun openMap(
        layout: View?,
        activity: Activity,
        snackbarLayout: WebView?,
        mFirebaseAnalytics: FirebaseAnalytics?,
        cookielocation: Array<String?>,
        url: String?,
        intelSharedUrls: Boolean
    ) {
        if (intelSharedUrls) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val analytics = sharedPreferences.getBoolean("analytics", false)

            val cookieManager = CookieManager.getInstance()
            // Without a cookie for url, no snackbar is shown and no map is opened; only the
            // analytics event below may still be logged.
            val cookie = cookieManager.getCookie(url)
            if (cookie != null) {
                val lat = cookielocation[0]
                val longitude = cookielocation[1]
                // Index 2 is read before the null checks, so a shorter array throws even when lat
                // is null.
                val defaultLayer = cookielocation[2]
                val dms =
                    sharedPreferences.getString("current_location", null)
                // current_location is only checked for presence and its value is not used. If it
                // or either coordinate is missing, the no_location snackbar is shown.
                if (lat != null && longitude != null && dms != null) {
                    val w3wCoordinates: String? =
                        sharedPreferences.getString("default_coordinates_view", null)
                    // The what3words language defaults to "en" when unset.
                    val w3wLang: String? = sharedPreferences.getString("default_w3w_language", "en")
                    // latLong is the label shown on the map. It starts as the raw pair and may be
                    // replaced below.
                    var latLong = "$lat,$longitude"
                    var lookup: Job? = null

                    // Label shown on the map, in the user's preferred coordinate format
                    if (w3wCoordinates == "dms") {
                        val parts = "$lat,$longitude".split(",").toTypedArray()
                        val parsedLat = parts[0].toDouble()
                        val parsedLng = parts[1].toDouble()
                        latLong = AppUtils.formatCoordinates(parsedLat, parsedLng)
                    } else if (w3wCoordinates == "w3w") {
                        val parts = "$lat,$longitude".split(",").toTypedArray()
                        val parsedLat = parts[0].toDouble()
                        val parsedLng = parts[1].toDouble()
                        // launchMap below waits for this lookup before reading latLong.
                        lookup = CoroutineScope(Dispatchers.IO).launch {
                            // On success latLong becomes "///" followed by the words. On
                            // IOException or JSONException the stack trace is printed and latLong
                            // keeps the raw pair.
                            try {
                                latLong = AppUtils.convertToWords(parsedLat, parsedLng, w3wLang, activity)
                                latLong = "///$latLong"
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        // Reached when the preference is unset or holds any value other than "dms"
                        // or "w3w".
                        latLong = "$lat,$longitude"
                    }

                    val locationManager =
                        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // GPS is checked first. When it is off, both the snackbar and the location
                    // dialog are shown, and the network and permission checks are skipped.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        val appUtils = AppUtils
                        appUtils.showSnackbar(
                            snackbarLayout!!,
                            activity.resources.getString(R.string.no_location),
                            activity.resources.getString(R.string.dismiss)
                        )

                        appUtils.showLocationDialog(activity)
                    } else {
                        val appUtils = AppUtils
                        // Network is checked before storage permission, and only the first failing
                        // check shows a snackbar.
                        if (!appUtils.isNetworkAvailable(activity.getApplicationContext())) {
                            appUtils.showSnackbar(
                                snackbarLayout!!,
                                activity.resources.getString(R.string.no_network),
                                activity.resources.getString(R.string.dismiss)
                            )
                        } else if (!appUtils.checkStoragePermission(activity)) {
                            appUtils.showSnackbar(
                                snackbarLayout!!,
                                activity.resources.getString(R.string.no_permission),
                                activity.resources.getString(R.string.dismiss)
                            )
                        } else {
                            // loc always holds the raw pair, while latLong holds the formatted
                            // label.
                            val loc = lat + "," + longitude
                            CoroutineScope(Dispatchers.Main).launch {
                                // join waits for the what3words lookup when one was started;
                                // lookup is null for the other formats. If a check above fails,
                                // the lookup still runs and its result is not used.
                                lookup?.join()
                                MapLauncher.launchMap(
                                    activity,
                                    loc,
                                    defaultLayer,
                                    latLong,
                                    true,
                                    false
                                )
                            }
                        }
                    }
                } else {
                    AppUtils.showSnackbar(
                        snackbarLayout!!,
                        activity.resources.getString(R.string.no_location),
                        activity.resources.getString(R.string.dismiss)
                    )
                }
            }

            // The event is logged whenever intelSharedUrls is true, whether or not a cookie or
            // location was found.
            CoroutineScope(Dispatchers.IO).launch {
                if (analytics) {
                    AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "Map", "Intel")
                }
            }
        } else {
            // Without intelSharedUrls, no map or analytics work is done, and only this long
            // snackbar is shown.
            val snackbar = Snackbar.make(
                snackbarLayout!!, R.string.no_permission,
                Snackbar.LENGTH_LONG
            )
                    .setAction(R.string.fix_it) { view1: View? ->
                        // Opens the app's system settings page
                        val intent = Intent()
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                        // The data URI uses the "package" scheme with this app's package name,
                        // which lets the details-settings action pick this app.
                        val uri = Uri.fromParts("package", activity.getPackageName(), null)
                        intent.setData(uri)
                        activity.startActivity(intent)
                    }
                    .setActionTextColor(Color.WHITE)

            val snackBarView = snackbar.view
            // The rounded background and the white message text are applied to the snackbar view
            // before show() is called.
            snackBarView.background =
                ContextCompat.getDrawable(
                    activity.applicationContext,
                    R.drawable.snackbar_rounded
                )

            snackBarView.findViewById<TextView>(R.id.snackbar_text)
                .setTextColor(Color.WHITE)
            snackbar.show()
        }
    }
}
