/*
 * Binds the cards of a location details screen. Each bind method sets a click listener that opens
 * a dialog or starts an action for one location, and launches a main-dispatcher coroutine that
 * runs the card's peek-text helper. The activity is held through a weak reference, read with get()
 * when a card is bound, and passed down to the dialog helpers. Every dialog follows one pattern:
 * on API 31 and above the details layout is blurred before the dialog shows, and its cancel and
 * dismiss listeners clear the blur. Edits are written to LocationDatabase and flagged with
 * changes_in_effect_fav or changes_in_effect_hist in the default shared preferences, while
 * analytics loggers are launched on the IO dispatcher with the analytics preference flag.
 */
package app.peek

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.yahiaangelo.markdownedittext.MarkdownEditText
import com.yahiaangelo.markdownedittext.MarkdownStylesBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.kml.LocationDatabase
import app.backup.AppUtils
import app.backup.DialogUtils
import app.backup.FormatUtils
import app.theme.KeyboardUtils
import app.theme.MapLauncher

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.views.LocationShot

/**
 * Wires the click actions and the peek texts of the cards on the location details screen.
 */
class LocationCardBinder(activity: Activity) {

    /**
     * get() returns null once the activity has been collected, so every reader below either passes
     * the nullable value on or asserts it with !!, which throws in that case.
     */
    private val activityRef = WeakReference(activity)

    // region card bind edit card
    fun bindEditCard(
        locationCard: LocationCardBinder,
        edit_cardView_layout: RelativeLayout,
        mCollapsingToolbarLayout: CollapsingToolbarLayout,
        peekText: String?,
        mVibe: Vibrator,
        darkTheme: Boolean,
        db: LocationDatabase,
        type: String,
        locationID: Int,
        firebaseAnalytics: FirebaseAnalytics?
    ) {
        // The activity comes from the binder passed in, not from this instance's own reference. It
        // stays nullable here and is only asserted inside the coroutine and inside the dialog
        // helper.
        val activity = locationCard.activityRef.get()
        // Each click builds a new dialog, so the prefilled name is read from the database again on
        // every tap rather than cached at bind time.
        edit_cardView_layout.setOnClickListener {
            showEditNameDialog(db, type, locationID, activity, darkTheme, mCollapsingToolbarLayout, firebaseAnalytics, it)
        }
        // Peek Text Coroutine
        try {
            // The scope is created here and not stored, so nothing in this class cancels the
            // coroutine when the screen goes away.
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // activity and peekText are asserted non-null when the coroutine body runs on the
                // main thread, not when bindEditCard is called.
                TextPeekCoroutine(
                    activity!!,
                    edit_cardView_layout,
                    peekText!!,
                    db,
                    type,
                    locationID,
                    mVibe
                ).run()
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun showEditNameDialog(
        db: LocationDatabase,
        locationType: String,
        locationID: Int,
        activity: Activity?,
        darkTheme: Boolean,
        toolbarLayout: CollapsingToolbarLayout,
        firebaseAnalytics: FirebaseAnalytics?,
        it: View?
    ) {
        // The stored name prefills the input, so the user edits the existing text instead of
        // retyping it.
        val currentLocationName = db.getLocationName(locationType, locationID)
        // The same default preferences supply the analytics flag here and receive the change
        // markers that saveEditedName writes.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity!!)
        // Analytics counts as enabled when the preference has never been written.
        val analyticsEnabled = prefs.getBoolean("analytics", true)
        // Inflated with a null parent because the dialog's customView hosts it. Because the
        // application context is used, theme attributes resolve against the application rather
        // than the activity.
        val diagView = LayoutInflater.from(activity.applicationContext)
            .inflate(R.layout.edit_location_dialog, null)
        val userInput = diagView.findViewById<EditText>(R.id.userInputDialog)
        //  Set the default text to the current location name
        userInput.setText(currentLocationName)
        // Focus is requested before the dialog is shown, so the field is the focused view once the
        // dialog opens.
        userInput.requestFocus()
        // API 31 is the first level with RenderEffect and View.setRenderEffect, so the blur steps
        // are skipped below it.
        val currentAPIVersion = Build.VERSION.SDK_INT
        // Blur the background - SDK 31+
        if (currentAPIVersion >= 31) {
            // Set the blur effect on the LinearLayout
            val radius = 10f
            // CLAMP extends the edge pixels outward, so the blurred layout does not fade toward
            // transparent at its borders. The same radius of 10 pixels is used on both axes.
            val blurEffect =
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            // The blur applies to the screen's details layout only. The dialog has its own window,
            // so it stays sharp on top.
            val blurLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
            blurLayout.setRenderEffect(blurEffect)
        }
        // show() ends the chain, so the listeners, width and background set below act on a dialog
        // that is already visible.
        val editNameDialog = MaterialDialog.Builder(activity)
            .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
            .iconRes(
                if (darkTheme) R.drawable.ic_mode_edit_white_48dp
                else R.drawable.ic_mode_edit_black_48dp
            )
            .limitIconToDefaultSize()
            .title(R.string.enter_new_location_name)
            .customView(diagView, false)
            .positiveText(R.string.save)
            .negativeText(R.string.cancel)
            .onPositive { _, _ ->
                saveEditedName(
                    activity, diagView, prefs, userInput,
                    locationType, db, locationID, toolbarLayout, analyticsEnabled,
                    firebaseAnalytics
                )
            }
            .onNegative { _, _ -> // Hide Keyboard
                KeyboardUtils.hideKeyboard(
                    activity,
                    diagView
                )
            }.show()
        // Both listeners clear the effect. Android's cancel also leads to dismiss, so the blur may
        // be set to null twice, which leaves the same result.
        if (currentAPIVersion >= 31) {
            // Remove the blur once the dialog is gone
            val linearLayout =
                activity.findViewById<LinearLayout>(R.id.location_details_layout)
            editNameDialog.setOnCancelListener {
                linearLayout.setRenderEffect(null)
            }
            editNameDialog.setOnDismissListener {
                linearLayout.setRenderEffect(null)
            }
        }
        // The rounded drawable replaces the window's default background. That is why it is applied
        // through the dialog window rather than the builder.
        DialogUtils.setDialogWidth(activity, editNameDialog)
        val drawableConfirm =
            ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
        val window = editNameDialog.window
        window?.setBackgroundDrawable(drawableConfirm)
        // Applies BounceView's animation to the dialog after all other setup is finished.
        BounceView.addAnimTo(editNameDialog)
    }

    // region card bind add to fav
    fun bindFavCard(
        locationCard: LocationCardBinder,
        favCardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        type: String?,
        locationID: Int,
        placeName: String?,
        firebaseAnalytics: FirebaseAnalytics?
    ) {
        // Unlike the other bind methods, this one asserts the activity at bind time. A collected
        // activity therefore throws before any listener is attached.
        val activity = locationCard.activityRef.get()!!
        val prefsFavCard = PreferenceManager.getDefaultSharedPreferences(activity)
        // The analytics flag is read once when the card is bound, so later clicks use that value
        // even if the setting changes afterwards.
        val analyticsEnabled = prefsFavCard.getBoolean("analytics", true)
        // The card is only wired up for history entries
        if (type != null && type == "his") {
            // Each tap adds the location to favorites again. Nothing here checks whether it is
            // already a favorite.
            favCardView_layout.setOnClickListener {
                addToFavorites(
                    activity = activity,
                    locID = locationID,
                    analyticsEnabled = analyticsEnabled,
                    firebaseAnalytics = firebaseAnalytics, view = it
                )
            }
            // Peek Text Coroutine
            try {
                CoroutineScope(
                    Dispatchers.Main
                ).launch {
                    // placeName may be null and is passed as is, while peekText is asserted
                    // non-null when the coroutine runs.
                    PlainPeekCoroutine(
                        activity,
                        favCardView_layout,
                        peekText!!,
                        placeName,
                        mVibe
                    ).run()
                }
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
        }
    }
    // endregion

    private fun addToFavorites(
        activity: Activity, locID: Int, analyticsEnabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?, view: View?
    ) {
        // The logger is launched on IO and not awaited, so the add and the snackbar below happen
        // without waiting for it.
        CoroutineScope(Dispatchers.IO).launch { FavoritesLogger(analyticsEnabled, firebaseAnalytics).run() }
        // The favorite is added through LocationDialogs using only the activity and the location
        // id.
        LocationDialogs.addToFavorites(activity, locID)
        // The view is the tapped card and is asserted non-null so the snackbar has an anchor.
        AppUtils.showSnackbar(
            view!!, activity.resources.getString(R.string.loc_add_to_fav),
            activity.resources.getString(R.string.dismiss)
        )
    }

    // region card bind favorite
    fun bindLabelCard(
        locationCard: LocationCardBinder,
        labelCardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        favouriteCodeId: Int,
        labelName: String?,
        dark: Boolean,
        locationId: Int,
        db: LocationDatabase,
        firebaseAnalytics: FirebaseAnalytics?,
        selectedLabelId: Long
    ) {
        // The activity may be null here. It is asserted only inside the coroutine and inside
        // showLabelDialog.
        val activity = locationCard.activityRef.get()
        // this is passed as the binder that fills the spinner, and locationCard as the holder of
        // the activity that the spinner setup reads.
        labelCardView_layout.setOnClickListener {
            showLabelDialog(
                db,
                locationId,
                activity,
                this,
                locationCard,
                dark,
                selectedLabelId,
                firebaseAnalytics,
                it
            )
        }
        // Peek Text Coroutine
        try {
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // labelName and peekText are asserted non-null when the coroutine runs, and a null
                // in either throws on the main thread.
                LocationPeekCoroutine(
                    activity!!,
                    labelCardView_layout,
                    peekText!!,
                    db,
                    labelName!!,
                    favouriteCodeId,
                    mVibe
                ).run()
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun showLabelDialog(
        dbL: LocationDatabase,
        locationId: Int,
        activity: Activity?,
        binder: LocationCardBinder,
        locationCard: LocationCardBinder,
        darkTheme: Boolean,
        selectedLabelId: Long,
        firebaseAnalytics: FirebaseAnalytics?,
        it: View?
    ) {
        // The label stored for this location is used twice: the spinner preselects it, and the
        // selection listener compares every new pick against it.
        val favouriteCodeId =
            dbL.getFavouriteLabel(locationId)
        // Preference for saving and analytics
        val prefFavCard = PreferenceManager.getDefaultSharedPreferences(activity!!)
        // The editor is created now and handed to the listener, which writes changes_in_effect_fav
        // through it only when the label actually changes.
        val editor = prefFavCard.edit()
        val analyticsEnabled = prefFavCard.getBoolean("analytics", true)
        // Inflated from the activity's base context, with a null parent because the dialog hosts
        // the view.
        val diagViewFav = LayoutInflater.from(activity.baseContext)
            .inflate(
                R.layout.labels_simple_dialog,
                null
            )
        // The spinner is filled and preselected here, before the selection listener is attached at
        // the end of this method.
        val spinner = diagViewFav.findViewById<Spinner>(R.id.spinner)
        binder.populateLabelSpinner(locationCard, spinner, darkTheme, favouriteCodeId)
        val currentAPIVersion = Build.VERSION.SDK_INT
        // Blur the background - SDK 31+
        if (currentAPIVersion >= 31) {// Set the blur effect on the LinearLayout
            val radius = 10f
            val blurEffect =
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            val blurLayout =
                activity.findViewById<LinearLayout>(R.id.location_details_layout)
            blurLayout.setRenderEffect(blurEffect)
        }
        // The only button is the positive one, labelled cancel, and it has no callback. Pressing
        // it just closes the dialog through MaterialDialog's default auto-dismiss. Choosing a
        // label in the spinner is what saves. The custom view is wrapped in a scroll view.
        val dialogFavorite = MaterialDialog.Builder(activity)
            .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
            .iconRes(
                if (darkTheme) R.drawable.ic_label_outline_white_48dp
                else R.drawable.ic_label_outline_black_48dp
            )
            .limitIconToDefaultSize()
            .title(activity.applicationContext.getString(R.string.label_title))
            .customView(diagViewFav, true)
            .positiveText(R.string.cancel)
            .onNegative { _, _ -> }
            .show()
        // In both branches the dismiss listener closes the spinner's label cursor, so the cursor
        // opened in populateLabelSpinner lives exactly as long as the dialog. The safe call also
        // covers an adapter with no cursor.
        if (currentAPIVersion >= 31) {
            // Remove the blur once the dialog is gone
            val linearLayout =
                activity.findViewById<LinearLayout>(R.id.location_details_layout)
            dialogFavorite.setOnCancelListener {
                linearLayout.setRenderEffect(null)
            }
            dialogFavorite.setOnDismissListener {
                linearLayout.setRenderEffect(null)
                (spinner.adapter as SimpleCursorAdapter).cursor?.close()
            }
        } else {
            // Below API 31 there is no blur to clear, so dismiss only closes the cursor.
            dialogFavorite.setOnDismissListener {
                (spinner.adapter as SimpleCursorAdapter).cursor?.close()
            }
        }
        // Width and rounded background are applied after show(), the same way as in the other
        // dialogs.
        DialogUtils.setDialogWidth(activity, dialogFavorite)
        val drawableConfirm =
            ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
        val window = dialogFavorite.window
        window?.setBackgroundDrawable(drawableConfirm)
        // Set after the initial selection, but the spinner still reports that selection after
        // layout, so the listener must ignore it (see the first-callback check).
        BounceView.addAnimTo(dialogFavorite)
        // Set the Selection Listener
        spinner.onItemSelectedListener = FavoritesSpinnerListener(
            favouriteCodeId,
            dialogFavorite,
            dbL,
            locationId,
            activity,
            selectedLabelId,
            editor,
            analyticsEnabled,
            firebaseAnalytics
        )
    }

    // Fills the spinner with all labels and selects the one with the given id
    private fun populateLabelSpinner(
        locationCard: LocationCardBinder,
        spinner: Spinner,
        darkTheme: Boolean,
        labelId: Long
    ) {
        // The context is the activity from the given binder's weak reference. It is asserted on
        // the next line, so a collected activity throws there.
        val context: Context? = locationCard.activityRef.get()
        // getInstance returns a nullable value, which is asserted non-null before first use.
        val labelDb = LocationDatabase.getInstance(context!!)
        val allLabel = context.applicationContext.getString(R.string.label_all)
        // The localized label_all text is handed to the database before the labels cursor is
        // fetched, so the query runs after that name has been set.
        labelDb!!.setDefaultLabelName(allLabel)
        val cursor = labelDb.getLabelsCursor()
        spinner.setPopupBackgroundResource(if (darkTheme) R.color.dark_card else R.color.light_card)
        // The label_name column is shown in text1 of spinner_rows. SimpleCursorAdapter also needs
        // an _id column, which the selection loop below reads.
        val from = arrayOf("label_name")
        val to = intArrayOf(R.id.text1)
        // Flags 0 means the adapter registers no content observer, so the list does not refresh if
        // labels change while the dialog is open. The cursor is closed by the dialog's dismiss
        // listener.
        spinner.adapter = SimpleCursorAdapter(context, R.layout.spinner_rows, cursor, from, to, 0)
        val count = spinner.count
        // getItemAtPosition moves the adapter's single cursor to that row and returns it. The loop
        // does not break, so with duplicate ids the last match wins, and with no match the spinner
        // keeps position 0. Example: row ids 1, 4 and 7 with labelId 4 select position 1.
        for (position in 0 until count) {
            val row = spinner.getItemAtPosition(position) as Cursor
            if (row.getLong(row.getColumnIndexOrThrow("_id")) == labelId) {
                spinner.setSelection(position)
            }
        }
    }

    // region card bind map card
    fun bindMapCard(
        locationCard: LocationCardBinder,
        map_cardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        locarrlist: ArrayList<*>,
        mapLabel: String?,
        locationID: Int,
        has_location: Boolean
    ) {
        // The activity stays nullable here and is asserted inside openMap and inside the
        // coroutine.
        val activity = locationCard.activityRef.get()
        // hasLocation is captured at bind time, so the branch taken on click reflects the
        // permission state when the card was bound.
        map_cardView_layout.setOnClickListener {
            openMap(
                has_location,
                activity,
                locarrlist,
                mapLabel,
                it
            )
        }
        try {
            // Peek Text Coroutine
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // The location list and the location id go to the image peek helper, and peekText
                // is asserted non-null when the coroutine runs.
                ImagePeekCoroutine(
                    activity!!,
                    map_cardView_layout,
                    peekText!!,
                    locarrlist,
                    locationID,
                    mVibe
                ).run()
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun openMap(
        hasLocation: Boolean,
        activity: Activity?,
        locationList: ArrayList<*>,
        mapLabel: String?,
        it: View?
    ) {
        // With the location flag set there are three outcomes. If GPS is off, a snackbar appears
        // and the location dialog opens. If a network is available, the map launches with entries
        // 1 and 2 of locationList, cast to String and nullable String, so the list needs at least
        // three entries. Otherwise a no-network snackbar appears. Without the flag, a snackbar
        // offers the app settings.
        if (hasLocation) {
            // Only the GPS provider is checked, so a device with network location but GPS turned
            // off takes the first branch.
            val manager = activity!!
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Checked before the network, so a device with GPS off and no network sees the
            // location message rather than the network one.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val view = activity.findViewById<View>(R.id.location_details_layout)
                AppUtils.showSnackbar(
                    view, activity.applicationContext
                        .getString(R.string.no_location),
                    activity.applicationContext.getString(R.string.dismiss)
                )
                // The location dialog opens right after the snackbar, so both appear for the same
                // tap.
                AppUtils.showLocationDialog(activity)
            } else if (AppUtils.isNetworkAvailable(activity.applicationContext)) {
                //Launch map
                MapLauncher.launchMap(
                    activity,
                    locationList[1] as String, locationList[2] as String?,
                    mapLabel, true, false
                )
            } else {
                // The snackbar is anchored to the details layout rather than the tapped card.
                val coordView = activity.findViewById<View>(R.id.location_details_layout)
                AppUtils.showSnackbar(
                    coordView, activity.applicationContext
                        .getString(R.string.no_network),
                    activity.applicationContext.getString(R.string.dismiss)
                )
            }
        } else {
            // This branch runs when the card was bound without a location. The snackbar's fix-it
            // action opens the app's system settings page.
            val coordView = activity!!.findViewById<View>(R.id.location_details_layout)
            val snackbar = Snackbar.make(
                coordView,
                R.string.no_permission, Snackbar.LENGTH_LONG
            ).setAction(
                R.string.fix_it
            ) { openAppSettings(activity) }
                .setActionTextColor(
                    Color.WHITE
                )
            // The snackbar view gets a rounded drawable, and both the message and the action are
            // drawn in white, so they stay readable on that background.
            val snackbarView = snackbar.view
            snackbarView.background = ContextCompat.getDrawable(
                activity.applicationContext, R.drawable.snackbar_rounded
            )
            // snackbar_text is the Material library's id for the message TextView inside the
            // snackbar view.
            val mainTextView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            mainTextView.setTextColor(Color.WHITE)
            snackbar.show()
        }
    }

    /**
     * Opens the system app-details page for this package, where the user can grant the missing
     * permission.
     */
    private fun openAppSettings(activity: Activity?) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // ACTION_APPLICATION_DETAILS_SETTINGS expects a package-scheme Uri holding the package
        // name, for example package:<packageName>.
        val uri = Uri.fromParts("package", activity!!.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }

    // region card bind nav card
    fun bindNavCard(
        locationCard: LocationCardBinder,
        nav_cardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        locationListNav: ArrayList<*>?,
        real_address: String,
        distance_to_location: Array<String?>,
        nearbyKey: String?,
        firebaseAnalytics: FirebaseAnalytics?,
        origin: String?,
        locationIDNav: Int
    ) {
        // The activity stays nullable and is asserted first thing in startNavigation and inside
        // peekDisplayCoroutine.
        val activity = locationCard.activityRef.get()
        // real_address is the full address string captured at bind time and passed on to the
        // navigation launcher.
        nav_cardView_layout.setOnClickListener {
            startNavigation(
                activity, locationListNav, real_address,
                firebaseAnalytics, it
            )
        }
        // Peek Text Coroutine
        try {
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // nearbyKey and peekText are asserted non-null when the coroutine runs. The
                // distance array and the origin are passed through unchanged.
                peekDisplayCoroutine(
                    origin,
                    activity,
                    nav_cardView_layout,
                    peekText!!,
                    real_address,
                    distance_to_location,
                    nearbyKey!!,
                    locationIDNav,
                    mVibe
                )
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun startNavigation(
        activity: Activity?, locationListNav: ArrayList<*>?,
        realMapAddress: String, firebaseAnalytics: FirebaseAnalytics?, it: View?
    ) {
        // This card reads the analytics flag on each click, whereas the favorites card reads it
        // once at bind time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity!!)
        val analyticsEnabled = prefs.getBoolean("analytics", true)
        // The logger is launched before the GPS and network checks, so it runs on every tap, even
        // when navigation does not start.
        CoroutineScope(Dispatchers.IO).launch {
            NavigateLogger(
                analyticsEnabled,
                firebaseAnalytics
            ).run()
        }
        val manager = activity
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Same order of checks as openMap: GPS first, then the network, then the no-network
        // message.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val view: View = activity.findViewById(R.id.location_details_layout)
            AppUtils.showSnackbar(
                view, activity.applicationContext
                    .getString(R.string.no_location),
                activity.applicationContext.getString(R.string.dismiss)
            )
            AppUtils.showLocationDialog(activity)
        } else if (AppUtils.isNetworkAvailable(activity.applicationContext)) {
            // Only here is locationListNav asserted non-null. Its entry 1 must be a String and is
            // passed together with the full address.
            NavigationLauncher.navigate(
                activity,
                locationListNav!![1] as String, realMapAddress
            )
        } else {
            val view: View = activity.findViewById(R.id.location_details_layout)
            AppUtils.showSnackbar(
                view, activity.applicationContext
                    .getString(R.string.no_network),
                activity.applicationContext.getString(R.string.dismiss)
            )
        }
    }

    // region card bind notes
    fun bindNotesCard(
        locationCard: LocationCardBinder,
        notesCardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        darkTheme: Boolean,
        db: LocationDatabase,
        locationID: Int,
        firebaseAnalytics: FirebaseAnalytics?
    ) {
        // Peek text and click both use the activity read at bind time from the given binder.
        val activity = locationCard.activityRef.get()
        // The notes are read from the database on each click, so the dialog shows the latest saved
        // text.
        notesCardView_layout.setOnClickListener {
            showNotesDialog(
                activity,
                db, locationID, darkTheme, firebaseAnalytics, it
            )
        }

        try {
            // Peek Text Coroutine
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // The notes peek helper receives the database and the id, so it can look up the
                // notes itself.
                notesTextPeekCoroutine(
                    db,
                    locationID,
                    activity,
                    notesCardView_layout,
                    peekText!!,
                    mVibe
                )
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun showNotesDialog(
        activity: Activity?,
        db: LocationDatabase,
        locationID: Int,
        darkTheme: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        it: View?
    ) {
        // Preferences are read from the activity, and a null activity throws here before anything
        // is shown.
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            activity!!
        )
        val analyticsEnabled = prefs.getBoolean("analytics", true)
        // Inflated from the activity, so the view uses the activity's theme.
        val diagViewNotes = LayoutInflater.from(activity)
            .inflate(R.layout.view_location_notes, null)
        val notesViewDialog =
            diagViewNotes.findViewById<MarkdownEditText>(R.id.notesViewDialogMD)
        //Notes used for edit dialog
        val locationNotes = arrayOf<String?>(db.getNotes(locationID))
        // The notes sit in a one-element array, so the edit dialog and saveEditedNotes can replace
        // slot 0 in place. Null notes render as an empty string.
        notesViewDialog.renderMD(locationNotes[0] ?: "")
        // Read-only view of the notes
        notesViewDialog.setKeyListener(null)
        // Set when the edit dialog takes over, so the blur stays on
        var isRenderEffect = false
        // The blur set here is kept when the user moves on to the edit dialog. The isRenderEffect
        // flag decides that.
        val currentAPIVersion = Build.VERSION.SDK_INT
        if (currentAPIVersion >= 31) {
            // Set the blur effect on the LinearLayout
            val radius = 10f
            val blurEffect =
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            val blurLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
            blurLayout.setRenderEffect(blurEffect)
        }
        // Edit is the positive button, and the negative button only hides the keyboard before the
        // dialog closes.
        val notesViewDialogDebug = MaterialDialog.Builder(activity)
            .theme(
                if (darkTheme) Theme.DARK else Theme.LIGHT
            )
            .iconRes(
                if (darkTheme) R.drawable.ic_speaker_notes_white_48dp
                else R.drawable.ic_speaker_notes_black_48dp
            )
            .limitIconToDefaultSize()
            .title(R.string.notes)
            .customView(diagViewNotes, false)
            .positiveText(R.string.edit)
            .negativeText(R.string.cancel)
            .onPositive { _, _ ->
                isRenderEffect = true
                // isRenderEffect is set just before the edit dialog opens, so this dialog's own
                // dismiss leaves the blur in place. The edit dialog then clears it when it closes.
                showEditNotesDialog(
                    activity,
                    locationNotes,
                    darkTheme,
                    analyticsEnabled,
                    firebaseAnalytics,
                    db,
                    locationID
                )
            }
            .onNegative { _, _ -> // Hide Keyboard
                KeyboardUtils.hideKeyboard(
                    activity,
                    diagViewNotes
                )
            }
            .show()
        // The flag is read when the listener fires, not when it is registered, so an Edit press
        // made before the dismiss is seen.
        if (currentAPIVersion >= 31) {
            // Remove the blur once the dialog is gone, unless the edit dialog is shown
            val linearLayout =
                activity.findViewById<LinearLayout>(R.id.location_details_layout)
            notesViewDialogDebug.setOnCancelListener {
                if (!isRenderEffect) {
                    linearLayout.setRenderEffect(null)
                }
            }
            notesViewDialogDebug.setOnDismissListener {
                if (!isRenderEffect) {
                    linearLayout.setRenderEffect(null)
                }
            }
        }
        // Width and rounded background are applied after show(), in the same way as the other
        // dialogs.
        DialogUtils.setDialogWidth(activity, notesViewDialogDebug)
        val drawableConfirm = ContextCompat.getDrawable(
            activity.applicationContext,
            R.drawable.rounded_dialog_corners
        )
        val window = notesViewDialogDebug.window
        window?.setBackgroundDrawable(drawableConfirm)
        BounceView.addAnimTo(notesViewDialogDebug)
    }

    /**
     * Opens a Markdown editor prefilled from slot 0 of the shared array. Saving goes through
     * saveEditedNotes, which updates the database, that slot and the notes text on the screen.
     */
    private fun showEditNotesDialog(
        activity: Activity,
        locationNotes: Array<String?>,
        darkTheme: Boolean,
        analyticsEnabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        db: LocationDatabase,
        locationID: Int
    ) {
        // The read-analytics call is launched on IO when the editor opens and is not awaited.
        CoroutineScope(Dispatchers.IO).launch {
            readAnalyticsCoroutine(
                analyticsEnabled, firebaseAnalytics
            )
        }
        // Inflated from the activity with a null parent, and the dialog hosts the view through
        // customView.
        val savedView = LayoutInflater.from(activity)
            .inflate(R.layout.edit_location_notes, null)
        val notesEdit = savedView.findViewById<MarkdownEditText>(R.id.edittext)
        val stylesBarEdit =
            savedView.findViewById<MarkdownStylesBar>(R.id.stylesbar)
        // The styles bar is attached to the editor before any text is rendered into it.
        notesEdit.setStylesBar(stylesBarEdit)
        // The notes TextView on the details screen is looked up here, and saveEditedNotes writes
        // the new text into it.
        val notesView = activity.findViewById<TextView>(R.id.notes_details_info)
        notesEdit.renderMD(locationNotes[0] ?: "")
        // post queues the focus request until the view is attached, which happens after show()
        // below puts it into the dialog.
        notesEdit.post { this.focusText(notesEdit) }
        val currentAPIVersionSaved = Build.VERSION.SDK_INT
        if (currentAPIVersionSaved >= 31) {
            // Set the blur effect on the LinearLayout
            val radius = 10f
            val blurEffect =
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            val blurLayout = activity.findViewById<LinearLayout>(R.id.location_details_layout)
            blurLayout.setRenderEffect(blurEffect)
        }
        // The custom view is not wrapped in a scroll view. Save passes the editor, the shared
        // array and the screen's notes view on to saveEditedNotes.
        val editNotesDialog = MaterialDialog.Builder(activity)
            .theme(
                if (darkTheme) Theme.DARK else Theme.LIGHT
            )
            .iconRes(
                if (darkTheme) R.drawable.ic_speaker_notes_white_48dp
                else R.drawable.ic_speaker_notes_black_48dp
            )
            .limitIconToDefaultSize()
            .title(R.string.notes)
            .positiveText(R.string.save)
            .negativeText(R.string.cancel)
            .customView(savedView, false)
            .onPositive { _, _ ->
                saveEditedNotes(
                    activity, savedView, notesEdit,
                    db, locationID, locationNotes,
                    notesView, analyticsEnabled, firebaseAnalytics
                )
            }
            .onNegative { _, _ ->  // Hide Keyboard
                KeyboardUtils.hideKeyboard(
                    activity,
                    savedView
                )
            }
            .show()
        // This dialog clears the blur on cancel or dismiss without a flag, because no further
        // dialog follows it.
        if (currentAPIVersionSaved >= 31) {
            // Remove the blur once the dialog is gone
            val linearLayout =
                activity.findViewById<LinearLayout>(R.id.location_details_layout)
            editNotesDialog.setOnCancelListener {
                linearLayout.setRenderEffect(null)
            }
            editNotesDialog.setOnDismissListener {
                linearLayout.setRenderEffect(null)
            }
        }
        // Width and rounded background are applied after show(), as in the other dialogs.
        DialogUtils.setDialogWidth(activity, editNotesDialog)
        val drawableConfirm = ContextCompat.getDrawable(
            activity.applicationContext,
            R.drawable.rounded_dialog_corners
        )
        val window = editNotesDialog.window
        window?.setBackgroundDrawable(drawableConfirm)
        BounceView.addAnimTo(editNotesDialog)
    }

    /**
     * Helper for the posted focus request in showEditNotesDialog.
     */
    private fun focusText(notesEdit: MarkdownEditText) {
        notesEdit.requestFocus()
    }

    // Save edited notes
    fun saveEditedNotes(
        activity: Activity?, view: View,
        notesEdit: MarkdownEditText, db: LocationDatabase,
        locationID: Int, locationNotes: Array<String?>,
        notesView: TextView,
        analyticsEnabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?
    ) {
        // The keyboard is hidden before the database write and the text updates.
        KeyboardUtils.hideKeyboard(
            activity, view
        )
        // The save-analytics call is launched on IO and is not awaited.
        CoroutineScope(Dispatchers.IO).launch {
            saveAnalyticsCoroutine(
                analyticsEnabled, firebaseAnalytics
            )
        }
        // getMD returns the editor content as Markdown, and that text is what gets stored.
        val notesEditContent = notesEdit.getMD()
        // The database is updated before the shared slot and the on-screen text.
        db.setNotes(
            locationID,
            notesEditContent
        )
        // Slot 0 of the shared array now holds the saved text, so the dialogs that hold this array
        // see the new notes.
        locationNotes[0] = notesEditContent
        // Trim characters up to ' ' from both ends to see if any text is left
        val length = notesEditContent.length
        // i walks forward past leading characters up to ' ', then len walks back past trailing
        // ones. This uses the same rule as trimming with it <= ' ', so control characters count as
        // blank.
        var i = 0
        var len = length - 1
        var notesContainsCharacters = false
        // Example: "  hi " has length 5. i moves from 0 to 2 at 'h', then len drops from 4 to 3 at
        // 'i' and the loop breaks, leaving the range 2..3. For "   ", i reaches 3 past len 2 and
        // the loop ends.
        while (i <= len) {
            val notEmpty: Boolean =
                if (!notesContainsCharacters)
                    // Before the first visible character is found, the forward end is tested.
                    // After that, only the back end is.
                    notesEditContent[i] <= ' '
                else
                    notesEditContent[len] <= ' '
            if (!notesContainsCharacters) {
                if (!notEmpty) notesContainsCharacters = true else i++
            } else {
                if (notEmpty) len-- else break
            }
        }
        // The flag is recomputed from the trimmed range. "  hi " gives "hi", which is not empty,
        // while blank or empty input gives an empty range.
        notesContainsCharacters = notesEditContent.subSequence(i, len + 1).toString().isNotEmpty()
        // When any text is left, the untrimmed Markdown is shown. Otherwise the no_notes_found
        // string is shown.
        if (notesContainsCharacters) notesView.text = notesEditContent else notesView.text =
            activity!!.applicationContext.getString(R.string.no_notes_found)
    }

    // region card bind remove image
    fun bindRemoveImageCard(
        locationCard: LocationCardBinder,
        rem_cardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        darkTheme: Boolean,
        type: String,
        locationID: Int,
        firebaseAnalytics: FirebaseAnalytics?,
        position: Int,
        dialog: MaterialDialog?
    ) {
        // The activity stays nullable and is asserted inside the dialog helper and inside the peek
        // helper.
        val activity = locationCard.activityRef.get()
        // peekText and the vibrator are passed on to the dialog, which forwards them to
        // LocationShot.setupCards after a removal.
        rem_cardView_layout.setOnClickListener {
            showRemoveImageDialog(
                activity, type, locationID,
                darkTheme, position, dialog, peekText, mVibe, firebaseAnalytics, it
            )
        }
        try {
            // Peek Text Coroutine
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // The file-info peek helper receives the type and the id, which name the image
                // file.
                fileInfoPeekCoroutine(
                    activity,
                    rem_cardView_layout,
                    peekText!!,
                    type,
                    locationID,
                    mVibe
                )
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun showRemoveImageDialog(
        activity: Activity?,
        locationType: String,
        locationID: Int,
        darkTheme: Boolean,
        position: Int,
        dialog: MaterialDialog?,
        peekText: String?,
        vibrator: Vibrator,
        firebaseAnalytics: FirebaseAnalytics?,
        it: View?
    ) {
        // Preference for saving and analytics
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity!!)
        // Analytics counts as enabled when the preference has never been written.
        val analyticsEnabled = prefs.getBoolean("analytics", true)
        // The value becomes true once the user ticks the checkbox and confirms. From then on the
        // image is removed on tap without a dialog.
        val confirmationSkipped = prefs.getBoolean("remove_image_confirmation_dialog", false)
        // The restore-dialog layout is reused for this dialog. Its checkbox text is replaced with
        // dont_show_again below.
        val diagViewReset =
            LayoutInflater.from(activity.applicationContext)
                .inflate(R.layout.restore_database_dialog, null)
        val textView = diagViewReset.findViewById<TextView>(R.id.restoreViewDialog)
        //Checkbox for turning off the confirmation
        val confirmationCheckbox =
            diagViewReset.findViewById<CheckBox>(R.id.deleteScreenshotsCheckBox)
        // Typed value
        val typedValue = TypedValue()
        val theme = activity.theme
        // With resolveRefs true, typedValue.data holds the resolved color value of colorPrimary
        // from the activity theme.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        // Change the color to theme accent color
        val colorBlue = typedValue.data
        // A single-color state list tints the checkbox the same way in every state.
        val colorStateList = ColorStateList.valueOf(colorBlue)
        CompoundButtonCompat.setButtonTintList(confirmationCheckbox, colorStateList)
        //Set new text for button
        confirmationCheckbox.setText(R.string.dont_show_again)
        //Image File
        val wrapper = ContextWrapper(activity)
        // getDir returns the app-private directory for "imageDir" and creates it if it is missing.
        val file = wrapper.getDir("imageDir", Context.MODE_PRIVATE)
        // The file name is the type followed by the id. For example, type "fav" and id 12 give
        // fav12.png inside that directory.
        val path = file.absolutePath + "/" + locationType + locationID + ".png"
        val imageFile = File(path)
        // A missing file shows the image_size label followed by the error string instead of a byte
        // count.
        if (!imageFile.exists()) {
            val size = activity.applicationContext.getString(R.string.image_size)
            val fileNotFound = activity.applicationContext.getString(R.string.error)
            // trimIndent drops the blank first and last lines and the shared 16-space indent. That
            // leaves "<size label>: <value>" followed by a line break.
            textView.text = (
                "\n                " +
                        "$size: $fileNotFound\n                " +
                        "\n                "
            ).trimIndent()
        } else {
            // The length in bytes is formatted by FormatUtils for display.
            val fileSize = imageFile.length()
            val size = activity.applicationContext.getString(R.string.image_size)
            textView.text = (
                "\n                " +
                        "$size: ${FormatUtils.Companion.formatBytes(fileSize)}\n                " +
                        "\n                "
            ).trimIndent()
        }
        // Both branches remove the image. The first asks for confirmation first, and the second
        // acts at once.
        if (!confirmationSkipped) {
            val currentAPIVersion = Build.VERSION.SDK_INT
            // Blur the background - SDK 31+
            if (currentAPIVersion >= 31) {// Set the blur effect on the LinearLayout
                val radius = 10f
                val blurEffect =
                    RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                val blurLayout =
                    activity.findViewById<LinearLayout>(R.id.location_details_layout)
                blurLayout.setRenderEffect(blurEffect)
            }
            // Remove calls applyRemoveImage. Cancel has an empty callback and only closes the
            // dialog.
            val removeImageDialog = MaterialDialog.Builder(activity)
                .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
                .iconRes(
                    if (darkTheme) R.drawable.ic_block_white_48dp
                    else R.drawable.ic_block_black_48dp
                )
                .limitIconToDefaultSize()
                .title(R.string.remove_image_location)
                .customView(diagViewReset, false)
                .positiveText(R.string.remove)
                .negativeText(R.string.cancel)
                .onPositive { _, _ ->
                    applyRemoveImage(
                        confirmationCheckbox, prefs,
                        locationType, activity, locationID,
                        position, dialog, peekText, vibrator,
                        analyticsEnabled, firebaseAnalytics
                    )
                }
                .onNegative { _, _ -> }
                .show()
            if (currentAPIVersion >= 31) {
                // Remove the blur once the dialog is gone
                val linearLayout =
                    activity.findViewById<LinearLayout>(R.id.location_details_layout)
                removeImageDialog.setOnCancelListener {
                    linearLayout.setRenderEffect(null)
                }
                removeImageDialog.setOnDismissListener {
                    linearLayout.setRenderEffect(null)
                }
            }
            DialogUtils.setDialogWidth(activity, removeImageDialog)
            val drawableConfirm =
                ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
            val window = removeImageDialog.window
            window?.setBackgroundDrawable(drawableConfirm)
            BounceView.addAnimTo(removeImageDialog)
        } else {
            // The no-dialog path logs through removeScreenshotAnalyticsCoroutine, while the
            // confirmed path uses removeScreenshotLogger.
            CoroutineScope(Dispatchers.IO).launch {
                removeScreenshotAnalyticsCoroutine(
                    analyticsEnabled,
                    firebaseAnalytics,
                    locationType
                )
            }
            // The screenshot is deleted first, then the cards are rebuilt with the same position,
            // dialog and peek text, so they reflect the removal.
            LocationShot.deleteScreenshot(activity, locationID, locationType)
            LocationShot.setupCards(
                activity, locationID, locationType,
                position, dialog, peekText, vibrator
            )
            // Only "fav" and "his" set a change marker. For any other type, apply() commits an
            // empty edit.
            val editor = prefs.edit()
            if (locationType == "fav") editor.putBoolean(
                "changes_in_effect_fav",
                true
            ) else if (locationType == "his") editor.putBoolean(
                "changes_in_effect_hist",
                true
            )
            editor.apply()
        }
    }

    /**
     * Runs when the user confirms removal: it records the checkbox choice, marks the list as
     * changed, then deletes the image and rebuilds the cards.
     */
    fun applyRemoveImage(
        confirmationCheckbox: CheckBox,
        prefs: SharedPreferences,
        locationType: String,
        activity: Activity,
        locationID: Int,
        position: Int,
        dialog: MaterialDialog?,
        peekText: String?,
        vibrator: Vibrator,
        analyticsEnabled: Boolean,
        firebaseAnalytics: FirebaseAnalytics?
    ) {
        // Logging is launched on IO and not awaited.
        CoroutineScope(Dispatchers.IO).launch {
            removeScreenshotLogger(
                analyticsEnabled, firebaseAnalytics,
                locationType
            )
        }
        // A ticked box stores true. An unticked box writes nothing, so an earlier true is never
        // reset here.
        if (confirmationCheckbox.isChecked) {
            val editor = prefs.edit()
            editor.putBoolean("remove_image_confirmation_dialog", true)
            editor.apply()
        }
        // A second editor carries the change marker. Each editor is committed by its own apply().
        val editor = prefs.edit()
        if (locationType == "fav") editor.putBoolean(
            "changes_in_effect_fav",
            true
        ) else if (locationType == "his") editor.putBoolean(
            "changes_in_effect_hist",
            true
        )
        editor.apply()
        // The order matches the no-dialog path in showRemoveImageDialog: delete, then rebuild the
        // cards.
        LocationShot.deleteScreenshot(activity, locationID, locationType)
        LocationShot.setupCards(
            activity, locationID, locationType,
            position, dialog, peekText, vibrator
        )
    }

    // region card bind street view
    fun bindStreetCard(
        locationCard: LocationCardBinder,
        street_cardView_layout: RelativeLayout,
        peekText: String?,
        mVibe: Vibrator,
        locarrlist: ArrayList<*>,
        StreetViewUrl: String?,
        locationIDStreetView: Int,
        is_pro_user: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        has_location: Boolean,
        netwerk: Boolean
    ) {
        // The activity stays nullable and is asserted inside openStreetView and inside the
        // coroutine.
        val activity = locationCard.activityRef.get()
        // The click handler receives the pro-user flag and analytics, along with the location data
        // captured at bind time.
        street_cardView_layout.setOnClickListener {
            openStreetView(
                activity,
                is_pro_user,
                firebaseAnalytics,
                has_location,
                locarrlist,
                StreetViewUrl,
                it
            )
        }
        //Peek Text Coroutine
        try {
            CoroutineScope(
                Dispatchers.Main
            ).launch {
                // The street peek helper receives the netwerk flag and the location list, and is
                // started with show() rather than run().
                StreetViewPeek(
                    activity!!,
                    street_cardView_layout,
                    peekText!!,
                    locarrlist,
                    netwerk,
                    locationIDStreetView,
                    mVibe
                ).show()
            }
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
    }
    // endregion

    private fun openStreetView(
        activity: Activity?,
        isProUser: Boolean,
        firebaseAnalytics: FirebaseAnalytics?,
        hasLocation: Boolean,
        locationList: ArrayList<*>,
        StreetViewUrl: String?,
        it: View?
    ) {
        // The click shows AppUtils' support dialog with the pro-user flag and analytics, and
        // passes false as the last argument.
        AppUtils.showSupportDialog(
            activity!!,
            isProUser,
            firebaseAnalytics,
            false
        )
    }

    /**
     * Each label dialog gets its own instance. It holds the stored label id, the dialog, the
     * database, the location id and the preferences editor needed to save a new pick.
     */
    class FavoritesSpinnerListener(
        private val favouriteCodeId: Long,
        private val dialogFavorite: MaterialDialog,
        private val dbL: LocationDatabase,
        private val locationId: Int,
        private val activity: Activity,
        private val selectedLabelId: Long,
        private val editor: SharedPreferences.Editor,
        private val analyticsEnabled: Boolean,
        private val firebaseAnalytics: FirebaseAnalytics?
    ) : AdapterView.OnItemSelectedListener {
        /**
         * Starts false for each new listener, so exactly one callback per dialog is swallowed.
         */
        private var initialSelectionSeen = false

        override fun onItemSelected(
            adapterView: AdapterView<*>,
            view: View?,
            i: Int,
            l: Long
        ) {
            // The first callback reports the preset selection after layout, not a user pick.
            if (!initialSelectionSeen) {
                initialSelectionSeen = true
                return
            }
            // getItemAtPosition moves the adapter's cursor to row i. The _id is read from it
            // before anything closes the cursor.
            val getcursor = adapterView.getItemAtPosition(i) as Cursor
            val newLabelId = getcursor
                .getLong(getcursor.getColumnIndexOrThrow("_id"))// the id column
            // Only act when the user picked another label
            if (favouriteCodeId != newLabelId) {
                // The new id has already been read at this point, so the dismiss listener closing
                // the spinner cursor does not affect the save below.
                dialogFavorite.dismiss()
                // The new label replaces the old one.
                dbL.setFavouriteLabel(locationId, newLabelId)
                // apply() writes the marker asynchronously. The key is the favorites one, because
                // labels belong to favorites.
                editor.putBoolean("changes_in_effect_fav", true).apply()
                // The switch logger is launched on IO after the database write and is not awaited.
                CoroutineScope(Dispatchers.IO).launch {
                    FavoritesSwitchLogger(
                        analyticsEnabled,
                        firebaseAnalytics
                    ).run()
                }
            }
        }

        /**
         * No action is needed when the selection is cleared.
         */
        override fun onNothingSelected(adapterView: AdapterView<*>?) {
            // Nothing selected
        }
    }

    /**
     * saveEditedName lives in the companion object, so it can be called without a binder instance.
     */
    companion object {

        /**
         * Saves the typed name for the location and marks the matching list as changed. It then
         * updates the toolbar title and the on-screen name directly, so the screen changes without
         * a reload.
         */
        fun saveEditedName(
            activity: Activity,
            view: View,
            prefs: SharedPreferences,
            userInput: EditText,
            locationType: String,
            db: LocationDatabase,
            locationID: Int,
            toolbarLayout: CollapsingToolbarLayout,
            analyticsEnabled: Boolean,
            firebaseAnalytics: FirebaseAnalytics?
        ) {
            // The keyboard is hidden before the database write.
            KeyboardUtils.hideKeyboard(
                activity, view
            )
            // One editor collects both change markers, and a single apply() commits them.
            val editor = prefs.edit()
            // The name logger is launched on IO with the location type and is not awaited.
            CoroutineScope(Dispatchers.IO).launch { LocationNameLogger(analyticsEnabled, firebaseAnalytics, locationType).run() }
            // The name is taken exactly as typed, without trimming, so an empty or blank name is
            // stored as is.
            val newPlaceName = userInput.text.toString()
            val changesEffectTag: String
            // Any type other than "fav" is saved as a history entry and gets the history markers.
            if (locationType == "fav") {
                // Change location here
                db.setLocationName("fav", locationID, newPlaceName)
                editor.putBoolean("changes_in_effect_fav", true)
                changesEffectTag = "text_changes_in_effect_fav"
            } else {
                db.setLocationName("his", locationID, newPlaceName)
                editor.putBoolean("changes_in_effect_hist", true)
                changesEffectTag = "text_changes_in_effect_hist"
            }
            // The text marker joins the list marker in the same edit, so "fav" sets
            // changes_in_effect_fav and text_changes_in_effect_fav together.
            editor.putBoolean(changesEffectTag, true)
            editor.apply()
            // The collapsing toolbar title and the edit card's text are set directly from the new
            // name.
            toolbarLayout.title = newPlaceName
            //Overwrite
            val infoText = activity.findViewById<TextView>(R.id.edit_details_info)
            infoText.text = newPlaceName
        }
    }
}
