/*
 * Handles taps on a card's popup menu. It reads map preferences and hands each item to a map,
 * Earth, navigation, support dialog or voice-settings launcher. Preferences are read again on
 * every click, so changes apply on the next tap. Location actions try the saved "coords"
 * preference first, then the search coordinates held by SearchScreenState, and last
 * AppUtils.openInMap with the state's root view and progress bar. When the analytics preference is
 * on, logging runs as a fire-and-forget coroutine on the IO dispatcher, apart from the launch work
 * on the calling thread.
 */
package app.theme

import android.content.ComponentName
import android.content.Intent
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.kml.SearchScreenState
import app.peek.NavigationLauncher
import app.peek.EarthLauncher
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R

/**
 * Uses requireActivity, requireContext and requireView on every click, so the listener may only
 * fire while the fragment is attached and has a view; otherwise those calls throw
 * IllegalStateException.
 */
class CardMenuClickListener(private val fragment: Fragment, private val primaryDataHandler: SearchScreenState) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Never set to true, so only unmatched item ids return false and report the click as not
        // consumed.
        var status = false
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity())
        // Analytics logging is on by default when the preference was never written.
        val analytics = sharedPref.getBoolean("analytics", true)
        // Null when unset; the branches below also treat the value "0" as no saved location.
        val coords = sharedPref.getString("coords", null)
        // The zoom is stored as a string and defaults to "17".
        val globalZoom = sharedPref.getString("global_zoom", "17")


        when (menuItem.itemId) {
            R.id.card_action_compass -> {
                CoroutineScope(Dispatchers.IO).launch {
                    if (analytics)
                        AnalyticsLogger.logContentSelect(primaryDataHandler.analytics!!, "Action", "Compass", "Card_menu")
                }
                if (AppUtils.isNetworkAvailable(fragment.requireContext())) {
                    // The saved coords string is passed through as is, so it must already be in
                    // the "lat,lng" form the launcher expects.
                    if (coords != null && coords != "0") {
                        MapLauncher.launchMap(fragment.requireContext(), coords, globalZoom, primaryDataHandler.addressQuery, true, false)
                    } else if (primaryDataHandler.searchLatitude.toString() != "0.0") {
                        MapLauncher.launchMap(fragment.requireContext(), primaryDataHandler.searchLatitude.toString() + "," + primaryDataHandler.searchLongitude, globalZoom, primaryDataHandler.addressQuery, true, false)
                    } else {
                        // With no usable coordinates, the "compass" key selects what openInMap
                        // opens.
                        AppUtils.openInMap("compass", fragment.requireActivity(), primaryDataHandler.rootView!!, primaryDataHandler.progressBar!!)
                    }
                } else {
                    // Only the compass action checks network availability; the Earth and navigate
                    // branches launch without it.
                    AppUtils.showSnackbar(fragment.requireView(), fragment.requireContext().getString(R.string.no_network), fragment.requireContext().getString(R.string.dismiss))
                }
                return true
            }
            R.id.card_action_earth -> {
                CoroutineScope(Dispatchers.IO).launch {
                    if (analytics)
                        AnalyticsLogger.logContentSelect(primaryDataHandler.analytics!!, "Action", "GoogleEarthLocation", "Card_menu")
                }
                // Unlike compass and navigate, Earth has no fallback to the search coordinates.
                if (coords != null && coords != "0") {
                    val location = coords
                    EarthLauncher.openEarth(fragment.requireContext(), location, globalZoom!!)
                } else {
                    AppUtils.openInMap("earth", fragment.requireActivity(), primaryDataHandler.rootView!!, primaryDataHandler.progressBar!!)
                }
                return true
            }
            R.id.card_action_navigate -> {
                CoroutineScope(Dispatchers.IO).launch {
                    if (analytics)
                        AnalyticsLogger.logContentSelect(primaryDataHandler.analytics!!, "Action", "NavigateLocation", "Card_menu")
                }
                if (coords != null && coords != "0") {
                    val locationCoordinates = coords
                    NavigationLauncher.navigate(fragment.requireContext(), locationCoordinates, primaryDataHandler.addressQuery!!)
                } else if (primaryDataHandler.searchLatitude.toString() != "0.0") {
                    val locCoords = primaryDataHandler.searchLatitude.toString() + "," + primaryDataHandler.searchLongitude
                    NavigationLauncher.navigate(fragment.requireContext(), locCoords, primaryDataHandler.addressQuery!!)
                } else {
                    AppUtils.openInMap("navigate", fragment.requireActivity(), primaryDataHandler.rootView!!, primaryDataHandler.progressBar!!)
                }
                return true
            }
            R.id.card_action_streetview -> {
                // The Street View item opens the support dialog rather than a street-level view.
                AppUtils.showSupportDialog(fragment.requireActivity(), primaryDataHandler.isRefreshing, primaryDataHandler.analytics, false)
                return true
            }
            R.id.menu_speech_settings -> {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Try each known voice search settings screen until one opens
                val settings = arrayOf(
                        ComponentName("com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.settingsui.VoiceSearchPreferences"),
                        ComponentName("com.google.android.voicesearch", "com.google.android.voicesearch.VoiceSearchPreferences"),
                        ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.VoiceSearchPreferences"),
                        ComponentName("com.google.android.googlequicksearchbox", "com.google.android.apps.gsa.velvet.ui.settings.VoiceSearchPreferences"))
                // The toast is shown before each attempt, so every failed component adds another
                // toast. A missing component throws from startActivity and is caught here. If
                // every component fails, nothing opens but the click is still consumed.
                for (cmp in settings) {
                    try {
                        Toasty.info(fragment.requireActivity(), fragment.requireActivity().resources.getString(R.string.select_primary_language), Toast.LENGTH_SHORT, true).show()
                        intent.component = cmp
                        fragment.requireActivity().startActivity(intent)
                        break
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                return true
            }

            R.id.search_types, R.id.search_radius -> {
                AppUtils.showSupportDialog(fragment.requireActivity(), primaryDataHandler.isRefreshing, primaryDataHandler.analytics, false)
                return true
            }
            else -> {
            }
        }
        return status
    }
}
