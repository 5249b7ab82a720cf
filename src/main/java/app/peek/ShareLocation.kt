/*
 * Builds and shows a share dialog for a map position taken from cookie values. It composes an
 * Intel link and can add degree-minute-second coordinates, a plus code and a what3words address,
 * storing the composed text under share_text in the default shared preferences. A geocoding
 * service is started for the same coordinates with a result receiver, and after the user shares,
 * the address preference is set back to the value it had before. Background lookups run on an IO
 * coroutine and append to the dialog text on the main thread, so the dialog can appear before they
 * finish. On Android 12 and later the WebView is blurred until the dialog closes.
 */
package app.peek

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.backup.AppUtils
import app.backup.DialogUtils

import app.theme.AnalyticsLogger
import app.theme.LocationShare

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.IOException
import java.util.regex.Pattern

import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.activities.IntelWebClient

import org.json.JSONException

/**
 * Holds no state of its own; each call reads and writes the default shared preferences of the
 * given activity.
 */
object ShareLocation {

    /**
     * Does nothing unless a cookie exists for link. cookielocation must hold latitude, longitude
     * and zoom level at indices 0, 1 and 2, and webView must be non-null on Android 12 and later.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun shareLocation(view: View?, activity: Activity, webView: WebView?, mFirebaseAnalytics: FirebaseAnalytics?, isDarkMode: Boolean, cookielocation: Array<String?>, link: String?, addressResultReceiver: IntelWebClient.AddressResultReceiver?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        var editor = preferences.edit()
        // A one-element array lets the coroutine and the lambdas below replace the text being
        // built.
        val addressToShare = arrayOfNulls<String>(1)
        if (CookieManager.getInstance().getCookie(link) != null) {
            val latitude = cookielocation[0]
            val longitude = cookielocation[1]
            val zoomLevel = cookielocation[2]
            val inflater = LayoutInflater.from(activity)
            val viewLocationNotes = inflater.inflate(R.layout.view_location_notes_nonclickable, null)
            val notes = viewLocationNotes.findViewById<TextView>(R.id.notesViewDialog_nonclickable)
            // This is read before the geocode service starts, so the share handler can write the
            // same value back afterwards.
            val oldAddress = preferences.getString(
                "address", null)
            val addressIntent = Intent(activity, GeocodeAddressIntentService::class.java)
            addressIntent.putExtra("net.dalsaro.intellox.RECEIVER", addressResultReceiver)
            addressIntent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
            addressIntent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", latitude?.toDouble())
            addressIntent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", longitude?.toDouble())
            activity.startService(addressIntent)
            val showDmsCoords = preferences.getBoolean("share_dms_coordinates", true)
            val showWhat3Words = preferences.getBoolean("share_what3words", true)
            val defaultW3WLanguage = preferences.getString("default_w3w_language", "en")
            val defaultW3WWebLink = preferences.getBoolean("share_what3words_link", false)
            val ingressLinkPattern = Pattern.compile("https://intel.ingress.com/intel").matcher("$latitude,$longitude")
            val ingressGLinkPattern = Pattern.compile("https://ingress.com/intel").matcher("$latitude,$longitude")
            val shareLink: String = if (!ingressLinkPattern.find() && !ingressGLinkPattern.find()) {
                run {
                    "https://intel.ingress.com/intel?ll=" + latitude + "," + longitude + "&z=" + zoomLevel
                }
            } else run {
                "$latitude,$longitude"
            }
            notes.text = shareLink
            addressToShare[0] = shareLink
            if (showDmsCoords || showWhat3Words) {
                val dmsCoordinates = arrayOf("$latitude,$longitude")
                // The joined text is split again on the comma to get the two parts as doubles for
                // the formatter and the lookups.
                val latLong = "$latitude,$longitude".split(",".toRegex()).toTypedArray()
                val latDouble = latLong[0].toDouble()
                val lonDouble = latLong[1].toDouble()
                if (showDmsCoords) {
                    dmsCoordinates[0] = AppUtils.formatCoordinates(latDouble, lonDouble)
                    // trimIndent drops the first and last blank lines, so the view gets two line
                    // breaks followed by the DMS text.
                    notes.append("\n\n\n${dmsCoordinates[0]}\n".trimIndent())
                    // After trimIndent this is the link, an empty line, then the DMS text, with no
                    // leading or trailing newline.
                    addressToShare[0] = "\n                        ${addressToShare[0]}\n                        \n                        ${dmsCoordinates[0]}\n                        ".trimIndent()
                } else {
                    notes.append("\n")
                    // After trimIndent this becomes the link followed by a single newline.
                    addressToShare[0] = "\n                        ${addressToShare[0]}\n                        \n                        ".trimIndent()
                }
                // Plus code and what3words are fetched in the background, the text view is updated on the main thread
                CoroutineScope(Dispatchers.IO).launch {
                    // A failed plus code lookup is only logged, so the what3words lookup still
                    // runs.
                    try {
                        val plusCode = AppUtils.fetchPlusCode(latDouble.toString().toDouble(), lonDouble.toString().toDouble())
                        withContext(Dispatchers.Main) {
                            notes.append("\nhttps://plus.codes/$plusCode")
                            addressToShare[0] = "${addressToShare[0]}\nhttps://plus.codes/$plusCode"
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (showWhat3Words) {
                        try {
                            // The language comes from default_w3w_language and is en when that
                            // preference is unset.
                            val what3Words = AppUtils.convertToWords(latDouble, lonDouble, defaultW3WLanguage, activity)
                            withContext(Dispatchers.Main) {
                                // share_what3words_link chooses a w3w.co link over the ///words
                                // form.
                                if (defaultW3WWebLink) {
                                    notes.append("\nhttp://w3w.co/$what3Words")
                                    addressToShare[0] = "${addressToShare[0]}\nhttp://w3w.co/$what3Words"
                                } else {
                                    notes.append("\n///$what3Words")
                                    addressToShare[0] = "${addressToShare[0]}\n///$what3Words"
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    // This runs after both lookups and overwrites the value stored below with the
                    // text that includes whatever was appended.
                    editor.putString("share_text", addressToShare[0])
                    editor.apply()
                }
            }

            // This stores the text known so far. When the coroutine was started, it stores the
            // text again once its lookups end.
            editor.putString("share_text", addressToShare[0])
            editor.apply()
            val finalEditor = editor
            if (!isDarkMode) {
                notes.setTextColor(activity.getColor(R.color.black))
            }
            // Blur the page behind the dialog while it is shown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The blur radius is 10 on both axes, and CLAMP extends the edge pixels at the
                // borders.
                val blurEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                webView!!.setRenderEffect(blurEffect)
            }
            val materialDialog = MaterialDialog.Builder(activity)
                    .theme(if (isDarkMode) Theme.DARK else Theme.LIGHT)
            val sharedDialog = materialDialog
                    .iconRes(if (isDarkMode) R.drawable.ic_share_white_48dp else R.drawable.ic_share_black_48dp)
                    .limitIconToDefaultSize()
                    .title(R.string.share_location)
                    .customView(viewLocationNotes, false)
                    .positiveText(R.string.share)
                    .negativeText(R.string.cancel)
                    .onPositive { dialog: MaterialDialog, action: DialogAction ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // Logging happens only when the analytics preference is true, and
                            // mFirebaseAnalytics must then be non-null.
                            if (preferences.getBoolean("analytics", false)) {
                                AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "Share", "Intel")
                            }
                        }
                        // The address is read at the moment of sharing, or empty when unset.
                        // Afterwards the value read at the start is put back, and putting a null
                        // oldAddress removes the key.
                        val originalAddress = preferences.getString("address", "")
                        LocationShare.shareLocation(activity, originalAddress!!, "$latitude,$longitude", zoomLevel)
                        finalEditor.putString("address", oldAddress)
                        finalEditor.apply()
                    }
                    .onNegative { dialog: MaterialDialog, action: DialogAction -> }
                    .show()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both cancel and dismiss clear the effect, so closing the dialog either way
                // unblurs the page. These listeners are set only on the versions where the blur
                // was applied.
                sharedDialog.setOnCancelListener { dialogInterface: DialogInterface? -> webView!!.setRenderEffect(null) }
                sharedDialog.setOnDismissListener { dialogInterface: DialogInterface? -> webView!!.setRenderEffect(null) }
            }
            // Sizing, the rounded background and the bounce animation are applied after show(), to
            // the dialog already on screen.
            DialogUtils.setDialogWidth(activity, sharedDialog)
            val shape = ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
            sharedDialog.window?.setBackgroundDrawable(shape)
            BounceView.addAnimTo(sharedDialog)
        }
    }
}
