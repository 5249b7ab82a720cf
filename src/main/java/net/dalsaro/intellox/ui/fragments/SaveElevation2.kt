/*
 * Fetches elevation for the current search coordinates and stores it under the "elevation"
 * preference key and through db.setElevation for rowId.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences
import app.backup.fetchElevation
import app.kml.LocationDatabase
import java.io.IOException
import org.json.JSONException

internal suspend fun PrimaryFragment.saveElevation(
    editor: SharedPreferences.Editor,
    db: LocationDatabase,
    rowId: Long
) {
    try {
        val elevation = fetchElevation(
            requireActivity(),
            searchState!!.searchLatitude,
            searchState!!.searchLongitude
        )

        editor.putString("elevation", elevation)
        // apply() writes asynchronously, and the database call follows without waiting; a
        // fetchElevation failure skips both writes.
        editor.apply()

        db.setElevation("his", rowId.toInt(), elevation)
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
