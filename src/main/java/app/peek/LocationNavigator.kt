/*
 * Handles a request to navigate to a coordinate pair. Without location permission it shows a
 * snackbar whose action opens the app's system settings page. Otherwise, once the site cookie and
 * a stored current location both exist, it formats the coordinates per the saved preference off
 * the main thread and shows a confirmation dialog over a blurred WebView. Confirming logs an
 * analytics event when allowed, then checks that GPS is on and the network is reachable before
 * handing the pair to NavigationLauncher. The blur and the listeners that remove it on cancel or
 * dismiss are both applied only on API 31 and later.
 */
package app.peek

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.theme.AnalyticsLogger
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalsaro.intellox.R
import org.json.JSONException
import java.io.IOException

object LocationNavigator {

    /**
     * Reads lat from index 0 and lng from index 1 of cookieLocation, so the array needs at least
     * two slots. Nothing is shown when there is no cookie for siteUrl, when either coordinate is
     * null, or when no current_location preference is saved; that preference is only checked for
     * presence, and its value is not used.
     */
    @JvmStatic
    fun navigateToLocation(
        view: View?,
        activity: Activity,
        webView: WebView?,
        mFirebaseAnalytics: FirebaseAnalytics?,
        cookieLocation: Array<String?>,
        isDarkMode: Boolean,
        siteUrl: String?,
        hasPermission: Boolean
    ) {
        // The permission check runs before anything else, so the permission snackbar appears even
        // when no cookie or coordinates exist.
        if (!hasPermission) {
            showPermissionSnackbar(view, webView, activity)
            return
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val cookie = CookieManager.getInstance().getCookie(siteUrl)
        if (cookie != null) {
            val lat = cookieLocation[0]
            val lng = cookieLocation[1]
            val currentLocation = prefs.getString("current_location", null)

            if (lat != null && lng != null && currentLocation != null) {
                // A missing default_coordinates_view falls to the else branch in the dialog and
                // shows the raw pair; the what3words language defaults to "en".
                val coordinateType = prefs.getString("default_coordinates_view", null)
                val w3wLanguage = prefs.getString("default_w3w_language", "en")

                // One-slot array seeded with "lat,lng"; the dialog coroutine overwrites slot 0
                // with the DMS or what3words text.
                val dialogMessageArray = arrayOf(lat + "," + lng)

                showNavigateDialog(
                    activity,
                    webView,
                    mFirebaseAnalytics,
                    isDarkMode,
                    lat,
                    lng,
                    coordinateType,
                    w3wLanguage,
                    dialogMessageArray,
                    prefs
                )
            }
        }
    }

    private fun showPermissionSnackbar(view: View?, webView: WebView?, activity: Activity) {
        // The snackbar is anchored on the WebView, so it must be non-null whenever permission is
        // missing.
        val snackbar = Snackbar.make(webView!!, R.string.no_permission, Snackbar.LENGTH_LONG)
            .setAction(R.string.fix_it) { v -> openAppSettings(activity, v) }
            .setActionTextColor(Color.WHITE)
        snackbar.view.apply {
            background = ContextCompat.getDrawable(activity.applicationContext, R.drawable.snackbar_rounded)
            val textView = findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
        }
        snackbar.show()
    }

    private fun openAppSettings(activity: Activity, view: View) {
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI points the settings screen at this app's own details page.
        myAppSettings.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(myAppSettings)
    }

    private fun showNavigateDialog(
        activity: Activity,
        webView: WebView?,
        mFirebaseAnalytics: FirebaseAnalytics?,
        isDarkMode: Boolean,
        lat: String,
        lng: String,
        coordinateType: String?,
        w3wLanguage: String?,
        dialogMessageArray: Array<String>,
        prefs: SharedPreferences
    ) {
        // Create a custom title
        val customDialogTitle = LayoutInflater.from(activity.applicationContext).inflate(R.layout.custom_dialog_title, null)
        val titleTextView = customDialogTitle.findViewById<TextView>(R.id.customDialogTitle)
        titleTextView.text = activity.getString(R.string.navigate_location)
        val titleImageView = customDialogTitle.findViewById<ImageView>(R.id.customDialogImage)
        titleImageView.setImageDrawable(
            ContextCompat.getDrawable(
                activity,
                if (isDarkMode) R.drawable.ic_navigation_white_48dp else R.drawable.ic_navigation_black_48dp
            )
        )
        // Formatting runs on the IO dispatcher because the what3words conversion can fail with
        // IOException or JSONException; the dialog itself is built back on Main.
        CoroutineScope(Dispatchers.IO).launch {
            // Stays empty if the what3words conversion fails
            var dialogMessage = ""
            when (coordinateType) {
                "dms" -> {
                    // Rejoins and re-splits the pair, so for lat "51.5" and lng "-0.12"
                    // coordinates becomes ["51.5", "-0.12"] before parsing to doubles.
                    val coordinates = "$lat,$lng".split(",").toTypedArray()
                    val latitude = coordinates[0].toDouble()
                    val longitude = coordinates[1].toDouble()
                    dialogMessageArray[0] = AppUtils.formatCoordinates(latitude, longitude)
                    dialogMessage = dialogMessageArray[0]
                }
                "w3w" -> {
                    val coordinates = "$lat,$lng".split(",").toTypedArray()
                    val latitude = coordinates[0].toDouble()
                    val longitude = coordinates[1].toDouble()
                    try {
                        dialogMessageArray[0] = AppUtils.convertToWords(latitude, longitude, w3wLanguage, activity)
                        // The "///" prefix is added only to the displayed text; slot 0 keeps the
                        // bare words.
                        dialogMessage = "///" + dialogMessageArray[0]
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                else -> {
                    // Any other value, null included, shows the pair unchanged as "lat,lng".
                    dialogMessage = "$lat,$lng"
                }
            }
            withContext(Dispatchers.Main) {
                // Apply blur effect
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Blurs the page behind the dialog with radius 10 on both axes; RenderEffect
                    // exists only from API 31 (S), hence the version guard.
                    val renderEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                    webView!!.setRenderEffect(renderEffect)
                }
                // Set the alert to display
                val dialog = MaterialAlertDialogBuilder(activity, R.style.alertDialogStyle)
                    .setCustomTitle(customDialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(activity.getString(R.string.navigate)) { di, i ->
                        NavigateDialogTask.onNavigateClicked(activity, webView, lat, lng, prefs, mFirebaseAnalytics, di, i)
                    }
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .create()
                // Clear blur when the dialog is cancelled or dismissed
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Both listeners remove the blur, and they are registered under the same
                    // version guard that applied it.
                    dialog.setOnCancelListener { di -> NavigateDialogTask.clearBlurOnCancel(webView, di) }
                    dialog.setOnDismissListener { di -> NavigateDialogTask.clearBlurOnDismiss(webView, di) }
                }

                // Change background color and rounded corners of dialog
                val background = ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
                val window = dialog.window
                // The window is accessed null-safely; the drawable supplies the rounded corners.
                window?.setBackgroundDrawable(background)
                // Add bounce animation to the dialog
                BounceView.addAnimTo(dialog)
                // Show the dialog
                dialog.show()
            }
        }
    }

    private object NavigateDialogTask {
        fun onNavigateClicked(
            activity: Activity,
            webView: WebView?,
            lat: String,
            lng: String,
            prefs: SharedPreferences,
            mFirebaseAnalytics: FirebaseAnalytics?,
            di: DialogInterface,
            i: Int
        ) {
            // The analytics launch is not awaited, so the GPS and network checks below run
            // immediately. The analytics preference defaults to false, so nothing is logged until
            // it is enabled, and mFirebaseAnalytics must then be non-null.
            CoroutineScope(Dispatchers.IO).launch {
                // Send event to Firebase Analytics
                if (prefs.getBoolean("analytics", false)) {
                    AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "NavigateLocation", "Intel")
                }
            }
            val status: LocationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // With GPS off the user gets both a snackbar and the location dialog, and navigation
            // does not start.
            if (!status.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AppUtils.showSnackbar(webView!!, activity.resources.getString(R.string.no_location), activity.resources.getString(R.string.dismiss))
                AppUtils.showLocationDialog(activity)
            } else {
                // Check for active network connection
                if (AppUtils.isNetworkAvailable(activity.applicationContext)) {
                    // The same "lat,lng" string is passed as both arguments.
                    NavigationLauncher.navigate(activity, "$lat,$lng", "$lat,$lng")
                } else {
                    AppUtils.showSnackbar(webView!!, activity.resources.getString(R.string.no_network), activity.resources.getString(R.string.dismiss))
                }
            }
        }

        fun clearBlurOnCancel(webView: WebView?, di: DialogInterface) {
            webView!!.setRenderEffect(null)
        }

        fun clearBlurOnDismiss(webView: WebView?, di: DialogInterface) {
            webView!!.setRenderEffect(null)
        }
    }
}
