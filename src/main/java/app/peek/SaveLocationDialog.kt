/*
 * Shows a dialog for saving the map location held in cookielocation, then writes it either into an
 * existing saved record or as a new history record. showSaveLocationDialog stores lat, lng and
 * zoom in default SharedPreferences, starts background elevation, coordinate-formatting and
 * geocoding work, and builds the dialog. Its positive button calls saveLocation, which hands
 * everything on unchanged to applySaveChanges. The two methods share state through preferences:
 * keys such as "elevation" and "what3words" written by the background coroutines, and "address"
 * and "country_code", are read back at save time, so their values depend on how far that work has
 * got. The BooleanArray and Ref.ObjectRef arguments are one-slot holders that applySaveChanges
 * overwrites in place.
 */
package app.peek

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.github.hariprasanths.bounceview.BounceView
import com.google.firebase.analytics.FirebaseAnalytics
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.Theme
import app.kml.LocationDatabase
import app.backup.AppUtils
import app.backup.fetchElevation
import app.backup.DialogUtils
import app.theme.AnalyticsLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.regex.Pattern
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.activities.IntelWebClient
import org.json.JSONException

/**
 * Holds no fields of its own; all state lives in the arguments and in default SharedPreferences.
 */
object SaveLocationDialog {

    /**
     * Forwards every argument, in the same order, to applySaveChanges. The names differ but the
     * values do not: getFloatingIntelActionMode is the preferences object, updates_in_effect is
     * the auto-address holder, new_screenshot is the screenshot holder, and dark_mode is whatever
     * flag the caller puts in that slot.
     */
    @JvmStatic
    fun saveLocation(
        getFloatingIntelActionMode: SharedPreferences,
        updateAddressCheckBox: CheckBox,
        updates_in_effect: BooleanArray,
        updateScreenshotCheckBox: CheckBox,
        new_screenshot: BooleanArray,
        saveAsNewCheckBox: CheckBox,
        type: Ref.ObjectRef<String?>,
        listName: String?,
        menuMultipleActions: FloatingActionsMenu,
        floatingIntelViewButton: FloatingActionButton,
        floatingActionButton: FloatingActionButton,
        activity: Activity,
        webView: WebView?,
        recordID: Int,
        ingressDatabase: LocationDatabase?,
        coordinates: String,
        urlRaw: String?,
        zoom: String?,
        dark_mode: Boolean,
        analytics_enabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        materialDialog: MaterialDialog,
        it: DialogAction
    ) {
        applySaveChanges(
            getFloatingIntelActionMode,
            updateAddressCheckBox,
            updates_in_effect,
            updateScreenshotCheckBox,
            new_screenshot,
            saveAsNewCheckBox,
            type,
            listName,
            menuMultipleActions,
            floatingIntelViewButton,
            floatingActionButton,
            activity,
            webView,
            recordID,
            ingressDatabase,
            coordinates,
            urlRaw,
            zoom,
            dark_mode,
            analytics_enabled,
            firebaseAnalytics,
            materialDialog,
            it
        )
    }

    @JvmStatic
    fun showSaveLocationDialog(
        ignoredView: View,
        activity: Activity,
        webView: WebView?,
        menuMultipleActions: FloatingActionsMenu,
        floatingIntelViewButton: FloatingActionButton,
        floatingActionButton: FloatingActionButton,
        firebaseAnalytics: FirebaseAnalytics?,
        cookielocation: Array<String>,
        dark_mode: Boolean,
        cookiePref: String?,
        mResultReceiver: IntelWebClient.AddressResultReceiver?
    ) {
        // These are the same default preferences that applySaveChanges later reads through
        // saveLocation.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = preferences.edit()
        val analytics_enabled = preferences.getBoolean("analytics", false)
        val ingressDatabase = LocationDatabase.getInstance(activity)
        // The presence of a cookie for cookiePref only gates the dialog. The location values
        // themselves come from cookielocation, not from this cookie string. Without a cookie, the
        // else branch shows a snackbar instead.
        if (CookieManager.getInstance().getCookie(cookiePref) != null) {
            val lat = cookielocation[0]
            val lng = cookielocation[1]
            val cookieZoom = cookielocation[2]
            // Coordinates are kept as a single "lat,lng" string, e.g. "51.5,-0.12". Both the
            // dialog and applySaveChanges split or pass on that form.
            editor.putString("coords", "$lat,$lng")
            editor.putString("zoom", cookieZoom)
            editor.apply()
            val coords = "$lat,$lng"
            var elevation: String? = null
            // Elevation is fetched off the main thread and stored in "elevation" and
            // "elevation_text", e.g. "35" and "35m". On IOException or JSONException, only a stack
            // trace is printed, and the preferences keep whatever elevation was stored before.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    elevation = lat.toDouble().let { lng.toDouble().let { it1 -> fetchElevation(activity, it, it1) } }
                    editor.putString("elevation", elevation)
                    editor.putString("elevation_text", "${elevation}m")
                    editor.apply()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // coordView chooses the dialog text. "dms" is the default, "w3w" converts to words in
            // the background, and any other value shows the raw lat,lng.
            val coordView = preferences.getString("default_coordinates_view", "dms")
            val w3wLang = preferences.getString("default_w3w_language", "en")
            var w3wWords = ""
            val popupView: View = LayoutInflater.from(activity.applicationContext).inflate(R.layout.save_location_dialog, null)
            val saveDialogView = popupView.findViewById<TextView>(R.id.saveViewDialog)
            val saveAsNewCheckBox: CheckBox = popupView.findViewById(R.id.saveAsNewCheckBox)
            val updateAddressCheckBox: CheckBox = popupView.findViewById(R.id.updateAddressCheckBox)
            val updateScreenshotCheckBox: CheckBox = popupView.findViewById(R.id.updateScreenshotCheckBox)
            updateScreenshotCheckBox.text = activity.applicationContext.getString(R.string.update_screenshot) + "\n- " + activity.applicationContext.getString(R.string.only_in_x_pro)

            updateScreenshotCheckBox.isEnabled = false


            // Runs on Main because every branch writes to saveDialogView, either directly or
            // through withContext.
            CoroutineScope(Dispatchers.Main).launch {
                when (coordView) {
                    "dms" -> {
                        // Splitting "lat,lng" on the comma and parsing each part gives the two
                        // doubles. Here the formatting happens synchronously.
                        val (latitude, longitude) = coords.split(",").map { it.toDouble() }
                        w3wWords = AppUtils.formatCoordinates(latitude, longitude)
                        // trimIndent drops the leading and trailing blank lines and the
                        // indentation, so a one-line result ends up as just the formatted text.
                        w3wWords = "\n                    $w3wWords\n                    ".trimIndent()
                        saveDialogView.text = w3wWords
                    }

                    "w3w" -> {
                        val (latitude, longitude) = coords.split(",").map { it.toDouble() }

                        // The conversion runs on IO. Its result is stored under "what3words",
                        // which applySaveChanges writes into the record. The text view is then
                        // updated back on Main.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                w3wWords = AppUtils.convertToWords(latitude, longitude, w3wLang, activity)
                                editor.putString("what3words", w3wWords)
                                editor.apply()
                                // After trimIndent this is just the words, shown with a "///"
                                // prefix. On failure the text view keeps its layout default, and
                                // "what3words" keeps its previous value.
                                w3wWords = "\n                            $w3wWords\n\n                            ".trimIndent()
                                withContext(Dispatchers.Main) {
                                    saveDialogView.text = "///$w3wWords"
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    else -> saveDialogView.text = "$lat,$lng\n"
                }
            }
            val zoom = preferences.getString("zoom", "17")
            // The stored id is a Long and is truncated to Int for the database calls.
            val recordID = preferences.getLong("id", 0).toInt()
            var listName = preferences.getString("image", null)
            // Wrapped in an ObjectRef so that applySaveChanges can set it to "none". A null or
            // "none" value selects the new-record path; any other value, e.g. "url" or "coords",
            // updates record recordID in listName.
            var type = Ref.ObjectRef<String?>()
            type.element = preferences.getString("type", null)
            var urlRaw = preferences.getString("use_url", null)
            // Single-element arrays serve as mutable holders that applySaveChanges overwrites from
            // the checkboxes.
            var updateAddress = booleanArrayOf(preferences.getBoolean("update_address", false))
            var screenshot = booleanArrayOf(preferences.getBoolean("add_screenshot", false))
            // This "saved_launch" flag is what gets passed in saveLocation's dark_mode position.
            // In applySaveChanges, it therefore decides whether the distance is computed.
            var isRecordPresent = preferences.getBoolean("saved_launch", false)
            // Starts reverse geocoding for the same coordinates. Results go to mResultReceiver,
            // and nothing here waits for them before the dialog is shown.
            val intent = Intent(activity, GeocodeAddressIntentService::class.java)
            intent.putExtra("net.dalsaro.intellox.RECEIVER", mResultReceiver)
            intent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
            intent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", lat.toDouble())
            intent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", lng.toDouble())
            activity.startService(intent)
            // Restores the last choices. toggle flips the boxes from their inflated state, so a
            // saved true becomes checked.
            if (updateAddress[0]) {
                updateAddressCheckBox.toggle()
            }
            if (screenshot[0]) {
                updateScreenshotCheckBox.toggle()
            }
            // In the light theme, text and check tint are forced to black.
            if (!dark_mode) {
                saveAsNewCheckBox.setTextColor(activity.getColor(R.color.black))
                saveAsNewCheckBox.buttonTintList = ColorStateList.valueOf(activity.getColor(R.color.black))
                updateAddressCheckBox.setTextColor(activity.getColor(R.color.black))
                updateAddressCheckBox.buttonTintList = ColorStateList.valueOf(activity.getColor(R.color.black))
                updateScreenshotCheckBox.setTextColor(activity.getColor(R.color.black))
                updateScreenshotCheckBox.buttonTintList = ColorStateList.valueOf(activity.getColor(R.color.black))
            }
            // Blur the web view behind the dialog where render effects are available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The blur radius is 10 in both directions, and the edges are clamped. webView
                // must be non-null on these API levels.
                val blurEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                webView!!.setRenderEffect(blurEffect)
            }
            // Save runs saveLocation with the dialog's own holders and the values read above.
            // Cancel runs no code of its own.
            val dialog = MaterialDialog.Builder(activity)
                .theme(if (dark_mode) Theme.DARK else Theme.LIGHT)
                .iconRes(if (dark_mode) R.drawable.ic_save_white_48dp else R.drawable.ic_save_black_48dp)
                .limitIconToDefaultSize()
                .title(R.string.save_new_location)
                .customView(popupView, false)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .onPositive { materialDialog, which ->
                    saveLocation(
                        preferences,
                        updateAddressCheckBox,
                        updateAddress,
                        updateScreenshotCheckBox,
                        screenshot,
                        saveAsNewCheckBox,
                        type,
                        listName,
                        menuMultipleActions,
                        floatingIntelViewButton,
                        floatingActionButton,
                        activity,
                        webView,
                        recordID,
                        ingressDatabase,
                        coords,
                        urlRaw,
                        zoom,
                        isRecordPresent,
                        analytics_enabled,
                        firebaseAnalytics,
                        materialDialog,
                        which
                    )
                }
                .onNegative { _, _ ->

                }
                .show()

            // The listeners are set after show(). They clear the blur whether the dialog is
            // cancelled or dismissed, so the web view does not stay blurred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dialog.setOnCancelListener {
                    webView!!.setRenderEffect(null)
                }
                dialog.setOnDismissListener {
                    webView!!.setRenderEffect(null)
                }
            }
            // Width, rounded background and bounce animation are applied to the already shown
            // dialog.
            DialogUtils.setDialogWidth(activity, dialog)
            val drawable =
                ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
            dialog.getWindow()?.setBackgroundDrawable(drawable)

            BounceView.addAnimTo(dialog)
        } else {
            // Without a cookie, no dialog is built, and only a snackbar appears. webView must be
            // non-null here too.
            val resources = activity.resources
            val dismissMessage = resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(webView!!, resources.getString(R.string.no_cookie_location), dismissMessage)
        }
    }

    /**
     * Writes the checkbox choices to preferences. Then it either updates the record recordID in
     * the list named by listName, or inserts a new history record, and finally shows a
     * confirmation snackbar.
     */
    private fun applySaveChanges(
        preferences: SharedPreferences,
        updateAddressCheckBox: CheckBox,
        updateAddress: BooleanArray,
        updateScreenshotCheckBox: CheckBox,
        screenshot: BooleanArray,
        saveAsNewCheckBox: CheckBox,
        type: Ref.ObjectRef<String?>,
        listName: String?,
        menuMultipleActions: FloatingActionsMenu,
        floatingIntelViewButton: FloatingActionButton,
        floatingActionButton: FloatingActionButton,
        activity: Activity,
        webView: WebView?,
        recordID: Int,
        ingressDatabase: LocationDatabase?,
        coords: String,
        urlRaw: String?,
        zoom: String?,
        dark_mode: Boolean,
        analytics_enabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        materialDialog: MaterialDialog,
        it: DialogAction
    ) {
        // A fresh editor is used. Several apply() calls follow on it, each committing whatever was
        // put since the last one.
        val editor = preferences.edit()
        // Each checkbox is mirrored both into its preference, for the next dialog, and into the
        // caller's holder, which the branches below read.
        if (updateAddressCheckBox.isChecked) {
            editor.putBoolean("update_address", true)
            updateAddress[0] = true
        } else {
            editor.putBoolean("update_address", false)
            updateAddress[0] = false
        }
        if (updateScreenshotCheckBox.isChecked) {
            editor.putBoolean("add_screenshot", true)
            screenshot[0] = true
        } else {
            editor.putBoolean("add_screenshot", false)
            screenshot[0] = false
        }
        // "none" makes the location be stored as a new record
        if (saveAsNewCheckBox.isChecked) {
            type.element = "none"
        }
        // This apply stores the checkbox choices before either save path runs.
        editor.apply()
        // Update path. The list-specific flag is set only for "fav" or "his"; any other listName
        // sets neither.
        if (type.element != null && type.element != "none") {
            if (listName != null && listName == "fav") {
                editor.putBoolean("changes_in_effect_fav", true)
            } else if (listName != null && listName == "his") {
                editor.putBoolean("changes_in_effect_hist", true)
            }
            editor.apply()
            // The floating buttons are hidden before the capture is scheduled for recordID in
            // listName. "new_screenshot" is then flagged in preferences.
            if (screenshot[0]) {
                menuMultipleActions.visibility = View.GONE
                floatingIntelViewButton.visibility = View.GONE
                floatingActionButton.visibility = View.GONE
                ScreenshotHelper.captureWebViewAfterDelay(activity, webView, recordID, listName)

                editor.putBoolean("new_screenshot", true)
                editor.apply()
            }
            // Only the actions menu is made visible again, straight after scheduling. The other
            // two buttons stay GONE as far as this method goes.
            menuMultipleActions.visibility = View.VISIBLE
            if (updateAddress[0]) {
                val addressString = preferences.getString("address", null)
                // On the update path listName and ingressDatabase must be non-null. When
                // auto-address is on, the stored address also replaces the record's name.
                ingressDatabase!!.setLocationName(listName!!, recordID, addressString)
                ingressDatabase.setAddress(listName, recordID, addressString)
                if (listName == "fav") {
                    editor.putBoolean("text_changes_in_effect_fav", true)
                } else if (listName == "his") {
                    editor.putBoolean("text_changes_in_effect_hist", true)
                }
                editor.apply()
            } else {
                // Without auto-address, only the address field is refreshed, and the record's name
                // is kept.
                val addressString = preferences.getString("address", null)
                ingressDatabase!!.setAddress(listName!!, recordID, addressString)
            }
            // Non-url records store the coords string as their location URL. For url records,
            // every parameter starting with z is removed and the current zoom is appended, e.g.
            // "…/intel?ll=1,2&z=15" with zoom "17" becomes "…/intel?ll=1,2&z=17". A null urlRaw
            // leaves the URL unchanged.
            if (type.element != "url") {
                ingressDatabase!!.setLocationUrl(listName!!, recordID, coords)
            } else {
                if (urlRaw != null) {
                    val newURL =
                        urlRaw.replace("[&?]z.*?(?=&|\\?|\$)".toRegex(), "")
                    ingressDatabase!!.setLocationUrl(
                        listName!!,
                        recordID,
                        if (zoom != null) "$newURL&z=$zoom" else newURL
                    )
                }
            }

            // Country code and elevation are written only when present in preferences. what3words
            // is always written, even if null.
            ingressDatabase!!.setZoom(listName!!, recordID, zoom)
            val countryCode = preferences.getString("country_code", null)
            if (countryCode != null) {
                ingressDatabase.setCountryCode(recordID, countryCode, listName)
            }
            val elevation = preferences.getString("elevation", null)
            if (elevation != null) {
                ingressDatabase.setElevation(listName, recordID, elevation)
            }
            ingressDatabase.setWhat3words(
                listName,
                recordID,
                preferences.getString("what3words", null)
            )

            // Logged on IO, and only when analytics is enabled; firebaseAnalytics must then be
            // non-null. The action value is the record type.
            CoroutineScope(Dispatchers.IO).launch {
                if (analytics_enabled) {
                    AnalyticsLogger.logContentSelect(
                        firebaseAnalytics!!,
                        "Action",
                        "Intel_SaveLocation",
                        type.element
                    )
                    AnalyticsLogger.logContentSelect(
                        firebaseAnalytics,
                        "Settings",
                        "Intel_autoScreenshot",
                        screenshot[0].toString()
                    )
                    AnalyticsLogger.logContentSelect(
                        firebaseAnalytics,
                        "Settings",
                        "Intel_autoAddress",
                        updateAddress[0].toString()
                    )
                }
            }


        } else {
            // New-record path. Every new record is inserted into the "his" list.
            editor.putBoolean("updates_in_effect_hist", true)
            editor.apply()
            val addressString = preferences.getString("address", null)
            val name = preferences.getString("name", null)
            // A URL is saved only if it contains one of the two prefixes anywhere (find, not a
            // full match). If it matches neither, nothing is inserted, but "image" is still set
            // and the snackbar still shows.
            if (urlRaw != null) {
                val placemarkRegex = Pattern.compile("https://intel.ingress.com/intel")
                val placemarkMatcher = placemarkRegex.matcher(urlRaw)
                val ringressRegex = Pattern.compile("https://ingress.com/intel")
                val ringressMatcher = ringressRegex.matcher(urlRaw)
                if (placemarkMatcher.find() || ringressMatcher.find()) {
                    val newURL =
                        urlRaw.replace("[&?]z.*?(?=&|\\?|\$)".toRegex(), "")
                    // The URL is stored with zoom rewritten as in the update path. The returned
                    // row id is stored as "id", and "type" is set to "url", so the next dialog
                    // updates this record unless "save as new" is checked. "use_url" keeps the
                    // unstripped URL.
                    val rowID = ingressDatabase!!.insertLocation(
                        addressString,
                        if (zoom != null) "$newURL&z=$zoom" else newURL,
                        zoom
                    )
                    editor.putLong("id", rowID)
                    editor.putString("coords", null)
                    editor.putString("use_url", urlRaw)
                    editor.putString("type", "url")
                    val countryCode = preferences.getString("country_code", null)
                    if (countryCode != null) {
                        ingressDatabase!!.setCountryCode(
                            rowID.toInt(),
                            countryCode,
                            "his"
                        )
                    }
                    val elevation = preferences.getString("elevation", null)
                    if (elevation != null) {
                        ingressDatabase!!.setElevation("his", rowID.toInt(), elevation)
                    }
                    // The name comes from the "name" preference only when auto-address is off and
                    // a name exists. Otherwise the address, which may be null, becomes the name.
                    if (!updateAddress[0] && name != null) {
                        ingressDatabase!!.setLocationName("his", rowID.toInt(), name)
                    } else {
                        ingressDatabase!!.setLocationName("his", rowID.toInt(), addressString)
                    }

                    // The same screenshot sequence as the update path runs, targeting the new row
                    // in "his".
                    if (screenshot[0]) {
                        menuMultipleActions.visibility = View.GONE
                        floatingIntelViewButton.visibility = View.GONE
                        floatingActionButton.visibility = View.GONE
                        ScreenshotHelper.captureWebViewAfterDelay(activity, webView, rowID.toInt(), "his")
                        editor.putBoolean("new_screenshot", true)
                        editor.apply()
                    }
                    val what3Words = preferences.getString("what3words", null)
                    ingressDatabase.setWhat3words("his", rowID.toInt(), what3Words)
                    menuMultipleActions.visibility = View.VISIBLE
                }
            } else {
                // Coordinate records store the "lat,lng" string as their location. "type" becomes
                // "coords", and "use_url" is cleared so the next save is not treated as a URL.
                val rowID = ingressDatabase!!.insertLocation(addressString, coords, zoom)
                editor.putLong("id", rowID)
                editor.putString("type", "coords")
                editor.putString("use_url", null)
                val countryCode = preferences.getString("country_code", null)
                if (countryCode != null) {
                    ingressDatabase!!.setCountryCode(rowID.toInt(), countryCode, "his")
                }
                val elevation = preferences.getString("elevation", null)
                if (elevation != null) {
                    ingressDatabase!!.setElevation("his", rowID.toInt(), elevation)
                }
                if (!updateAddress[0] && name != null) {
                    ingressDatabase!!.setLocationName("his", rowID.toInt(), name)
                } else {
                    ingressDatabase!!.setLocationName("his", rowID.toInt(), addressString)
                }


                if (screenshot[0]) {
                    menuMultipleActions.visibility = View.GONE
                    floatingIntelViewButton.visibility = View.GONE
                    floatingActionButton.visibility = View.GONE
                    ScreenshotHelper.captureWebViewAfterDelay(activity, webView, rowID.toInt(), "his")
                    editor.putBoolean("new_screenshot", true)
                    editor.apply()
                }
                val what3Words = preferences.getString("what3words", null)
                ingressDatabase.setWhat3words("his", rowID.toInt(), what3Words)
                menuMultipleActions.visibility = View.VISIBLE
            }
            // The next dialog reads "image" as listName, so the following save targets the history
            // list.
            editor.putString("image", "his")
            editor.apply()

            // Logged with the action value "new". Unlike the update path, the auto-address setting
            // is not logged here.
            CoroutineScope(Dispatchers.IO).launch {
                if (analytics_enabled) {
                    AnalyticsLogger.logContentSelect(
                        firebaseAnalytics!!,
                        "Action",
                        "Intel_SaveLocation",
                        "new"
                    )
                    AnalyticsLogger.logContentSelect(
                        firebaseAnalytics,
                        "Settings",
                        "Intel_autoScreenshot",
                        screenshot[0].toString()
                    )
                }
            }


        }
        // dark_mode here is the flag in that argument slot, which the dialog fills from
        // "saved_launch". distanceBetween compares the stored "current_location" with coords, and
        // the result is stored as text. Without a current location, "distance" is cleared.
        if (!dark_mode) {
            val latLngOld = preferences.getString("current_location", null)
            if (latLngOld != null) {
                val distance = AppUtils.distanceBetween(latLngOld, coords)
                editor.putString("distance", distance.toString())
            } else {
                editor.putString("distance", null)
            }
            editor.apply()
        }
        val resources = activity.resources
        val dismissMessage = resources.getString(R.string.dismiss)
        // The confirmation is shown on both paths. webView must be non-null here.
        AppUtils.showSnackbar(webView!!, resources.getString(R.string.updated_location_saved), dismissMessage)
    }
}
