/*
 * Builds and shows a themed overflow popup menu for a location details card, then handles
 * whichever action the user picks. showCardMenu inflates one shared menu resource and switches
 * items on or off according to a card type string. It attaches a CardMenuItemListener that carries
 * every value the actions need, tints icons and titles from a stored preference, forces icons on
 * by reflection, and shows the popup. The listener routes each clicked item id to its action, such
 * as opening Earth, resetting a favourite label, sharing, deleting or importing notes, changing
 * zoom, or copying text. Actions that change data write through LocationDatabase, then update
 * TextViews and show snackbars on the activity's location_details_layout, so that layout must be
 * present. Analytics events are logged from IO coroutines only when the "analytics" preference is
 * true.
 */
package app.peek

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
import android.content.SharedPreferences
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Vibrator
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.dalsaro.intellox.R

import app.kml.LocationDatabase
import app.theme.AnalyticsLogger
import app.backup.AppUtils
import app.backup.DialogUtils

import java.lang.ref.WeakReference

/**
 * Holds the activity only through a weak reference; showCardMenu and the listener each build their
 * own instance just to read that reference back.
 */
class LocationCardMenu (activity: Activity) {

    /**
     * Read with get() right after construction while the caller still holds the activity strongly,
     * so at those points it yields the activity passed in.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Shows the popup anchored at view. type picks which items are visible and which branch
     * installs the click listener; any other value, including null, leaves the menu as inflated
     * with no listener, so choosing an item runs none of the actions below. The other parameters
     * go unchanged to CardMenuItemListener, and each action reads only the ones it needs.
     */
    fun showCardMenu(
        view: View,
        type: String?,
        activity: Activity,
        analytics: FirebaseAnalytics?,
        locationLabel: String?,
        locationList: ArrayList<String>?,
        locationIndex: Int,
        locationKey: String?,
        darkTheme: Boolean,
        locationCount: Int,
        dialogSettings: MaterialDialog?,
        dialogLabel: String?,
        animVibrate: Vibrator?,
        locationName: String?,
        locationAddress: String?,
        notes: String?,
        labelValue: Long,
        labelId: Int,
        deleteFlag: Long,
        showLabel: Boolean
    ) {

        // Wraps the passed activity in a new instance and reads it back; since the activity
        // parameter is still a strong reference, get() returns that same activity and the !!
        // holds.
        var activityRef = LocationCardMenu(activity).activityRef.get()!!

        // create instance of the PopupMenu
        val popupMenu = PopupMenu(view.context, view, 0, R.attr.actionOverflowMenuStyle, R.style.popupWindow)

        // inflate the menu with the items
        popupMenu.menuInflater.inflate(R.menu.cardmenu_overflow, popupMenu.menu)

        // get the Menu
        val menu = popupMenu.menu

        // Each branch sets visibility only for the items it names, and every other item keeps the
        // visibility from the inflated menu resource. All five branches install an identical
        // listener and differ only in which items they show or hide.
        when (type) {

            "map" -> {

                // Map cards show zoom and screenshot and hide navigate, compass, street view,
                // share, favourite, duplicate and delete. locationList must be non-null here
                // because of the !!, even though the listener's parameter accepts null.
                menu.findItem(R.id.card_action_zoom).isVisible = true

                menu.findItem(R.id.card_action_screenshot).isVisible = true

                menu.findItem(R.id.card_action_navigate).isVisible = false

                menu.findItem(R.id.card_action_compass).isVisible = false

                menu.findItem(R.id.card_action_streetview).isVisible = false

                menu.findItem(R.id.card_action_share).isVisible = false

                menu.findItem(R.id.card_action_favorite).isVisible = false

                menu.findItem(R.id.card_action_duplicate).isVisible = false

                menu.findItem(R.id.card_action_delete).isVisible = false

                popupMenu.setOnMenuItemClickListener(
                    CardMenuItemListener(
                        activityRef,
                        type,
                        analytics,
                        locationLabel,
                        locationList!!,
                        locationIndex,
                        locationKey,
                        darkTheme,
                        locationCount,
                        dialogSettings,
                        dialogLabel,
                        animVibrate,
                        locationName,
                        locationAddress,
                        notes,
                        labelValue,
                        labelId,
                        deleteFlag,
                        showLabel
                    )
                )

            }

            "streetview" -> {

                // Street view cards show the Earth and screenshot actions and hide the same seven
                // items as the map branch.
                menu.findItem(R.id.card_action_earth).isVisible = true

                menu.findItem(R.id.card_action_screenshot).isVisible = true

                menu.findItem(R.id.card_action_navigate).isVisible = false

                menu.findItem(R.id.card_action_compass).isVisible = false

                menu.findItem(R.id.card_action_streetview).isVisible = false

                menu.findItem(R.id.card_action_share).isVisible = false

                menu.findItem(R.id.card_action_favorite).isVisible = false

                menu.findItem(R.id.card_action_duplicate).isVisible = false

                menu.findItem(R.id.card_action_delete).isVisible = false

                popupMenu.setOnMenuItemClickListener(
                    CardMenuItemListener(
                        activityRef,
                        type,
                        analytics,
                        locationLabel,
                        locationList,
                        locationIndex,
                        locationKey,
                        darkTheme,
                        locationCount,
                        dialogSettings,
                        dialogLabel,
                        animVibrate,
                        locationName,
                        locationAddress,
                        notes,
                        labelValue,
                        labelId,
                        deleteFlag,
                        showLabel
                    )
                )

            }

            "edit" -> {

                // Edit cards show copying the address and the name, and they also hide screenshot.
                menu.findItem(R.id.menu_copy_address).isVisible = true

                menu.findItem(R.id.menu_copy_name).isVisible = true

                menu.findItem(R.id.card_action_screenshot).isVisible = false

                menu.findItem(R.id.card_action_navigate).isVisible = false

                menu.findItem(R.id.card_action_compass).isVisible = false

                menu.findItem(R.id.card_action_streetview).isVisible = false

                menu.findItem(R.id.card_action_share).isVisible = false

                menu.findItem(R.id.card_action_favorite).isVisible = false

                menu.findItem(R.id.card_action_duplicate).isVisible = false

                menu.findItem(R.id.card_action_delete).isVisible = false

                popupMenu.setOnMenuItemClickListener(
                    CardMenuItemListener(
                        activityRef,
                        type,
                        analytics,
                        locationLabel,
                        locationList,
                        locationIndex,
                        locationKey,
                        darkTheme,
                        locationCount,
                        dialogSettings,
                        dialogLabel,
                        animVibrate,
                        locationName,
                        locationAddress,
                        notes,
                        labelValue,
                        labelId,
                        deleteFlag,
                        showLabel
                    )
                )

            }

            "label" -> {

                // Label cards show the reset action and hide both copy actions along with the
                // usual items.
                menu.findItem(R.id.card_action_reset_label).isVisible = true

                menu.findItem(R.id.menu_copy_address).isVisible = false

                menu.findItem(R.id.menu_copy_name).isVisible = false

                menu.findItem(R.id.card_action_screenshot).isVisible = false

                menu.findItem(R.id.card_action_navigate).isVisible = false

                menu.findItem(R.id.card_action_compass).isVisible = false

                menu.findItem(R.id.card_action_streetview).isVisible = false

                menu.findItem(R.id.card_action_share).isVisible = false

                menu.findItem(R.id.card_action_favorite).isVisible = false

                menu.findItem(R.id.card_action_duplicate).isVisible = false

                menu.findItem(R.id.card_action_delete).isVisible = false

                popupMenu.setOnMenuItemClickListener(
                    CardMenuItemListener(
                        activityRef,
                        type,
                        analytics,
                        locationLabel,
                        locationList,
                        locationIndex,
                        locationKey,
                        darkTheme,
                        locationCount,
                        dialogSettings,
                        dialogLabel,
                        animVibrate,
                        locationName,
                        locationAddress,
                        notes,
                        labelValue,
                        labelId,
                        deleteFlag,
                        showLabel
                    )
                )

            }

            "notes" -> {

                // Notes cards show delete, share and import from clipboard. The delete item's
                // title is overwritten with the capitalised delete string, so its title in the
                // menu resource is not what appears.
                menu.findItem(R.id.card_action_delete_notes).isVisible = true

                // capitalized title
                val capitalizedLocale = AppUtils.instance.capitalize(activity.resources.getString(R.string.delete))

                // Add final string
                menu.findItem(R.id.card_action_delete_notes).title = capitalizedLocale

                menu.findItem(R.id.card_action_screenshot).isVisible = false

                menu.findItem(R.id.card_action_navigate).isVisible = false

                menu.findItem(R.id.card_action_compass).isVisible = false

                menu.findItem(R.id.card_action_streetview).isVisible = false

                menu.findItem(R.id.card_action_share).isVisible = true

                menu.findItem(R.id.menu_import_from_clipboard).isVisible = true

                menu.findItem(R.id.card_action_favorite).isVisible = false

                menu.findItem(R.id.card_action_duplicate).isVisible = false

                menu.findItem(R.id.card_action_delete).isVisible = false

                popupMenu.setOnMenuItemClickListener(
                    CardMenuItemListener(
                        activityRef,
                        type,
                        analytics,
                        locationLabel,
                        locationList,
                        locationIndex,
                        locationKey,
                        darkTheme,
                        locationCount,
                        dialogSettings,
                        dialogLabel,
                        animVibrate,
                        locationName,
                        locationAddress,
                        notes,
                        labelValue,
                        labelId,
                        deleteFlag,
                        showLabel
                    )
                )

            }

        }

        // Default shared preferences of the activity; the listener reads the same store again on
        // each click.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activityRef)

        // tint color for menu icons and titles
        val color = preferences.getInt(
            "colorPrimaryLight",
            R.color.white
        )

        // The stored value is passed to ContextCompat.getColor, so the preference must hold a
        // color resource id rather than an ARGB value; when it is absent, the white resource is
        // used.
        val menuSize = menu.size()

        // Every item is tinted, hidden ones included, so an item made visible later already
        // carries the tint.
        for (i in 0..< menuSize) {

            val menuItem = menu.getItem(i)

            val drawable = menu.getItem(i).icon

            if (drawable != null) {

                // mutate() gives this item its own drawable state, so the color filter does not
                // spread to other users of the same icon resource.
                drawable.mutate()

                // SRC_ATOP paints the tint only over the icon's opaque pixels, which keeps its
                // shape and transparency.
                drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(activityRef, color),
                    BlendModeCompat.SRC_ATOP
                )

            }

            // Items without a title are skipped. Otherwise the title is rebuilt as a
            // SpannableString colored with the same tint as the icon.
            if (menu.getItem(i).title != null) {

                val menuTitle = menu.getItem(i).title.toString()

                val spannableString = SpannableString(menuTitle)

                val menuItemColor = ContextCompat.getColor(activityRef, color)

                // The span covers the whole title, from 0 to its length, with flags 0.
                spannableString.setSpan(
                    ForegroundColorSpan(menuItemColor), 0, spannableString.length, 0
                )

                menuItem.title = spannableString

            }

        }

        // Forces icons to be shown in the popup menu
        try {

            // Looks up PopupMenu's private field named mPopup by reflection, reads the helper
            // object it holds, and calls setForceShowIcon(true) on it so that icons appear beside
            // the titles.
            val fields = popupMenu.javaClass.declaredFields

            for (field in fields) {

                // Only the first field with that exact name is used, and the loop stops after it.
                if ("mPopup" == field.name) {

                    field.isAccessible = true

                    val menuPopupHelper = field[popupMenu]!!

                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)

                    // The method is looked up by name with a primitive boolean parameter;
                    // getMethod finds only public methods of the helper's runtime class or its
                    // supertypes.
                    val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.java)

                    setForceIcons.invoke(menuPopupHelper, true)

                    break

                }

            }

        } catch (e: Exception) {

            // Any failure, such as a missing field or method, is only printed. The menu is still
            // shown, just without forced icons.
            e.printStackTrace()

        }

        // Called last, so visibility, listener, tint and icon settings are all in place before the
        // popup appears.
        popupMenu.show()

    }


    /**
     * Click handler for one popup. It keeps every value that showCardMenu passes in. notes and
     * labelValue are vars because some actions overwrite them after changing the database, keeping
     * the listener's copies in step with what was stored.
     */
    class CardMenuItemListener internal constructor(
        private val activity: Activity,
        private val cardType: String, 
        private val analytics: FirebaseAnalytics?,
        private val locationLabel: String?,
        private val locationList: ArrayList<String>?,
        private val locationIndex: Int,
        private val locationKey: String?,
        private val darkTheme: Boolean,
        private val locationCount: Int,
        private val dialogSettings: MaterialDialog?,
        private val dialogLabel: String?,
        private val animateVibrate: Vibrator?,
        private val locationName: String?,
        private val locationAddress: String?,
        private var notes: String?,
        private var labelValue: Long,
        private val labelId: Int,
        private val deleteFlag: Long,
        private val showLabel: Boolean
    ) : PopupMenu.OnMenuItemClickListener {

        /**
         * safeActivity is the constructor's activity read back through a new LocationCardMenu. The
         * activity property keeps the activity strongly reachable, so safeActivity is non-null
         * while this listener exists.
         */
        private val cardMenu = LocationCardMenu(activity)
        private val safeActivity = cardMenu.activityRef.get()

        /**
         * Reads the analytics preference once per click, then dispatches on the item id. Most
         * branches return true. Share returns false when there are no notes, delete notes always
         * returns false, and unknown ids return false.
         */
        @SuppressLint("CheckResult")
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {

            // get shared preferences
            val preferences = PreferenceManager.getDefaultSharedPreferences(safeActivity!!)

            // get bool value of analytics
            val analyticsBool = preferences.getBoolean("analytics", false)

            return when (menuItem.itemId) {

                // Earth action: queues the analytics event, then opens the location if the checks
                // pass.
                R.id.card_action_earth -> {

                    // send analytics data if enabled
                    CoroutineScope(Dispatchers.IO).launch {

                        // The preference is checked inside the coroutine, so a coroutine is
                        // launched on every click even when analytics is off. When analytics is
                        // on, the analytics parameter must be non-null.
                        if (analyticsBool) {

                            // analytics
                            AnalyticsLogger.logContentSelect(
                                analytics!!,
                                "Action",
                                "GoogleEarthLocation",
                                locationLabel
                            )

                        }

                    }

                    // Both network access and storage permission must pass. If either fails, the
                    // same no-network snackbar is shown, including when only the permission is
                    // missing.
                    val appUtils = AppUtils.instance

                    // check if we have access to network and storage permission
                    if (appUtils.isNetworkAvailable(safeActivity.applicationContext) &&
                        appUtils.checkStoragePermission(safeActivity)) {

                        // open Google Earth to given lat and long
                        val latitude = locationList!![1]
                        // Entries 1 and 2 of locationList are used as latitude and longitude, so
                        // the list must be non-null with at least three entries.
                        val longitude = locationList[2]

                        EarthLauncher.openEarth(activity, latitude, longitude)

                    } else {

                        // The snackbar is anchored on location_details_layout, which must exist in
                        // this activity's current layout.
                        appUtils.showSnackbar(
                            safeActivity.findViewById(R.id.location_details_layout),
                            safeActivity.applicationContext.getString(R.string.no_network),
                            activity.applicationContext.getString(R.string.dismiss)
                        )

                    }

                    // Returns true whether or not Earth was opened.
                    true

                }

                // Reset label: stores the favourite label for labelId into labelValue, and acts
                // only when it is not already 1, the value this branch writes back.
                R.id.card_action_reset_label -> {
                    // location database
                    val db = LocationDatabase.getInstance(safeActivity)!!

                    // get current favourite label
                    labelValue = db.getFavouriteLabel(labelId)

                    if (labelValue != 1L) {

                        // Define the editor and the view id
                        val textEditor: SharedPreferences.Editor = preferences.edit()

                        // define label details info
                        val labelInfoV = safeActivity.findViewById<TextView>(R.id.label_details_info)

                        // update favourite label to default and obtain correct label string
                        db.setFavouriteLabel(labelId, 1L)

                        // The displayed name is read for label 1 just after it is written, so the
                        // text view matches the stored label.
                        labelInfoV.text = db.getLabelName(1)

                        // update preferrence data
                        textEditor.putBoolean("delete_in_effect_fav", deleteFlag != 1L)

                        // apply() saves in the background. delete_in_effect_fav becomes true for
                        // any deleteFlag other than 1; for example, 0 gives true and 1 gives
                        // false.
                        textEditor.apply()

                        // send analytics data if enabled
                        CoroutineScope(Dispatchers.IO).launch {

                            if (analyticsBool) {

                                // analytics
                                AnalyticsLogger.logContentSelect(
                                    analytics!!,
                                    "Action",
                                    "ResetLabel",
                                    "LocationDetails"
                                )

                            }

                        }
                    }
                    // When the label is already 1, nothing is written, no analytics event is sent,
                    // and true is still returned.
                    true
                }

                // The screenshot item only opens the support dialog from AppUtils, passing the
                // activity, the theme flag, analytics and false.
                R.id.card_action_screenshot -> {

                    AppUtils.instance.showSupportDialog(safeActivity, darkTheme, analytics, false)

                    true

                }
                
                // Share: notes!! throws a NullPointerException when notes is null. The catch turns
                // that into the same no-notes snackbar and a false return.
                R.id.card_action_share -> {

                    try {
                        // trim with it <= ' ' strips leading and trailing spaces and control
                        // characters. So notes of "  \n" count as empty, while " a " is shared.
                        if (notes!!.isNotEmpty() && notes!!.trim { it <= ' ' }.isNotEmpty()) {

                            // send analytics data if enabled
                            CoroutineScope(Dispatchers.IO).launch {

                                if (analyticsBool) {

                                    // analytics
                                    AnalyticsLogger.logContentSelect(
                                        analytics!!,
                                        "Action",
                                        "Notes",
                                        "Share"
                                    )

                                }

                            }

                            // Shares the full notes string, untrimmed.
                            LocationDialogs.shareNotes(safeActivity, notes)

                            true

                        } else {

                            AppUtils.instance.showSnackbar(
                                safeActivity.findViewById(R.id.location_details_layout),
                                safeActivity.resources.getString(R.string.no_notes_found),
                                safeActivity.resources.getString(R.string.dismiss)
                            )

                            // Returns false when there is nothing to share, reporting the click as
                            // not handled.
                            false

                        }

                    } catch (ex: NullPointerException) {

                        ex.printStackTrace()

                        AppUtils.instance.showSnackbar(
                            safeActivity.findViewById(R.id.location_details_layout),
                            safeActivity.resources.getString(R.string.no_notes_found),
                            safeActivity.resources.getString(R.string.dismiss)
                        )

                        false

                    }

                }

                // Delete notes asks for confirmation before clearing anything. It uses the same
                // null and blank rules as share: null notes throw and are caught, and blank notes
                // show the no-notes snackbar.
                R.id.card_action_delete_notes -> {

                    try {

                        if (notes!!.isNotEmpty() && notes!!.trim { it <= ' ' }.isNotEmpty()) {

                            val appUtils = AppUtils.instance

                            // The title is the capitalised delete string, a space, the capitalised
                            // notes string, then " ?".
                            val dialogTitle = appUtils.capitalize(safeActivity.resources.getString(R.string.delete)) +
                                    " " + appUtils.capitalizeWord(safeActivity.resources.getString(R.string.notes)) + " ?"

                            // We apply blur if SDK >= 31
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                                // Apply blur
                                val radius = 10f

                                // apply render effect
                                val effect: RenderEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)

                                // On API 31 and above, blurs the whole details layout behind the
                                // dialog with radius 10 on both axes and CLAMP edges. The blur
                                // stays until the cancel or dismiss listener below clears it.
                                val relativeLayout: LinearLayout = safeActivity.findViewById(R.id.location_details_layout)

                                // apply blur effect
                                relativeLayout.setRenderEffect(effect)

                            }

                            // Dark theme selects the dark dialog theme and white icon; otherwise
                            // the light theme and black icon are used. The negative button does
                            // nothing itself, and closing the dialog clears the blur through the
                            // dismiss listener.
                            val dialog = MaterialDialog.Builder(safeActivity)
                                .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
                                .iconRes(if (darkTheme) R.drawable.ic_delete_white_48dp else R.drawable.ic_delete_black_48dp)
                                .limitIconToDefaultSize()
                                .title(dialogTitle)
                                .positiveText(R.string.delete)
                                .negativeText(R.string.cancel)
                                .onPositive { _, _ ->

                                    // send analytics data if enabled
                                    CoroutineScope(Dispatchers.IO).launch {

                                        if (analyticsBool) {

                                            // analytics
                                            AnalyticsLogger.logContentSelect(
                                                analytics!!,
                                                "Action",
                                                "deleteNotes",
                                                ""
                                            )

                                        }

                                    }

                                    // On confirm, the database row at locationIndex gets empty
                                    // notes. The listener's notes becomes empty too, so a later
                                    // check in this listener sees no notes. The done snackbar
                                    // appears before the write.
                                    val db = LocationDatabase.getInstance(safeActivity)

                                    AppUtils.instance.showSnackbar(
                                        safeActivity.findViewById(R.id.location_details_layout),
                                        safeActivity.resources.getString(R.string.done),
                                        safeActivity.resources.getString(R.string.dismiss)
                                    )

                                    // delete all notes from the location
                                    db!!.setNotes(locationIndex, "")

                                    notes = ""

                                    // define notes details info
                                    val notesInfoV = safeActivity.findViewById<TextView>(R.id.notes_details_info)

                                    // The text view shows the no-notes message instead of an empty
                                    // string.
                                    notesInfoV.text = safeActivity.applicationContext.getString(R.string.no_notes_found)

                                }

                                .onNegative { _, _ -> }

                                .show()

                            // The listeners are attached after show(). They reset the render
                            // effect to null, so the blur ends whether the dialog is confirmed,
                            // cancelled or dismissed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                                val relativeLayout: LinearLayout = safeActivity.findViewById(R.id.location_details_layout)

                                dialog.setOnCancelListener { relativeLayout.setRenderEffect(null) }

                                dialog.setOnDismissListener { relativeLayout.setRenderEffect(null) }
                                
                            }

                            // Width, the rounded background and the bounce animation are applied
                            // after show(), to the dialog already on screen.
                            DialogUtils.setDialogWidth(activity, dialog)

                            // get rounded corners background
                            val drawable = ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)

                            // set background to dialog
                            dialog.window?.setBackgroundDrawable(drawable)

                            BounceView.addAnimTo(dialog)

                        } else {

                            AppUtils.instance.showSnackbar(
                                safeActivity.findViewById(R.id.location_details_layout),
                                safeActivity.resources.getString(R.string.no_notes_found),
                                safeActivity.resources.getString(R.string.dismiss)
                            )

                        }

                    } catch (ex: NullPointerException) {

                        ex.printStackTrace()

                        AppUtils.instance.showSnackbar(
                            safeActivity.findViewById(R.id.location_details_layout),
                            safeActivity.resources.getString(R.string.no_notes_found),
                            safeActivity.resources.getString(R.string.dismiss)
                        )

                    }

                    // Returns false on every path through this branch, including after the dialog
                    // is shown.
                    false

                }

                // Zoom: locationLabel, locationList and locationKey must all be non-null for the
                // !! below. The dialog also gets locationIndex, the theme flag and analytics.
                R.id.card_action_zoom -> {

                    // send analytics data if enabled
                    CoroutineScope(Dispatchers.IO).launch {

                        if (analyticsBool) {

                            // analytics
                            AnalyticsLogger.logContentSelect(
                                analytics!!,
                                "Action",
                                "AdjustZoomLevel",
                                locationLabel
                            )

                        }

                    }

                    // create zoom level dialog to change zoom level for current location
                    LocationDialogs.showZoomLevelDialog(
                        safeActivity,
                        locationLabel!!,
                        locationList!!,
                        locationIndex,
                        locationKey!!,
                        darkTheme,
                        analytics
                    )

                    // Returns true once the zoom dialog has been requested.
                    true

                }

                // Copy address: the clip's label is locationList[1] and its text is
                // locationAddress. The label is only the clip's description, so pasting yields the
                // address.
                R.id.menu_copy_address -> {

                    // send analytics data if enabled
                    CoroutineScope(Dispatchers.IO).launch {

                        if (analyticsBool) {

                            // analytics
                            AnalyticsLogger.logContentSelect(
                                analytics!!,
                                "Action",
                                "CopyAddress",
                                "LocationDetails"
                            )

                        }

                    }

                    // define clipboard manager to copy to clipboard
                    val clipboard = safeActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

                    val clip = ClipData.newPlainText(
                        locationList!![1],
                        locationAddress
                    )

                    // Replaces whatever the clipboard held before.
                    clipboard.setPrimaryClip(clip)

                    AppUtils.instance.showSnackbar(
                        safeActivity.findViewById(R.id.location_details_layout),
                        safeActivity.resources.getString(R.string.done_copy_address),
                        safeActivity.resources.getString(R.string.dismiss)
                    )

                    true

                }

                // Copy name: same pattern, with locationList[0] as the clip label and locationName
                // as the text.
                R.id.menu_copy_name -> {

                    // send analytics data if enabled
                    CoroutineScope(Dispatchers.IO).launch {

                        if (analyticsBool) {

                            // analytics
                            AnalyticsLogger.logContentSelect(
                                analytics!!,
                                "Action",
                                "CopyName",
                                "LocationDetails"
                            )

                        }

                    }

                    // define clipboard manager to copy to clipboard
                    val clipboard = safeActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

                    val clip = ClipData.newPlainText(
                        locationList!![0],
                        locationName
                    )

                    clipboard.setPrimaryClip(clip)

                    AppUtils.instance.showSnackbar(
                        safeActivity.findViewById(R.id.location_details_layout),
                        safeActivity.resources.getString(R.string.done_copy_name),
                        safeActivity.resources.getString(R.string.dismiss)
                    )

                    true

                }

                // Import from clipboard: appends the clipboard text to the notes, saves them and
                // shows them.
                R.id.menu_import_from_clipboard -> {

                    // send analytics data if enabled
                    CoroutineScope(Dispatchers.IO).launch {

                        if (analyticsBool) {

                            // analytics
                            AnalyticsLogger.logContentSelect(
                                analytics!!,
                                "Action",
                                "Notes",
                                "Append"
                            )

                        }

                    }

                    // define clipboard manager to read from clipboard
                    val clipboard = safeActivity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

                    // A missing primary clip throws at !!, which is caught and gives an empty
                    // string. The blank check below then skips that empty string.
                    val clip: String = try {

                        // Only the first item of the clip is read, as text.
                        clipboard.primaryClip!!.getItemAt(0).text.toString()

                    } catch (npe: NullPointerException) {

                        npe.printStackTrace()

                        ""

                    }

                    val notesInfoV = safeActivity.findViewById<TextView>(R.id.notes_details_info)

                    // Blank clipboard text, such as "  ", changes nothing, but the branch still
                    // returns true.
                    if (clip.isNotEmpty() && clip.trim { it <= ' ' }.isNotEmpty()) {

                        // instantiate database class
                        val db = LocationDatabase.getInstance(safeActivity)

                        // When the existing notes are not blank, the clip is appended after an
                        // empty line. Otherwise the clip replaces them, so blank notes such as " "
                        // are dropped.
                        if (notes != null && notes!!.isNotEmpty() && notes!!.trim { it <= ' ' }.isNotEmpty()) {

                            // For example, notes "A" and clip "B" become "A\n\nB": the old notes,
                            // an empty line, then the clipboard text.
                            val formatNotes = "${notes}\n\n${clip}"

                            notes = formatNotes

                        } else notes = clip

                        // The text view, the listener's notes and the database row at
                        // locationIndex all receive the same combined string.
                        notesInfoV.text = notes

                        // save the notes for this location
                        db!!.setNotes(locationIndex, notes)

                        AppUtils.instance.showSnackbar(
                            safeActivity.findViewById(R.id.location_details_layout),
                            safeActivity.resources.getString(R.string.done_import_from_clipboard),
                            safeActivity.resources.getString(R.string.dismiss)
                        )

                    }

                    // Returns true whether or not anything was imported.
                    true

                }

                else -> false

            }

        }

    }

}
