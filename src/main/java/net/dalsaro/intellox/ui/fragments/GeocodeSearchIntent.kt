/*
 * Turns a three-word address into coordinates and starts GeocodeAddressIntentService with them,
 * using fetch type 2 and the fragment's address receiver. It also records the coordinates and a
 * search type in the caller's preferences editor. If the conversion throws IOException or
 * JSONException, it posts a snackbar on the main thread and starts the caller's forwardIntent with
 * the raw search text instead. Every path sets "type" from isFromChip and applies the editor.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.Intent
import android.content.SharedPreferences
import app.backup.AppUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import org.json.JSONException

internal suspend fun geocodeSearchIntent(
    geocoder: String,
    primaryFragment: PrimaryFragment,
    editor: SharedPreferences.Editor,
    isFromChip: Boolean,
    forwardIntent: Intent
) {
    // Resolve the three-word address to coordinates; if that fails, the plain text search is sent instead.
    try {
        // An IOException or JSONException from this call skips every step below and goes to the
        // matching catch branch.
        val default =
            AppUtils.convertFromWords(geocoder, primaryFragment.requireContext())
        // The reply is split on commas, and trailing empty pieces are dropped; for example,
        // "51.5,-0.12," gives ["51.5", "-0.12"], so the latitude is 51.5 and the longitude is
        // -0.12.
        val coords =
            default.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        val latitude: Double = coords[0].toDouble()
        val longitude: Double = coords[1].toDouble()
        val addressIntent =
            Intent(primaryFragment.activity, GeocodeAddressIntentService::class.java)
        // searchState must already be set, or the !! throws; the service's results go to this
        // receiver.
        addressIntent.putExtra("net.dalsaro.intellox.RECEIVER", primaryFragment.searchState!!.addressReceiver)
        addressIntent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
        addressIntent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", latitude.toString().toDouble())
        addressIntent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", longitude.toString().toDouble())
        primaryFragment.requireActivity().startService(addressIntent)
        // The coordinates are stored as "lat,lng", the same comma form that whatThreeWordsLookup
        // splits back into two doubles.
        editor.putString("coords", latitude.toString() + "," + longitude.toString())
        editor.putString("image", "his")
        // Searches started from a chip are stored as "search" and all others as "none"; both catch
        // branches repeat this rule.
        if (isFromChip) editor.putString("type", "search")
        else editor.putString("type", "none")
        editor.apply()
    } catch (e: IOException) {
        e.printStackTrace()
        // A new Main-dispatcher scope runs the snackbar on the UI thread, and this function does
        // not wait for it.
        CoroutineScope(Dispatchers.Main).launch { showNoValidWordsError(primaryFragment) }
        // The fallback sends the typed text as a location name; the target and any other extras of
        // forwardIntent come from the caller.
        forwardIntent.putExtra(
            "net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA",
            primaryFragment.searchState!!.searchInput!!.text.toString()
        )
        if (isFromChip) editor.putString("type", "search")
        else editor.putString("type", "none")
        editor.apply()
        // The "coords" and "image" keys are not written on this path, so any earlier values stay.
        primaryFragment.requireActivity().startService(forwardIntent)
    } catch (e: JSONException) {
        e.printStackTrace()
        // This branch differs from the IOException branch only in which snackbar helper it calls.
        CoroutineScope(Dispatchers.Main).launch { showNoValidWordsErrorRetry(primaryFragment) }
        forwardIntent.putExtra(
            "net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA",
            primaryFragment.searchState!!.searchInput!!.text.toString()
        )
        if (isFromChip) editor.putString("type", "search")
        else editor.putString("type", "none")
        editor.apply()
        primaryFragment.requireActivity().startService(forwardIntent)
    }
}
