/*
 * Fetches elevation for lat/lon, puts it in strings[0] and passes it to db.setElevation under
 * "his" for rowId; on IO or JSON failure both stay untouched and only the trace prints.
 */
package net.dalsaro.intellox.ui.fragments

import app.backup.fetchElevation
import app.kml.LocationDatabase
import java.io.IOException
import org.json.JSONException

internal suspend fun PrimaryFragment.reverseGeocode(
    strings: Array<String>,
    lat: Double,
    lon: Double,
    db: LocationDatabase,
    rowId: Long
) {
    try {
        strings[0] = fetchElevation(requireActivity(), lat.toString().toDouble(), lon.toString().toDouble())
        db.setElevation("his", rowId.toInt(), strings[0])
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
