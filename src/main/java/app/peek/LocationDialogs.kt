/*
 * Helpers for a saved location row: copying a history entry into favourites with its image, asking
 * before sharing a location (or sharing at once after the user opted out of the prompt), sharing
 * free-text notes, and choosing a stored map zoom level. The share and zoom dialogs blur
 * location_details_layout on API 31 and later while they are open, and clear the blur on cancel or
 * dismiss. Calls share state through default SharedPreferences. "share_confirmation_dialog"
 * decides whether the share prompt appears, "analytics" gates every analytics log, and the
 * "fav_added" and "changes_in_effect_*" flags are written for readers elsewhere. The list argument
 * is read by position: index 1, index 2 (the zoom), and then index 5 for "fav" or index 4 for any
 * other type.
 */
package app.peek

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import app.backup.AppUtils
import app.backup.DialogUtils
import app.kml.LocationDatabase
import app.theme.AnalyticsLogger

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.dalsaro.intellox.R

import java.io.File
import java.util.ArrayList

object LocationDialogs {
    /**
     * Creates a favourites row from history row rowId and carries over its image under the new row
     * id. For example, rowId 7 with a returned newRow of 12 copies his7.png to fav12.png and
     * points the favourite's image at that path. If his7.png is absent, no copy is made and the
     * image entry is not touched. The preference flag and local broadcast are sent either way.
     */
    fun addToFavorites(activity: Activity, rowId: Int) {
        // Add the location to favourites in the database
        val db: LocationDatabase = LocationDatabase.getInstance(activity)!!
        val newRow = db.addLocationToFavourites(rowId)
        // Copy the image file
        val cw = ContextWrapper(activity)

        // Directory app_imageDir in the app's private storage
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        // The source name must match the "his" + rowId pattern used for history images, or the
        // existence check fails and the copy is skipped.
        val file = File(directory.absolutePath + "/his" + rowId + ".png")
        if (file.exists()) {
            AppUtils.copyFile(
                directory.absolutePath,
                "/his" + rowId + ".png",
                directory.absolutePath,
                "/fav" + newRow + ".png"
            )
            // Change the image name in the database
            db.setImage("fav", newRow.toInt(), directory.absolutePath + "/fav" + newRow + ".png")
        }
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = settings.edit()
        // This only ever sets the flag to true; nothing here resets it.
        editor.putBoolean("fav_added", true)
        editor.apply()
        // LocalBroadcastManager delivers this action only to receivers registered within the same
        // app process.
        val intent = Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }
    /**
     * Takes one of two paths, depending on whether the user earlier ticked "don't show again".
     * With the prompt, sharing waits for the positive button. Without it, sharing starts
     * immediately. On either path list, info and extra are dereferenced with !!, so null values
     * throw. list needs at least 6 entries for "fav" and 5 otherwise.
     */
    @SuppressLint("InflateParams")
    fun showShareLocationDialog(
        activity: Activity,
        type: String,
        list: ArrayList<String>?,
        info: String?,
        extra: String?,
        darkTheme: Boolean,
        analytics: FirebaseAnalytics?
    ) {
        val inflater = LayoutInflater.from(activity)
        val shareLocationDialog = inflater.inflate(R.layout.share_location_dialog, null)
        val shareLocationView = shareLocationDialog.findViewById<TextView>(R.id.shareLocationViewDialog)
        val shareLocationCheckBox = shareLocationDialog.findViewById<CheckBox>(R.id.shareLocationCheckBox)
        // Set the checkbox color as per theme
        val typedValue = TypedValue()
        // The theme's colorPrimary is resolved to a raw colour in typedValue.data and used as the
        // checkbox tint.
        activity.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        CompoundButtonCompat.setButtonTintList(
            shareLocationCheckBox,
            ColorStateList.valueOf(typedValue.data)
        )
        shareLocationCheckBox.setText(R.string.dont_show_again)
        val pm = PreferenceManager.getDefaultSharedPreferences(activity)
        val analyticsEnabled = pm.getBoolean("analytics", false)
        // The preference defaults to false, so the confirmation dialog shows until the user opts
        // out.
        if (!pm.getBoolean("share_confirmation_dialog", false)) {
            if (type == "fav") {
                // The preview TextView from the inflated layout is passed in here, before the
                // dialog is built around that layout.
                LocationShareHelper.shareLocation(
                    activity.applicationContext,
                    shareLocationView,
                    list!![1],
                    list[2],
                    list[5],
                    info!!,
                    extra!!,
                    type
                )
            } else {
                LocationShareHelper.shareLocation(
                    activity.applicationContext,
                    shareLocationView,
                    list!![1],
                    list[2],
                    list[4],
                    info!!,
                    extra!!,
                    type
                )
            }
            // RenderEffect exists only from API 31. The blur radius is 10 on both axes, and CLAMP
            // repeats edge pixels at the borders.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                val blurEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                val locationDetailsLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
                locationDetailsLayout.setRenderEffect(blurEffect)
            }
            val dialog = MaterialDialog.Builder(activity)
                .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
                .iconRes(
                    if (darkTheme)
                        R.drawable.ic_share_white_48dp
                    else
                        R.drawable.ic_share_black_48dp
                )
                .limitIconToDefaultSize()
                .title(R.string.share_location)
                .customView(shareLocationDialog, false)
                .positiveText(R.string.share)
                .negativeText(R.string.cancel)
                .onPositive { dialog, which ->
                    saveShareChoiceAndShare(
                        shareLocationCheckBox,
                        pm,
                        type,
                        activity,
                        list,
                        info,
                        extra,
                        analyticsEnabled,
                        analytics,
                        dialog,
                        which
                    )
                }
                .onNegative { _, _ -> }
                .show()
            // Both listeners are needed so that the blur is removed however the dialog closes.
            // They are attached after show(), which returns the dialog instance.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                val locationDetailsLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
                dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                    locationDetailsLayout.setRenderEffect(null)
                })
                dialog.setOnDismissListener(DialogInterface.OnDismissListener {
                    locationDetailsLayout.setRenderEffect(null)
                })
            }
            // Width, rounded background and bounce animation are applied after show(), when the
            // dialog window exists.
            DialogUtils.setDialogWidth(activity, dialog)
            val myBackground: Drawable? =
                ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
            val window: Window? = dialog.window
            window?.setBackgroundDrawable(myBackground)
            BounceView.addAnimTo(dialog)
        } else {
            // This is the opted-out path: it logs and shares with no dialog, using the same list
            // indexes as the dialog path.
            CoroutineScope(Dispatchers.Default).launch {
                // When the "analytics" preference is on (its default is false), analytics must be
                // non-null. The log runs on a background dispatcher, off the main thread.
                if (analyticsEnabled) {
                    AnalyticsLogger.logContentSelect(analytics!!, "Action", "Share", "LocationDetails")
                }
            }
            if (type == "fav") {
                LocationShareHelper.startShare(
                    activity,
                    list!![1],
                    list[2],
                    list[5],
                    info!!,
                    extra!!,
                    type
                )
            } else {
                LocationShareHelper.startShare(
                    activity,
                    list!![1],
                    list[2],
                    list[4],
                    info!!,
                    extra!!,
                    type
                )
            }
        }
    }

    /**
     * Called from the share dialog's positive button. It starts the analytics log in the
     * background, stores the opt-out if the box is ticked, and then starts the share. For "fav"
     * the third field comes from list[5]; otherwise it comes from list[4].
     */
    fun saveShareChoiceAndShare(
        shareLocationCheckBox: CheckBox,
        pm: SharedPreferences,
        type: String,
        activity: Activity,
        list: ArrayList<String>,
        info: String,
        extra: String,
        analyticsEnabled: Boolean,
        analytics: FirebaseAnalytics?,
        dialog: MaterialDialog,
        which: DialogAction
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            if (analyticsEnabled) {
                // The !! on analytics throws inside the coroutine if "analytics" is on but no
                // instance was supplied.
                AnalyticsLogger.logContentSelect(analytics!!, "Action", "Share", "LocationDetails")
            }
        }
        // An unticked box leaves the preference as it was, so the prompt appears again next time.
        if (shareLocationCheckBox.isChecked) {
            val editor = pm.edit()
            editor.putBoolean("share_confirmation_dialog", true)
            editor.apply()
        }
        if (type == "fav") {
            LocationShareHelper.startShare(
                activity,
                list[1],
                list[2],
                list[5],
                info,
                extra,
                type
            )
        } else {
            LocationShareHelper.startShare(
                activity,
                list[1],
                list[2],
                list[4],
                info,
                extra,
                type
            )
        }
    }

    /**
     * Opens a system chooser that sends the notes as plain text, with a subject built from the app
     * name and the share label.
     */
    fun shareNotes(
        activity: Activity,
        notes: String?
    ) {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(
            Intent.EXTRA_SUBJECT,
            activity.applicationContext.resources.getString(R.string.app_name) +
                    " - " +
                    activity.applicationContext.getString(R.string.share)
        )
        // trimIndent drops the blank first and last lines and removes the common indent, so
        // single-line notes "Park" become exactly "Park". A null value is inserted by the string
        // template as "null".
        share.putExtra(
            Intent.EXTRA_TEXT,
            "    \n     $notes\n     ".trimIndent()
        )
        share.type = "text/plain"
        activity.startActivity(
            Intent.createChooser(
                share,
                activity.applicationContext.resources.getText(R.string.share_notes_to)
            )
        )
    }

    /**
     * Shows a single-choice list of zoom levels 15 to 20, with the stored zoom for this row
     * preselected. A pick is passed to applyZoomLevel, which saves any change.
     */
    fun showZoomLevelDialog(
        activity: Activity,
        type: String,
        list: ArrayList<String>?,
        rowId: Int,
        activeZoom: String,
        darkTheme: Boolean,
        analytics: FirebaseAnalytics?
    ) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val analyticsEnabled = preferences.getBoolean("analytics", false)
        val db: LocationDatabase = LocationDatabase.getInstance(activity)!!
        val currentZoom: String? = db.getZoom(type, rowId)
        val zoomLevels = intArrayOf(15, 16, 17, 18, 19, 20)
        val zoomLevelStrings = intArrayOf(
                R.string.zoom_level_15,
                R.string.zoom_level_16,
                R.string.zoom_level_17,
                R.string.zoom_level_18,
                R.string.zoom_level_19,
                R.string.zoom_level_20
        )
        // Any stored value outside "15" to "20", including null, preselects index 2, which is zoom
        // 17.
        val selectedRadioButton: Int = when (currentZoom) {
            "15" -> 0
            "16" -> 1
            "17" -> 2
            "18" -> 3
            "19" -> 4
            "20" -> 5
            else -> 2
        }
        // Labels are built in the same order as zoomLevels, so the chosen index `which` maps
        // straight back to a numeric level.
        val zoomLevelsStrings: MutableList<String> = mutableListOf()
        for (i in zoomLevels.indices) {
            zoomLevelsStrings += activity.resources.getString(zoomLevelStrings[i])
        }
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            val blurEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
            val locationDetailsLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
            locationDetailsLayout.setRenderEffect(blurEffect)
        }
        val dialog = MaterialDialog.Builder(activity)
            .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
            .iconRes(
                if (darkTheme)
                    R.drawable.ic_zoom_in_white_48dp
                else
                    R.drawable.ic_zoom_in_black_48dp
            )
            .limitIconToDefaultSize()
            .title(activity.resources.getString(R.string.zoom_level))
            .negativeText(R.string.cancel)
            .items(*zoomLevelsStrings.toTypedArray())
            .itemsCallbackSingleChoice(selectedRadioButton) { dialog, itemView, which, text ->
                applyZoomLevel(
                    zoomLevels,
                    currentZoom,
                    activity,
                    list,
                    db,
                    type,
                    rowId,
                    preferences,
                    activeZoom,
                    analyticsEnabled,
                    analytics,
                    dialog,
                    itemView,
                    which,
                    text
                )
            }
            .show()
        // As in the share dialog, both close paths clear the blur set before show().
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            val locationDetailsLayout: LinearLayout =
                activity.findViewById(R.id.location_details_layout)
            dialog.setOnCancelListener(DialogInterface.OnCancelListener {
                locationDetailsLayout.setRenderEffect(null)
            })
            dialog.setOnDismissListener(DialogInterface.OnDismissListener {
                locationDetailsLayout.setRenderEffect(null)
            })
        }
        DialogUtils.setDialogWidth(activity, dialog)
        val myBackground: Drawable? =
            ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
        val window: Window? = dialog.window
        window?.setBackgroundDrawable(myBackground)
        BounceView.addAnimTo(dialog)
    }

    /**
     * Acts only when the chosen level differs from the stored one. It then updates the zoom_level
     * TextView, list[2] (which later shares read), the database and the change flags. The flag
     * records whether the new level differs from activeZoom. For example, with activeZoom "17",
     * choosing 19 sets it true, and choosing 17 again afterwards sets it false.
     */
    fun applyZoomLevel(
        zoomLevels: IntArray,
        currentZoom: String?, 
        activity: Activity, 
        list: ArrayList<String>?, 
        db: LocationDatabase, 
        type: String, 
        rowId: Int, 
        preferences: SharedPreferences, 
        activeZoom: String, 
        analyticsEnabled: Boolean, 
        analytics: FirebaseAnalytics?, 
        dialog: MaterialDialog, 
        itemView: View, 
        which: Int, 
        text: CharSequence
    ): Boolean {
        val selectedZoom: Int = zoomLevels[which]
        if (selectedZoom.toString() != currentZoom) {
            val textView = activity.findViewById<TextView>(R.id.zoom_level)
            textView.text = selectedZoom.toString()
            // list must be non-null whenever a different level is chosen, or !! throws.
            list!![2] = selectedZoom.toString()
            db.setZoom(type, rowId, selectedZoom.toString())
            val editor = preferences.edit()
            // For types other than "fav" and "his" no flag is written, but apply() still runs on
            // the empty edit.
            if (!activeZoom.contentEquals(selectedZoom.toString())) {
                if (type == "fav") {
                    editor.putBoolean("changes_in_effect_fav", true)
                } else if (type == "his") {
                    editor.putBoolean("changes_in_effect_hist", true)
                }
            } else if (type == "fav") {
                editor.putBoolean("changes_in_effect_fav", false)
            } else if (type == "his") {
                editor.putBoolean("changes_in_effect_hist", false)
            }
            editor.apply()
            CoroutineScope(Dispatchers.Default).launch {
                if (analyticsEnabled) {
                    // The row type is logged as the last argument, so zoom changes can be told
                    // apart by list type.
                    AnalyticsLogger.logContentSelect(analytics!!, "Action", "AdjustZoomLevel", type)
                }
            }
        }
        // Returns true even when the level is unchanged and nothing was saved.
        return true
    }
}
