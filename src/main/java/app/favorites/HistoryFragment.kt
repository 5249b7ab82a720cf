/*
 * Shows saved history locations from LocationDatabase in a RecyclerView and rebuilds the
 * CardAdapter through loadAndBindAdapter when the sort order changes, a local broadcast arrives,
 * delete-all is confirmed, or onResume finds change flags. Other screens signal changes through
 * default shared preferences: boolean flags plus the "position" and "id" keys. onResume reads
 * them, applies one matching update and then clears them. The options menu writes
 * "sort_order_history", which loadAndBindAdapter and onPrepareOptionsMenu both read back, so the
 * list order and the check marks agree. View-bound fields are set in onCreateView and nulled in
 * onDestroyView, so work posted for later must tolerate a missing view.
 */
package app.favorites

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import app.backup.HistoryImageCleaner
import app.kml.KmlExporter
import app.kml.KmlImporter
import app.kml.LocationDatabase
import app.theme.AnalyticsLogger
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import java.lang.ref.WeakReference
import net.dalsaro.intellox.R

class HistoryFragment : Fragment() {

    /**
     * Null until the first load and again after onDestroyView; every onResume branch checks it so
     * single-item updates only touch a list that exists.
     */
    private var cardAdapter: CardAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Captured in onPrepareOptionsMenu; the sort handlers dereference it, so they rely on that
     * callback having run first.
     */
    private var optionsMenu: Menu? = null
    /**
     * Read from the "nightMode" preference in onCreateView; it picks the delete dialog icon and is
     * handed to the importer.
     */
    private var nightMode: Boolean = false
    private var rootView: View? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * Taken in onCreate and used as the layout manager context and for image deletion.
     */
    private var hostActivity: Activity? = null
    /**
     * Keeps the fast scroller and overscroll from being attached more than once to the same
     * RecyclerView; onDestroyView resets it so a recreated view gets them again.
     */
    private var scrollDecorated: Boolean = false
    private lateinit var receiver: HistoryReceiver

    /**
     * Both launchers are registered in onCreate, since registerForActivityResult has to run before
     * the fragment is started.
     */
    private lateinit var importLauncher: ActivityResultLauncher<Intent>
    private lateinit var exportLauncher: ActivityResultLauncher<Intent>

    /**
     * Holds the fragment through a WeakReference, so the registered receiver does not keep a
     * discarded fragment reachable.
     */
    private class HistoryReceiver(fragment: HistoryFragment) : BroadcastReceiver() {

        private val fragmentRef = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            // Other actions are ignored, even if the receiver is registered with a wider filter.
            if (intent.action == "net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED") {
                // A cleared reference means the fragment is gone, and the broadcast is dropped.
                fragmentRef.get()?.let { fragment ->
                    if (fragment.isAdded && PreferenceManager
                            .getDefaultSharedPreferences(fragment.requireActivity())
                            .getBoolean("his_added", false)
                    ) {
                        // The reload is posted to the main looper so the adapter and RecyclerView
                        // are only changed on the main thread, after the current message finishes.
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            fragment.refreshFromBroadcast()
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the adapter from the database in the stored sort order. "ASC" and "DESC" sort by
     * "_id", and "ALPHA_AZ" and "ALPHA_ZA" sort by "location_name". Any other stored value leaves
     * the current adapter in place, but the fast scroller and the overscroll set-up still run
     * once per view.
     */
    private fun loadAndBindAdapter(ctx: Context?) {
        // The view may already be destroyed when a posted reload runs, so this returns without
        // touching the database.
        val recycler = recyclerView ?: return
        // Shared helper instance, so each reload queries the same database object.
        val database = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // With no stored value the list falls back to "DESC", which matches the check mark
        // onPrepareOptionsMenu sets by default.
        val sortOrder = preferences.getString("sort_order_history", "DESC")

        when (sortOrder) {
            "ASC", "DESC" -> {
                // For "ASC" and "DESC" the stored value doubles as the SQL direction, for example
                // "ASC" becomes getSortedLocations("_id", "ASC").
                cardAdapter = CardAdapter(
                    requireActivity(),
                    ctx!!,
                    database.getSortedLocations("_id", sortOrder).toMutableList()
                )

                recycler.adapter = cardAdapter

                // A new layout manager and animator are attached on every reload along with the
                // new adapter.
                recycler.layoutManager = LinearLayoutManager(hostActivity)
                recycler.itemAnimator = DefaultItemAnimator()
            }

            "ALPHA_AZ" -> {
                cardAdapter = CardAdapter(
                    requireActivity(),
                    ctx!!,
                    database.getSortedLocations("location_name", "ASC").toMutableList()
                )

                recycler.adapter = cardAdapter

                recycler.layoutManager = LinearLayoutManager(hostActivity)
                recycler.itemAnimator = DefaultItemAnimator()
            }

            "ALPHA_ZA" -> {
                cardAdapter = CardAdapter(
                    requireActivity(),
                    requireContext(),
                    database.getSortedLocations("location_name", "DESC").toMutableList()
                )

                recycler.adapter = cardAdapter

                recycler.layoutManager = LinearLayoutManager(hostActivity)
                recycler.itemAnimator = DefaultItemAnimator()
            }
        }

        if (!scrollDecorated) {
            // The fast scroller is built only here, inside the once-per-view guard.
            FastScrollerBuilder(recycler).build()
            // Adds the overscroll bounce at both ends of the vertical list.
            OverScrollDecoratorHelper.setUpOverScroll(recycler, 0)
            scrollDecorated = true
        }
    }

    /**
     * Used by HistoryReceiver; it and the three wrappers below all delegate to loadAndBindAdapter
     * with the current context and differ only in their caller.
     */
    private fun refreshFromBroadcast() {
        loadAndBindAdapter(context)
    }

    private fun reloadListDeferred() {
        loadAndBindAdapter(context)
    }

    private fun reloadListOnDataChange() {
        loadAndBindAdapter(context)
    }

    private fun reloadListOnSortChange() {
        loadAndBindAdapter(context)
    }

    /**
     * Exports only when the picker returned RESULT_OK with an Intent that carries a data Uri; a
     * cancel or a missing Uri does nothing.
     */
    private fun handleExportResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null && result.data!!.data != null) {
            KmlExporter.exportAllLocations(
                requireActivity(), result.data
            )
        }
    }

    private fun handleImportResult(result: ActivityResult) {
        // Uses the same guard as export; the whole result Intent, not just its Uri, goes to the
        // importer with the root view and nightMode.
        if (result.resultCode == Activity.RESULT_OK && result.data != null && result.data!!.data != null) {
            KmlImporter.startImport(
                requireActivity(), rootView!!, nightMode, result.data!!, 0L
            )
        }
    }

    /**
     * Runs from the dialog's positive button. If analytics is enabled but not yet created, for
     * example after the preference was switched on while this view existed, it is started first so
     * analytics!! below has a value.
     */
    private fun onDeleteAllConfirmed(analyticsEnabled: Boolean, d: DialogInterface, which: Int) {
        if (analyticsEnabled && analytics == null) startAnalytics()
        // The analytics event is logged in a coroutine tied to the fragment lifecycle, while the
        // deletion, snackbar and reload below run straight away.
        lifecycleScope.launch {
            if (analyticsEnabled) {
                AnalyticsLogger.logContentSelect(analytics!!, "Action", "deleteAllHistory", "")
            }
        }
        // Deletes history images under the "his" key, then the list is rebuilt from the database
        // so it shows the new contents.
        HistoryImageCleaner.deleteImages(hostActivity, "his", 0L)
        AppUtils.showSnackbar(
            rootView!!,
            resources.getString(R.string.done),
            resources.getString(R.string.dismiss)
        )
        loadAndBindAdapter(context)
    }

    private fun startAnalytics() {
        // The default FirebaseApp is created only when none exists, since
        // FirebaseAnalytics.getInstance needs one.
        if (FirebaseApp.getApps(requireContext()).isEmpty()) {
            FirebaseApp.initializeApp(requireContext())
        }
        analytics = FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * Removes the blur set when the delete dialog opened; these listeners are attached only on API
     * 31 and above, where the blur was applied.
     */
    private fun onDeleteDialogDismissed(dialog: DialogInterface) {
        recyclerView!!.setRenderEffect(null)
    }

    private fun onDeleteDialogCancelled(dialog: DialogInterface) {
        recyclerView!!.setRenderEffect(null)
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each view has exactly one
     * registration.
     */
    private fun registerHistoryReceiver() {
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(receiver, IntentFilter("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"))
    }

    private fun unregisterHistoryReceiver() {
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(receiver)
    }

    /**
     * The launchers and the receiver are created once per fragment instance, before any view
     * exists, and survive view recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        importLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleImportResult(it)
            }

        exportLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleExportResult(it)
            }

        receiver = HistoryReceiver(this)
        hostActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        super.setHasOptionsMenu(true)

        val v = inflater.inflate(
            R.layout.location_list_layout, container, false
        )

        rootView = v

        recyclerView = v.findViewById(R.id.location_list_recyclerview)

        // Keeps up to 24 off-screen item views cached so scrolling back does not rebind them.
        recyclerView!!.setItemViewCacheSize(24)

        // The list's size depends on its contents, which change on every reload.
        recyclerView!!.setHasFixedSize(false)

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        val analyticsEnabled = preferences.getBoolean("analytics", false)

        // FirebaseAnalytics is created only when the user enabled analytics; otherwise analytics
        // stays null.
        if (analyticsEnabled) startAnalytics()

        nightMode = preferences.getBoolean("nightMode", false)

        // The first load is posted, so it runs after onCreateView returns and the view is in
        // place.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            reloadListDeferred()
        }
        registerHistoryReceiver()

        return v
    }

    override fun onDestroy() {
        // Any exception from unregistering is printed and swallowed, so super.onDestroy always
        // runs.
        try {
            requireActivity().applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The adapter releases its resources before its reference and the view references are
        // dropped.
        cardAdapter?.releaseResources()

        unregisterHistoryReceiver()

        rootView = null
        recyclerView = null
        // Reset so the next onCreateView decorates its new RecyclerView.
        scrollDecorated = false
        cardAdapter = null

        super.onDestroyView()
    }

    /**
     * Each sort item unchecks the other three, checks itself, stores its key and reloads.
     * SharedPreferences.apply updates the in-memory value at once, so loadAndBindAdapter already
     * reads the new order.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        val analyticsEnabled = preferences.getBoolean("analytics", false)
        when (item.itemId) {

            R.id.action_import_all_history, R.id.action_export_all_history -> {
                // Import and export both open the support dialog rather than a file picker.
                AppUtils.showSupportDialog(requireActivity(), nightMode, analytics, false)
            }

            R.id.hist_sort_alpha_az -> {
                optionsMenu!!.findItem(R.id.hist_sort_alpha_za).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_desc).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_asc).isChecked = false
                item.isChecked = true
                editor.putString("sort_order_history", "ALPHA_AZ")
                editor.apply()
                loadAndBindAdapter(context)
            }

            R.id.hist_sort_alpha_za -> {
                optionsMenu!!.findItem(R.id.hist_sort_alpha_az).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_desc).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_asc).isChecked = false
                item.isChecked = true
                editor.putString("sort_order_history", "ALPHA_ZA")
                editor.apply()
                loadAndBindAdapter(context)
            }

            R.id.hist_sort_asc -> {
                optionsMenu!!.findItem(R.id.hist_sort_alpha_az).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_alpha_za).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_desc).isChecked = false
                item.isChecked = true
                editor.putString("sort_order_history", "ASC")
                editor.apply()
                loadAndBindAdapter(context)
            }

            R.id.hist_sort_desc -> {
                optionsMenu!!.findItem(R.id.hist_sort_alpha_az).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_alpha_za).isChecked = false
                optionsMenu!!.findItem(R.id.hist_sort_asc).isChecked = false
                item.isChecked = true
                editor.putString("sort_order_history", "DESC")
                editor.apply()
                loadAndBindAdapter(context)
            }

            R.id.action_delete_all_history -> {

                // RenderEffect exists only on API 31 and above, so older devices show the dialog
                // over an unblurred list; the radius is 10 px on both axes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val blur: RenderEffect =
                        RenderEffect.createBlurEffect(10.0f, 10.0f, Shader.TileMode.CLAMP)
                    recyclerView!!.setRenderEffect(blur)
                }

                // Inflated with no parent because the dialog builder takes over the title view.
                val customDialogTitle =
                    LayoutInflater.from(requireActivity()).inflate(R.layout.custom_dialog_title, null)

                val customDialogImage = customDialogTitle.findViewById<ImageView>(
                    R.id.customDialogImage
                )

                customDialogImage.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireActivity(),
                        if (nightMode)
                            R.drawable.ic_delete_white_48dp
                        else
                            R.drawable.ic_delete_black_48dp
                    )
                )

                customDialogTitle.findViewById<TextView>(R.id.customDialogTitle)
                    .setText(getString(R.string.delete_all_history_question))

                // The negative button has a null listener, so it only dismisses the dialog, and
                // the dismiss listener then clears the blur.
                val alertDialog =
                    MaterialAlertDialogBuilder(requireActivity(), R.style.alertDialogStyle)
                        .setCustomTitle(customDialogTitle)
                        .setMessage(R.string.warning_all_will_be_gone)
                        .setPositiveButton(
                            getString(R.string.delete)
                        ) { d, which ->
                            onDeleteAllConfirmed(
                                analyticsEnabled, d, which
                            )
                        }
                        .setNegativeButton(
                            getString(R.string.cancel), null
                        )
                        .create()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alertDialog.setOnDismissListener { dialog -> onDeleteDialogDismissed(dialog) }

                    alertDialog.setOnCancelListener { dialog -> onDeleteDialogCancelled(dialog) }
                }

                alertDialog.window?.setBackgroundDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.rounded_dialog_corners)
                )

                // The bounce animation is attached before show() so it applies when the dialog
                // first appears.
                BounceView.addAnimTo(alertDialog)
                alertDialog.show()
            }
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu is kept for the sort handlers in onOptionsItemSelected.
        optionsMenu = menu

        // All four sort items must be present before any is touched; otherwise the check marks are
        // left alone.
        if (menu.findItem(R.id.hist_sort_alpha_az) != null && menu.findItem(R.id.hist_sort_alpha_za) != null && menu.findItem(
                R.id.hist_sort_desc
            ) != null && menu.findItem(R.id.hist_sort_asc) != null
        ) {
            // A stored value other than the four known ones checks no item.
            when (PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .getString("sort_order_history", "DESC")!!) {
                "ALPHA_AZ" -> menu.findItem(R.id.hist_sort_alpha_az)
                    .setChecked(true)

                "ALPHA_ZA" -> menu.findItem(R.id.hist_sort_alpha_za)
                    .setChecked(true)

                "ASC" -> menu.findItem(R.id.hist_sort_asc).setChecked(true)
                "DESC" -> menu.findItem(R.id.hist_sort_desc).setChecked(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        val deletedInEffect =
            preferences.getBoolean("delete_in_effect_hist", false)
        val changesInEffect =
            preferences.getBoolean("changes_in_effect_hist", false)
        val textChangedInEffect =
            preferences.getBoolean("text_changes_in_effect_hist", false)
        val updatesInEffect =
            preferences.getBoolean("updates_in_effect_hist", false)
        val settingsInEffect =
            preferences.getBoolean("settings_in_effect_hist", false)
        val hisAdded = preferences.getBoolean("his_added", false)
        val sortOrder = preferences.getString("sort_order_history", null)
        // -1 means no list position was recorded.
        val position = preferences.getInt("position", -1)
        val database = LocationDatabase.LocationOpenHelper.getInstance(requireActivity())
        // 0 means no location id was recorded, which blocks the single-item update branch.
        val locationId = preferences.getLong("id", 0L)

        // Invalidating the menu makes onPrepareOptionsMenu run again, so the check marks match the
        // stored sort order.
        requireActivity().invalidateOptionsMenu()

        // Only the first matching branch runs. If the delete and change flags are both set with
        // position 3, item 3 is removed and no update happens, and both flags are still cleared
        // below.
        when {
            // A general data update rebuilds the whole list, posted so it runs after onResume
            // returns.
            updatesInEffect && cardAdapter != null -> {
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    reloadListOnDataChange()
                }
            }

            deletedInEffect && position != -1 && cardAdapter != null -> {
                cardAdapter!!.removeItem(position)
            }

            // Rewrites one card in place from the location's details; slots 0 to 6 of the details
            // and the first image are passed to updateItem.
            changesInEffect && position != -1 && locationId != 0L && cardAdapter != null -> {
                val cursor = database.getLocationDetails(locationId)
                val locationImages = database.getLocationImages(locationId)
                // If the details or the image list are too short, the exception is printed and the
                // card keeps its old contents.
                try {
                    cardAdapter!!.updateItem(
                        position,
                        locationId.toInt(),
                        cursor[0] as String,
                        cursor[1] as String,
                        cursor[2] as String,
                        locationImages[0] as String,
                        cursor[3] as String,
                        cursor[4] as String,
                        cursor[5] as String,
                        cursor[6] as String
                    )
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }

                // Under alphabetical sorting an edited name can move the card, so the whole list
                // is reloaded. Under "ASC" or "DESC" the order depends only on _id, so the
                // in-place update is enough.
                if (sortOrder != null && textChangedInEffect && (sortOrder == "ALPHA_AZ" || sortOrder == "ALPHA_ZA")) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        reloadListOnSortChange()
                    }
                }
            }

            // && binds tighter than ||, so either flag with an existing adapter triggers a full
            // rebuild.
            settingsInEffect && cardAdapter != null || hisAdded && cardAdapter != null -> {
                loadAndBindAdapter(context)
            }
        }

        // The change flags are consumed once per resume
        editor.putBoolean("delete_in_effect_hist", false)
        editor.putBoolean("changes_in_effect_hist", false)
        editor.putBoolean("text_changes_in_effect_hist", false)
        editor.putBoolean("updates_in_effect_hist", false)
        editor.putBoolean("settings_in_effect_hist", false)
        editor.putBoolean("his_added", false)
        // Flags are cleared even when no branch ran, for example when cardAdapter was still null;
        // in that case the posted first load reads the current database anyway.
        editor.apply()
    }

    companion object
}
