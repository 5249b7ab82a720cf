/*
 * Fetches the elevation at the search position, saves it with a metre-suffixed text to preferences
 * and to the "his" record for route_id, then updates the elevation view on the main thread. An IO
 * or JSON failure is printed, and nothing after the failing step runs.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences

import app.backup.fetchElevation
import app.kml.LocationDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.IOException

import org.json.JSONException

suspend fun saveElevation(
    fragment: PrimaryFragment,
    editor: SharedPreferences.Editor,
    locationDB: LocationDatabase,
    route_id: Long
) {
    try {
        val elevation =
            fetchElevation(
                fragment.activity!!,
                fragment.searchState!!.searchLatitude,
                fragment.searchState!!.searchLongitude
            )
        val elevation_text = "$elevation m"
        // The saved text always ends in " m", even when showDistanceText shows feet.
        editor.putString("elevation", elevation)
        editor.putString("elevation_text", elevation_text)
        editor.apply()
        // Save elevation information into the database
        // id is narrowed to Int, so values above Int.MAX_VALUE wrap.
        locationDB.setElevation("his", route_id.toInt(), elevation)
        CoroutineScope(Dispatchers.Main).launch {
            showDistanceText(fragment, elevation)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
