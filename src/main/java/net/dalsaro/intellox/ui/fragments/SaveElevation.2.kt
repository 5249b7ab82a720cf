package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences
import app.backup.fetchElevation
import app.kml.LocationDatabase
import java.io.IOException
import org.json.JSONException

internal suspend fun saveElevation(
    primaryFragment: PrimaryFragment,
    editor: SharedPreferences.Editor,
    mLocationRepository: LocationDatabase,
    id: Long
) {
    try {
        // Uses the coordinates of the last search held in searchState.
        val elevation = fetchElevation(
            primaryFragment.requireActivity(), primaryFragment.searchState!!.searchLatitude,
            primaryFragment.searchState!!.searchLongitude
        )
        editor.putString("elevation", elevation)
        // Stores both the raw value and a metres label, e.g. "120" becomes "120 m".
        editor.putString("elevation_text", "$elevation m")
        editor.apply()
        // id is narrowed to Int, so values above Int.MAX_VALUE wrap.
        mLocationRepository.setElevation("his", id.toInt(), elevation)
    } catch (e: IOException) {
        // On failure no preference or database value is written.
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
