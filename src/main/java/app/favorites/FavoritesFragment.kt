/*
 * Shows the favorite locations of one label in a RecyclerView and lets the user sort them, switch,
 * rename or delete labels, and clear the current label through menus and dialogs. The current
 * label id is kept in the "label" preference and copied into the shared MainState singleton as
 * startTime; the label picked in the labels dialog's spinner goes to endTime, and label 1 is the
 * default "All" label that cannot be renamed, edited or deleted. setupRecyclerView rebuilds the
 * whole adapter from LocationDatabase for the current label and sort order. onResume applies
 * smaller updates signalled by preference flags, then clears every flag. Dialogs blur the list on
 * Android 12 and later, and MainState.ready tells a closing dialog whether a follow-up dialog
 * keeps that blur or whether the blur must be removed.
 */
package app.favorites

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CardAdapter
import app.backup.AppUtils
import app.backup.DialogUtils
import app.backup.HistoryImageCleaner
import app.kml.KmlExporter
import app.kml.KmlImporter
import app.kml.LocationDatabase
import app.kml.MainState
import app.theme.AnalyticsLogger
import app.theme.KeyboardUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoritesFragment : Fragment() {

    /**
     * Set to null in onDestroyView; the dialogs' blur calls and setupRecyclerView work on it, and
     * setupRecyclerView returns early while it is null.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Replaced by a new CardAdapter each time setupRecyclerView runs; onResume patches it in place
     * for single-item changes, and onDestroyView releases its resources before dropping it.
     */
    private var adapter: CardAdapter? = null
    /**
     * Created once in onCreate and registered again by each onCreateView, so every new view
     * hierarchy gets the dataset-changed broadcast.
     */
    private var receiver: LabelChangeReceiver? = null
    /**
     * Assigned from the labels dialog layout in showLabelsDialog; updateSpinner dereferences it,
     * so it only works after that assignment.
     */
    private var spinner: Spinner? = null
    private var rootView: View? = null
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * fragment is started; on RESULT_OK with a returned URI it hands the whole result intent to
     * KmlExporter.
     */
    private var fileLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Same pattern as fileLauncher, but passes the result to KmlImporter together with the root
     * view, theme and the current label id, so imports go into the label being shown.
     */
    private var imageLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Captured in onCreate and used for the layout manager and the image cleaner.
     */
    private var activity: Activity? = null
    /**
     * Shared MainState singleton. startTime holds the current label id, endTime the id selected in
     * the spinner, title the label name used by the dialogs, and ready whether a dialog that is
     * closing should leave the blur for the next dialog. It is cleared and nulled in onDestroy.
     */
    private var viewModel: MainState? = null

    /**
     * Listens only for the favorites-dataset-changed action; needs receiver from onCreate, or the
     * !! throws.
     */
    private fun registerReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
        localBroadcastManager.registerReceiver(receiver!!, IntentFilter("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"))
    }

    /**
     * Renames the label chosen in the spinner (endTime) only when it is not label 1, the trimmed
     * name is non-empty and the name differs from title. trim with it <= ' ' also strips control
     * characters, so "   " becomes "" and nothing happens. An unchanged name also does nothing and
     * shows no snackbar.
     */
    private fun renameLabel(newLabelName: String) {
        val helper: LocationDatabase? = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // Firebase Analytics
        val analyticsEnabled = prefs.getBoolean("analytics", false)

        val layoutInflaterAndroid = LayoutInflater.from(requireContext().applicationContext)
        val view = layoutInflaterAndroid.inflate(R.layout.label_edit_dialog, null)
        val userInputDialogEditText = view.findViewById<EditText>(R.id.input_label)

        // customize text color
        val night = viewModel!!.night
        if (night) {
            userInputDialogEditText.setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.white)
            )
        }
        KeyboardUtils.hideKeyboard(requireContext(), userInputDialogEditText)

        // the default label cannot be renamed
        if (viewModel!!.endTime != 1L) {
            // check if label name not only blank spaces
            if (newLabelName.trim { it <= ' ' }.isNotEmpty()) {
                // rename only if the name changed
                if (newLabelName != viewModel!!.title && helper != null) {
                    // Uses the spinner's id, not the current one. Example: current label 3,
                    // spinner on 5, so label 5 is renamed and the drawer title is left alone
                    // because 3 != 5.
                    helper.renameLabel(newLabelName, viewModel!!.endTime)
                    // restore Edit Text to previous state
                    userInputDialogEditText.setText("")
                    KeyboardUtils.hideKeyboard(requireContext(), userInputDialogEditText)
                    // update title if current label
                    if (viewModel!!.startTime == viewModel!!.endTime) {
                        // Only when the renamed label is the one on screen does the drawer title
                        // take the new name.
                        MainActivity.setupF(requireActivity().findViewById(R.id.drawer_layout), newLabelName)
                    }
                    // Produces the label_renamed text followed by the quoted name, e.g. "…
                    // 'Work'".
                    val labelRenamed = getString(R.string.label_renamed) + " '" + newLabelName + "'"
                    AppUtils.showSnackbar(rootView!!, labelRenamed, resources.getString(R.string.dismiss))
                    // Reloads the spinner rows so the new name appears, with the current label
                    // reselected.
                    updateSpinner(viewModel!!.startTime)
                    // Logs only when the analytics preference is on and onCreateView created an
                    // analytics instance.
                    lifecycleScope.launch {
                            if (analyticsEnabled && viewModel!!.analytics != null) {
                                AnalyticsLogger.logContentSelect(viewModel!!.analytics!!, "Action", "CreateLabel", "Favorites")
                            }
                    }

                }
            }
        } else {
            // Reached when the spinner points at label 1.
            AppUtils.showSnackbar(rootView!!,
                resources.getString(R.string.label_cannot_rename_all),
                resources.getString(R.string.dismiss))
        }
    }

    /**
     * Called from both onDestroyView and onDestroy; needs receiver to be non-null.
     */
    private fun unregisterReceiver2() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
        localBroadcastManager.unregisterReceiver(receiver!!)
    }

    /**
     * Asks for confirmation before removing the spinner's label (endTime); the removal itself
     * happens in deleteCurrentLabel from the Delete button.
     */
    private fun deleteLabel() {
        // the default label cannot be deleted
        if (viewModel!!.endTime == 1L) {
            AppUtils.showSnackbar(rootView!!,
                resources.getString(R.string.label_cannot_delete_all),
                resources.getString(R.string.dismiss)
            )
        } else {
            // custom styling for label name
            val labelNameToBold = "'" + viewModel!!.title + "'"
            val deleteLabel = resources.getString(R.string.delete_label_description)
            // trimIndent applies only to the bracketed part: its first and last blank lines are
            // dropped and the 20-space indent is removed from the rest. For a one-line
            // description, the message becomes the quoted name, a blank line, then the
            // description, e.g. "'Work'\n\nDescription".
            val styledDeleteText = SpannableString(
                labelNameToBold + ("\n                    \n                    \n                    " +
                        deleteLabel + "\n                    ").trimIndent()
            )
            // Bolds characters 0 up to labelNameToBold.length, so the quotes and the name are bold
            // and the description is not.
            styledDeleteText.setSpan(StyleSpan(Typeface.BOLD), 0, labelNameToBold.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // blur the list behind the dialog
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Radius 10 in both directions; CLAMP repeats the edge pixels, so the blurred list
                // keeps solid borders.
                val renderEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                recyclerView!!.setRenderEffect(renderEffect)
            }
            val alertDialogBuilder =
                LayoutInflater.from(requireActivity()).inflate(R.layout.custom_dialog_title, null)
            alertDialogBuilder.findViewById<ImageView>(R.id.customDialogImage)
                .setImageDrawable(ContextCompat.getDrawable(requireActivity(),
                    if (viewModel!!.night) R.drawable.ic_label_outline_white_48dp
                    else R.drawable.ic_label_outline_black_48dp))
            alertDialogBuilder.findViewById<TextView>(R.id.customDialogTitle).text =
                getString(R.string.delete_label)
            // Delete runs deleteCurrentLabel; Cancel has no listener and only closes the dialog.
            val dialog = MaterialAlertDialogBuilder(requireContext(),
                R.style.alertDialogStyle)
                .setCustomTitle(alertDialogBuilder)
                .setMessage(styledDeleteText)
                .setPositiveButton(getString(R.string.delete)) { _, _ -> deleteCurrentLabel() }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // No dialog follows this one, so dismissal, whether by Delete or Cancel, always
                // clears ready and removes the blur.
                dialog.setOnDismissListener {
                    viewModel!!.ready = false
                    recyclerView!!.setRenderEffect(null)
                }
            }
            // set dialog shape
            dialog.window?.setBackgroundDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.rounded_dialog_corners)
            )
            // add bounce animation to dialog
            BounceView.addAnimTo(dialog)
            // Shape and bounce animation are set before show(), so they apply to the first frame.
            dialog.show()

        }
    }

    /**
     * Deletes the label with id endTime, logs the action, and moves the user to label 1 when the
     * deleted label was current. Nothing happens when no database helper is available.
     */
    private fun deleteCurrentLabel() {
        val helper = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        // check if helper exists
        if (helper != null) {
            // access custom dialog view
            val layoutInflaterAndroid = LayoutInflater.from(requireContext().applicationContext)
            // get Shared Prefs
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = prefs.edit()
            // inflate the view to access views
            val view = layoutInflaterAndroid.inflate(R.layout.labels_dialog, null)
            val userInputDialogEditText = view
                .findViewById<EditText>(R.id.input_label)
            // Firebase Analytics
            val analyticsEnabled = prefs.getBoolean("analytics", false)

            // Runs the analytics call in the fragment's lifecycle scope, so it is cancelled if the
            // fragment is destroyed.
            lifecycleScope.launch {
                if (analyticsEnabled) {
                    // Depends on onCreateView having set viewModel.analytics whenever the
                    // analytics preference is on.
                    AnalyticsLogger.logContentSelect(viewModel!!.analytics!!, "Action", "DeleteLabel", "Favorites")
                }
            }
            // get label name before deleting it
            val labelName = helper.getLabelName(viewModel!!.endTime.toInt())
            // delete label
            helper.deleteLabel(viewModel!!.endTime)
            // restore Edit Text to previous state
            userInputDialogEditText.setText("")
            // if deleted label is current label, select all
            if (viewModel!!.startTime == viewModel!!.endTime) {
                // toggle back to all
                editor.putLong("label", 1)
                // Persisting 1 makes "All" current for every later read of the "label" preference,
                // including setupRecyclerView, which reloads startTime from it.
                editor.apply()
                // Keeps the in-memory copy equal to the preference before the list and spinner are
                // rebuilt.
                viewModel!!.startTime = 1
                // update drawer text
                MainActivity.setupF(requireActivity().findViewById(R.id.drawer_layout), getString(R.string.label_all))
                // Rebuilds the list for label 1 straight away.
                setupRecyclerView(context)
            } else if (viewModel!!.startTime == 1L) {
                // When the list already shows label 1 it is rebuilt as well; a list showing some
                // other label stays as it is.
                setupRecyclerView(context)
            }
            KeyboardUtils.hideKeyboard(requireContext(), userInputDialogEditText)
            // Uses the name read before the delete, so the snackbar can still name the removed
            // label.
            val labelDeleted = getString(R.string.label_deleted) + " '" + labelName + "'"
            AppUtils.showSnackbar(
                rootView!!, labelDeleted, resources.getString(R.string.dismiss)
            )

            // Reloads the spinner without the deleted row and selects startTime, which is now 1 if
            // the current label was deleted.
            updateSpinner(viewModel!!.startTime)
        }
    }

    /**
     * Reached from the labels dialog's neutral button: it clears ready and removes the blur at
     * once, then opens AppUtils.showSupportDialog.
     */
    private fun exportLabels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            viewModel!!.ready = false
            recyclerView!!.setRenderEffect(null)
        }
        AppUtils.showSupportDialog(
            requireActivity(),
            viewModel!!.night,
            viewModel!!.analytics,
            false
        )
    }

    /**
     * Reads the sort order and current label from preferences, then builds a new CardAdapter from
     * getSortedFavourites. ALPHA_AZ maps to location_name ASC, ALPHA_ZA to location_name DESC, and
     * ASC or DESC to _id in that direction. Any other stored value builds no adapter and leaves
     * the previous one in place. startTime is refreshed even when the method returns early.
     */
    private fun setupRecyclerView(context: Context?) {
        val helper: LocationDatabase? = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // ALPHA_AZ is used when no sort order was ever saved.
        val sortOrder = prefs.getString("sort_order_favorites", "ALPHA_AZ")
        // retrieve default label
        viewModel!!.startTime = prefs.getLong("label", 1)
        // return if no list view or database
        if (recyclerView == null || helper == null) return

        // create the adapter for the current label and sort order
        when (sortOrder) {
            "ALPHA_AZ" -> {
                // The full favourites list for the label is copied into a mutable list, which lets
                // the adapter remove or replace single items later.
                adapter = CardAdapter(
                    requireActivity(), context!!, (
                        helper.getSortedFavourites(
                            "location_name", "ASC", viewModel!!.startTime
                        )
                    ).toMutableList()
                )
                recyclerView!!.adapter = adapter
                recyclerView!!.layoutManager = LinearLayoutManager(activity)
                recyclerView!!.itemAnimator = DefaultItemAnimator()
            }
            "ALPHA_ZA" -> {
                adapter = CardAdapter(
                    requireActivity(), context!!, (
                        helper.getSortedFavourites(
                            "location_name", "DESC", viewModel!!.startTime
                        )
                    ).toMutableList()
                )
                recyclerView!!.adapter = adapter
                recyclerView!!.layoutManager = LinearLayoutManager(activity)
                recyclerView!!.itemAnimator = DefaultItemAnimator()
            }
            "ASC", "DESC" -> {
                // The stored value is passed straight through as the direction, e.g. "DESC" gives
                // getSortedFavourites("_id", "DESC", label).
                adapter = CardAdapter(requireActivity(), requireContext(), (
                    helper
                        .getSortedFavourites("_id", sortOrder, viewModel!!.startTime)
                ).toMutableList()
                )
                recyclerView!!.adapter = adapter
                recyclerView!!.layoutManager = LinearLayoutManager(activity)
                recyclerView!!.itemAnimator = DefaultItemAnimator()
            }
        }
        // The fast scroller and overscroll effect are attached after the adapter, even when no
        // sort branch matched.
        FastScrollerBuilder(recyclerView!!).build()
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0)
    }

    /**
     * Opens the labels picker. The spinner chooses a label id, Modify opens the rename/delete
     * dialog for it, New hands off to exportLabels, and Cancel only closes. Theme and current
     * label are reloaded from preferences first, because other screens may have changed them.
     */
    private fun showLabelsDialog() {
        // Starts false so that any dismissal without a follow-up dialog removes the blur.
        viewModel!!.ready = false
        // blur the list behind the dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val renderEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
            recyclerView!!.setRenderEffect(renderEffect)
        }
        // access custom dialog view
        val layoutInflaterAndroid = LayoutInflater.from(requireContext().applicationContext)
        // get Shared Prefs
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()
        // check which theme exists
        viewModel!!.night = prefs.getBoolean("nightMode", false)

        // Firebase Analytics
        val analyticsEnabled = prefs.getBoolean("analytics", false)

        // retrieve default label
        viewModel!!.startTime = prefs.getLong("label", 1)

        // inflate the view to access views
        val view = layoutInflaterAndroid.inflate(R.layout.labels_simple_dialog, null)
        // find spinner view
        spinner = view.findViewById(R.id.spinner)
        // make spinner return selected id
        spinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // Also fires for the selection made by updateSpinner, so endTime starts as the current
            // label id until the user picks another row.
            public override fun onItemSelected(parent: AdapterView<*>?, view: View,
                                               position: Int, id: Long
            ) {
                viewModel!!.endTime = id
            }

            public override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
        // Must follow the spinner assignment and listener above, because it dereferences spinner
        // and its selection feeds endTime.
        updateSpinner(viewModel!!.startTime)

        // The Modify button text is only supplied when the current label is not 1; otherwise 0 is
        // passed.
        val hasCustom = viewModel!!.startTime != 1L
        // Stored in MainState so that the click handler set below, and later dialogs, can reach
        // the dialog instance.
        viewModel!!.dialog = MaterialDialog.Builder(requireContext())
            .theme(if (viewModel!!.night) Theme.DARK else Theme.LIGHT)
            .iconRes(if (viewModel!!.night) R.drawable.ic_label_outline_white_48dp
            else R.drawable.ic_label_outline_black_48dp)
            .limitIconToDefaultSize()
            .title(getString(R.string.labels_title))
            .customView(view, true)
            .positiveText(if (hasCustom) R.string.label_modify else 0)
            .neutralText(R.string.new_)
            .negativeText(R.string.cancel)
            .onNeutral { _: MaterialDialog?, _: DialogAction? ->
                viewModel!!.title = ""
                // This flag is reset almost at once: exportLabels sets ready back to false and
                // removes the blur.
                viewModel!!.ready = true
                // export all labels
                exportLabels()
            }
            .onNegative { _: MaterialDialog?, _: DialogAction? ->}
            .show()

        // edit the current label
        viewModel!!.dialog!!.getActionButton(DialogAction.POSITIVE).setOnClickListener {
            // Dismiss listeners are delivered through a message after this handler returns, so the
            // listener below sees the ready value set further down in this block.
            viewModel!!.dialog!!.dismiss()
            val helper: LocationDatabase? = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())

            // retrieve default label
            viewModel!!.startTime = prefs.getLong("label", 1)
            // The edit dialog renames or deletes the label chosen in the spinner, so it shows that
            // label's name.
            viewModel!!.title = helper!!.getLabelName(viewModel!!.endTime.toInt())
            // When label 1 is current, editing is refused and ready is cleared, so the blur goes
            // away with this dialog.
            if (viewModel!!.startTime == 1L) {
                viewModel!!.ready = false
                AppUtils.showSnackbar(rootView!!,
                    resources.getString(R.string.label_cannot_edit_all),
                    resources.getString(R.string.dismiss)
                )
            } else {
                // Keeps the blur for the edit dialog that opens next.
                viewModel!!.ready = true
                // rename label name
                showEditLabelDialog()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removes the blur only when no follow-up dialog claimed it through ready.
            viewModel!!.dialog!!.setOnDismissListener {
                if (!viewModel!!.ready) {
                    recyclerView!!.setRenderEffect(null)
                }
            }
        }

        //dialog width
        DialogUtils.setDialogWidth(requireActivity(), viewModel!!.dialog!!, 0.95)

        // set dialog shape
        viewModel!!.dialog!!.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_dialog_corners))
        // add bounce animation to dialog
        BounceView.addAnimTo(viewModel!!.dialog)
    }

    /**
     * Fills the spinner with every label from the database and selects the row whose _id equals
     * startTime; it needs spinner and viewModel to be set.
     */
    private fun updateSpinner(startTime: Long) {
        val helper: LocationDatabase? = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        // check if helper exists
        if (helper != null) {
            // get 'All' label name
            val defaultName = getString(R.string.label_all)
            // Passes the localized "All" name to the database before the labels cursor is read.
            helper.setDefaultLabelName(defaultName)
            // get all labels from database
            val labelsCursor: Cursor = helper.labelsCursor
            // Popup colour follows the night flag read earlier from preferences.
            spinner!!.setPopupBackgroundResource(if (viewModel!!.night) R.color.dark_card else R.color.light_card)
            val from = arrayOf("label_name")
            // the TextView used to show the labels
            val to = intArrayOf(R.id.text1)
            // close the cursor of the previous adapter, then create adapter over cursor
            (viewModel!!.cursorAdapter as? CursorAdapter)?.changeCursor(null)
            // Kept in MainState so that the next call can close this adapter's cursor through
            // changeCursor(null) above.
            viewModel!!.cursorAdapter = SimpleCursorAdapter(context, R.layout.spinner_rows, labelsCursor, from, to, 0)
            // attach adapter to spinner
            spinner!!.adapter = viewModel!!.cursorAdapter
            // select the row of the given label
            for (i in 0 until spinner!!.count) {
                // A CursorAdapter item is its shared cursor moved to row i, so the id must be read
                // before the next iteration moves it again.
                val cursor = spinner!!.getItemAtPosition(i) as Cursor
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                // Example: rows with ids 1, 4 and 7 and startTime 4 select position 1. If no row
                // matches, the spinner keeps its default selection.
                if (id == startTime) {
                    spinner!!.setSelection(i)
                }
            }
        }
    }

    /**
     * Edit dialog for the label in title/endTime. Save renames it, Delete opens the confirmation
     * dialog, and Cancel closes it. Whether the blur survives each close depends on ready, which
     * each button sets before dismissing.
     */
    private fun showEditLabelDialog() {
        // Drops the old dialog reference before the new one is built and stored.
        viewModel!!.dialog = null
        // blur the list behind the dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val renderEffect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
            recyclerView!!.setRenderEffect(renderEffect)
        }
        // A fresh view is inflated on every call, so a reopened dialog starts from title again and
        // not from the previous text.
        val layoutInflaterAndroid = LayoutInflater.from(requireContext().applicationContext)
        val view = layoutInflaterAndroid.inflate(R.layout.labels_dialog, null)
        val userInputDialogEditText = view
            .findViewById<EditText>(R.id.input_label)
        // Prefilled with the spinner label's name, which the positive handler of showLabelsDialog
        // set.
        userInputDialogEditText.setText(viewModel!!.title)
        userInputDialogEditText.requestFocus()
        viewModel!!.dialog = MaterialDialog.Builder(requireContext())
            .theme(if (viewModel!!.night) Theme.DARK else Theme.LIGHT)
            .iconRes(
                if (viewModel!!.night) R.drawable.ic_label_outline_white_48dp
                else R.drawable.ic_label_outline_black_48dp
            )
            .limitIconToDefaultSize()
            .title(getString(R.string.labels_title))
            .customView(view, false)
            .positiveText(R.string.save)
            .neutralText(R.string.delete)
            .negativeText(R.string.cancel)
            .onNeutral { _: MaterialDialog?, _: DialogAction? ->
                KeyboardUtils.hideKeyboard(requireActivity(), view)
                // ready stays true so the blur carries over; deleteLabel applies its own blur and
                // dismiss handling.
                viewModel!!.ready = true
                viewModel!!.dialog!!.dismiss()
                deleteLabel()
            }
            .onNegative { _: MaterialDialog?, _: DialogAction? ->
                KeyboardUtils.hideKeyboard(requireActivity(), view)
                // Cleared so that the dismiss listener below removes the blur.
                viewModel!!.ready = false
                viewModel!!.dialog!!.dismiss()
            }
            .show()

        // show custom dialog
        // Set click listener after showing the dialog
        viewModel!!.dialog!!.getActionButton(DialogAction.POSITIVE).setOnClickListener {
            // Example: "   " trims to empty, so ready stays true and the dialog reopens with the
            // blur kept. "Home" sets ready to false, the blur is removed when the dismissal is
            // delivered, and renameLabel runs.
            viewModel!!.ready = true
            viewModel!!.dialog!!.dismiss()

            KeyboardUtils.hideKeyboard(requireActivity(), view)

            val str = userInputDialogEditText.text.toString()
            if (str.trim { it <= ' ' }.isNotEmpty()) {
                // Cleared before renameLabel because no further dialog follows a rename.
                viewModel!!.ready = false
                viewModel!!.dialog!!.dismiss()
                renameLabel(str)
            } else {
                // Reopens with the original title, because the typed blank text is discarded.
                showEditLabelDialog()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Cancelling by back press or outside touch removes the blur whatever ready says.
            viewModel!!.dialog!!.setOnCancelListener { recyclerView!!.setRenderEffect(null) }
            viewModel!!.dialog!!.setOnDismissListener {
                if (!viewModel!!.ready) {
                    recyclerView!!.setRenderEffect(null)
                }
            }
        }

        //dialog width
        DialogUtils.setDialogWidth(requireActivity(), viewModel!!.dialog!!, 0.95)

        // set dialog shape
        viewModel!!.dialog!!.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_dialog_corners))
        // add bounce animation to dialog
        BounceView.addAnimTo(viewModel!!.dialog)

    }


    /**
     * Gets the shared MainState, registers both result launchers and creates the broadcast
     * receiver. All of this happens once per fragment instance and before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = MainState.getInstance()

        // for handling result returned by intent
        fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The result data contains the URI the user selected.
                var uri: Uri? = null
                // Nothing happens when the result carries no intent or the intent has no URI.
                result.data?.also { data ->
                    // export when a URI was returned
                    uri = data.data
                    uri?.also {
                        KmlExporter.exportLabelLocations(requireActivity(), data)
                    }
                }
            }
        }
        // for handling result returned by intent
        imageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The result data contains the URI the user selected.
                var uri: Uri? = null
                result.data?.also { data ->
                    // import when a URI was returned
                    uri = data.data
                    uri?.also {
                        // Import targets startTime as it is when the result arrives, not when the
                        // picker was opened.
                        KmlImporter.startImport(requireActivity(), rootView!!, viewModel!!.night,
                            data, viewModel!!.startTime)
                    }
                }
            }
        }
        // The receiver holds the fragment only weakly.
        receiver = LabelChangeReceiver(this)
        activity = getActivity()
    }

    /**
     * Inflates the list layout, sets up analytics and the theme flag, posts the first list build,
     * and registers the broadcast receiver.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, onSavedInstanceState: Bundle?
    ): View? {

        // enable options menu
        setHasOptionsMenu(true)

        rootView = inflater.inflate(R.layout.location_list_layout, container, false)

        recyclerView = rootView!!.findViewById(R.id.location_list_recyclerview)
        // Keeps up to 24 off-screen item views cached before they are recycled.
        recyclerView!!.setItemViewCacheSize(24)
        // Item sizes may change the list's size, so RecyclerView may not skip relayout on adapter
        // changes.
        recyclerView!!.setHasFixedSize(false)

        // get shared preferences
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // Firebase Analytics
        val analyticsEnabled = prefs.getBoolean("analytics", false)
        // Analytics is set up only when the preference is on; otherwise viewModel.analytics keeps
        // whatever value it had.
        if (analyticsEnabled) {
            // Initialize the FirebaseApp instance.
            if (FirebaseApp.getApps(requireContext()).isEmpty()) {
                // Initializes Firebase only when no app exists yet, so repeated view creation does
                // not initialize it twice.
                FirebaseApp.initializeApp(requireContext())
            }
            // Obtain the FirebaseAnalytics instance.
            viewModel!!.analytics = FirebaseAnalytics.getInstance(requireContext())
        }
        // read the theme setting
        viewModel!!.night = prefs.getBoolean("nightMode", false)

        // Posting defers the first build until after this method has returned the view.
        Handler(Looper.getMainLooper()).post {
            setupRecyclerView(context)
        }

        // register our receiver; it is unregistered in onDestroyView() and onDestroy()
        registerReceiver()
        return rootView
    }

    /**
     * Tears down the receiver, the sticky tab event and the EventBus registration, then clears the
     * shared MainState and drops it.
     */
    override fun onDestroy() {
        // unregister receiver
        unregisterReceiver2()
        // unregister broadcast
        try {
            // Any exception from this call is caught and printed, so the rest of the teardown
            // still runs.
            requireActivity().applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Unregister from EventBus
        val event = EventBus.getDefault().getStickyEvent(MainActivity.TabSelectedEvent::class.java)
        // Removing the sticky event stops a later registration from replaying it and reopening the
        // labels dialog.
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event)
        }
        EventBus.getDefault().unregister(this)

        // reset all values
        viewModel!!.clear()
        // Any viewModel!! access after this point throws.
        viewModel= null

        super.onDestroy()
    }

    /**
     * Releases the adapter and receiver and drops view references so that the destroyed view is
     * not kept alive; onCreateView rebuilds all of them.
     */
    override fun onDestroyView() {
        // release adapter and unregister receiver
        adapter?.releaseResources()
        unregisterReceiver2()
        // reset all
        rootView = null
        recyclerView = null
        adapter = null

        super.onDestroyView()
    }

    /**
     * Shows the labels dialog for tab 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLabelEvent(event: MainActivity.TabSelectedEvent) {
        // Because the subscription is sticky, registering in onResume replays the last posted
        // event, so a tab-1 event posted earlier still opens the labels dialog.
        if (event.getTab() == 1) {
            showLabelsDialog()
        }
    }

    /**
     * Handles export/import, clearing the current label, the four sort options, and the labels
     * dialog. The result of super is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()

        // Firebase Analytics
        val analyticsEnabled = prefs.getBoolean("analytics", false)

        // Handle item selection
        when (item.itemId) {
            // Export and import both open the same support dialog.
            R.id.action_export_all_favorites, R.id.action_import_all_history -> {
                AppUtils.showSupportDialog(
                    requireActivity(), viewModel!!.night , viewModel!!.analytics, false)
            }
            R.id.action_delete_all_favorites -> {
                val helper: LocationDatabase? = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
                if (helper != null) {
                    // blur the list behind the dialog
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val renderEffect =
                            RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                        recyclerView!!.setRenderEffect(renderEffect)
                    }
                    // retrieve current label
                    viewModel!!.startTime = prefs.getLong("label", 1)
                    // The confirmation title names the current label read from preferences.
                    viewModel!!.title = helper.getLabelName(viewModel!!.startTime.toInt())
                    val alertDialogBuilder =
                        LayoutInflater.from(requireActivity()).inflate(R.layout.custom_dialog_title, null)
                    alertDialogBuilder.findViewById<ImageView>(R.id.customDialogImage)
                        .setImageDrawable(ContextCompat.getDrawable( requireActivity(),
                            if (viewModel!!.night) R.drawable.ic_delete_white_48dp
                            else R.drawable.ic_delete_black_48dp))
                    alertDialogBuilder.findViewById<TextView>(R.id.customDialogTitle).text =
                        getString(R.string.delete_all_favorites_question) +
                                " '" + viewModel!!.title + "' ?"
                    // Delete logs the action, passes the current label id to HistoryImageCleaner
                    // with "fav", shows a done snackbar and rebuilds the list.
                    val dialog = MaterialAlertDialogBuilder(requireActivity(), R.style.alertDialogStyle)
                            .setCustomTitle(alertDialogBuilder)
                            .setMessage(R.string.warning_all_will_be_gone)
                            .setPositiveButton(getString(R.string.delete)) { _: DialogInterface?, _: Int ->
                                // Firebase Analytics
                                lifecycleScope.launch {
                                    if (analyticsEnabled) {
                                        AnalyticsLogger.logContentSelect(viewModel!!.analytics!!, "Action", "deleteAllFavorites", "")
                                    }
                                }
                                // delete images for current label
                                HistoryImageCleaner.deleteImages(activity, "fav",
                                    viewModel!!.startTime)
                                AppUtils.showSnackbar(rootView!!,
                                    resources.getString(R.string.done),
                                    resources.getString(R.string.dismiss)
                                )
                                // The rebuild re-reads the label and sort order from preferences.
                                setupRecyclerView(context)
                            }
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create()
                    // Both dismissal and cancellation remove the blur, since no dialog follows
                    // this one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        dialog.setOnDismissListener { recyclerView!!.setRenderEffect(null) }
                        dialog.setOnCancelListener { recyclerView!!.setRenderEffect(null) }
                    }
                    // set dialog shape
                    dialog.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_dialog_corners))
                    // add bounce animation to dialog
                    BounceView.addAnimTo(dialog)
                    dialog.show()
                }
            }
            R.id.fav_sort_alpha_az -> {
                // Relies on onPrepareOptionsMenu having stored the menu. Each sort option unchecks
                // the other three, checks itself, saves its key and rebuilds the list.
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_za).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_desc).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_asc).setChecked(false)
                item.setChecked(true)
                editor.putString("sort_order_favorites", "ALPHA_AZ")
                editor.apply()

                setupRecyclerView(context)
            }
            R.id.fav_sort_alpha_za -> {
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_az).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_desc).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_asc).setChecked(false)
                item.setChecked(true)
                editor.putString("sort_order_favorites", "ALPHA_ZA")
                editor.apply()

                setupRecyclerView(context)
            }
            R.id.fav_sort_desc -> {
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_az).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_za).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_asc).setChecked(false)
                item.setChecked(true)
                editor.putString("sort_order_favorites", "DESC")
                editor.apply()

                setupRecyclerView(context)
            }
            R.id.fav_sort_asc -> {
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_az).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_alpha_za).setChecked(false)
                viewModel!!.menu!!.findItem(R.id.fav_sort_desc).setChecked(false)
                item.setChecked(true)
                editor.putString("sort_order_favorites", "ASC")
                editor.apply()

                setupRecyclerView(context)
            }
            R.id.label -> {
                // show labels dialog
                showLabelsDialog()
            }
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the menu for the sort handlers, and checks the item matching the saved sort order
     * only when all four sort items exist. An unknown stored value checks none of them.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        viewModel!!.menu = menu
        if (menu.findItem(R.id.fav_sort_alpha_az) != null &&
                menu.findItem(R.id.fav_sort_alpha_za) != null &&
                menu.findItem(R.id.fav_sort_desc) != null &&
                menu.findItem(R.id.fav_sort_asc) != null) {
            // get current sort order
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
            // The default makes ALPHA_AZ checked when nothing was saved.
            val sortOrder = prefs.getString("sort_order_favorites", "ALPHA_AZ")!!
            when (sortOrder) {
                "ALPHA_AZ" -> menu.findItem(R.id.fav_sort_alpha_az).setChecked(true)
                "ALPHA_ZA" -> menu.findItem(R.id.fav_sort_alpha_za).setChecked(true)
                "DESC" -> menu.findItem(R.id.fav_sort_desc).setChecked(true)
                "ASC" -> menu.findItem(R.id.fav_sort_asc).setChecked(true)
            }
        }
    }

    /**
     * Registers with EventBus, then applies the first matching flag in this order: updates,
     * delete, changes, settings, label deleted, favourite added. Every flag is reset afterwards
     * whether or not a branch ran, so each signal is handled at most once.
     */
    override fun onResume() {

        super.onResume()
        // get shared prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()

        // register event bus
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        val deleted: Boolean = prefs.getBoolean("label_deleted_in_effect", false)
        val delete = prefs.getBoolean("delete_in_effect_fav", false)
        val changes = prefs.getBoolean("changes_in_effect_fav", false)
        val changesText = prefs.getBoolean("text_changes_in_effect_fav", false)
        val updates = prefs.getBoolean("updates_in_effect_fav", false)
        // Number of times the same update is applied; it defaults to 1 and is not reset below.
        val updatesPosition = prefs.getInt("updates_in_effect_fav_repeat", 1)
        val settings = prefs.getBoolean("settings_in_effect_fav", false)
        val fav = prefs.getBoolean("fav_added", false)
        val sortOrder = prefs.getString("sort_order_favorites", null)
        // Adapter position of the changed item; -1 means no position was saved.
        val position = prefs.getInt("position", -1)
        val helper= LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        // Favourite id; 0 means no id was saved.
        val id = prefs.getLong("id", 0)

        // Triggers onPrepareOptionsMenu, so the sort check marks follow the saved order.
        requireActivity().invalidateOptionsMenu()
        // data[3] is not passed; image[0] takes that slot instead.
        if (updates && adapter != null && helper != null) {
            // update n times
            val data = helper.getFavouriteDetails(id)
            val image = helper.getFavouriteImages(id)
            // Example: updatesPosition 3 calls updateItem three times at the same position with
            // the same data.
            for (i in 1..updatesPosition)
                adapter!!.updateItem(
                    position, id.toInt(),
                    data[0], data[1],
                    data[2], image[0],
                    data[4], data[5],
                    data[6], data[7]
                )
        } else if (delete && position != -1 && adapter != null) {
            // Removes only that row; the rest of the list is not reloaded.
            adapter!!.removeItem(position)
        } else if (changes && position != -1 && id != 0L && adapter != null && helper != null) {
            val data = helper.getFavouriteDetails(id)
            val image = helper.getFavouriteImages(id)
            try {
                // An out-of-range position is caught and printed, and the method continues.
                adapter!!.updateItem(
                    position,
                    id.toInt(),
                    data[0],
                    data[1],
                    data[2], image[0],
                    data[4], data[5],
                    data[6], data[7]
                )
            } catch (indexOutOfBoundsException: IndexOutOfBoundsException) {
                indexOutOfBoundsException.printStackTrace()
            }
            // we need to refresh items if they are not in correct order
            // AZ && ZA
            if (sortOrder != null && changesText) {
                // A changed name can move an item in an alphabetical list, so the list is rebuilt.
                // Id order does not depend on text, so ASC and DESC need no rebuild.
                if (sortOrder == "ALPHA_AZ" || sortOrder == "ALPHA_ZA") {
                    Handler(Looper.getMainLooper()).post {
                        setupRecyclerView(context)
                    }
                }
            }
        } else if (settings && adapter != null) {
            // Settings changes rebuild the whole list.
            setupRecyclerView(context)
        } else if (deleted && adapter != null) {
            // update drawer text
            MainActivity.setupF(requireActivity().findViewById(R.id.drawer_layout), getString(R.string.label_all))
            // The drawer is reset to "All" text before the rebuild.
            setupRecyclerView(context)
        } else if (fav && adapter != null) {
            setupRecyclerView(context)
        }
        // Written together and applied asynchronously, clearing the signals for the next resume.
        editor.putBoolean("label_deleted_in_effect", false)
        editor.putBoolean("delete_in_effect_fav", false)
        editor.putBoolean("changes_in_effect_fav", false)
        editor.putBoolean("text_changes_in_effect_fav", false)
        editor.putBoolean("updates_in_effect_fav", false)
        editor.putBoolean("settings_in_effect_fav", false)
        editor.putBoolean("fav_added", false)
        editor.apply()
    }

    /**
     * Rebuilds the list when the favorites-dataset-changed broadcast arrives and the fav_added
     * preference is true.
     */
    private class LabelChangeReceiver(
        fragment: FavoritesFragment
    ) : BroadcastReceiver() {

        /**
         * A weak reference lets the fragment be collected while the receiver is still registered.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED") {
                val fragment = fragmentRef.get() ?: return

                // isAdded is checked before requireActivity and requireContext are used, which
                // would throw on a detached fragment.
                if (fragment.isAdded && PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity()).getBoolean("fav_added", false)) {
                    // refresh RecyclerView
                    Handler(Looper.getMainLooper()).post { fragment.setupRecyclerView(fragment.requireContext()) }
                }
            }
        }
    }

    companion object {

    }
}
