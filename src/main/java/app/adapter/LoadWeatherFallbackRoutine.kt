/*
 * Fills one card's coordinate, zoom, elevation and distance rows from a LocationEntry and shows
 * the raw coordinates instead of looking up words. Formatting and the preference read run on the
 * caller's dispatcher, and each view write is posted with launch(Dispatchers.Main). Each call
 * overwrites adapter.currentLocation from shared preferences. A NumberFormatException is logged
 * and leaves the distance row unset.
 */
package app.adapter

import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.SpeedUnits
import app.kml.LocationEntry
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.loadWeatherFallbackRoutine(
    location: LocationEntry,
    adapter: CardAdapter,
    holder: CardAdapter.CardViewHolder
) {
    try {

        val elevation = location.distance
        // A null or empty elevation hides the elevation button and label instead of showing a
        // blank value.
        if (elevation != null && elevation != "") {
            launch(Dispatchers.Main) {
                holder.coordinatesView.text = location.coordinates
                holder.zoomLevelView.text = location.zoom
            }
            // Imperial mode parses the metre string and rounds the feet to a whole number. Input
            // that is not a number is shown raw, e.g. "abc ft".
            var elevationString = (elevation + " m")
            if (adapter.isImperial) {

                elevationString = try {
                    val elevationFeet = SpeedUnits.metersToFeet(elevation.toDouble())
                    DecimalFormat("######").format(elevationFeet) + " ft"
                } catch (e: NumberFormatException) {
                    "$elevation ft".also { e.printStackTrace() }
                }

            }
            launch(Dispatchers.Main) {
                holder.elevationLevelView.text = elevationString
            }
        } else {
            launch(Dispatchers.Main) {
                holder.elevationButton.visibility = View.GONE
                holder.elevationLevelView.visibility = View.GONE
                holder.coordinatesView.text = location.coordinates
                holder.zoomLevelView.text = location.zoom
            }
        }

        val prefs =
            PreferenceManager.getDefaultSharedPreferences(adapter.context)
        adapter.currentLocation = prefs.getString("current_location", null)

        val currentLocation = adapter.currentLocation
        if (currentLocation != null) {
            try {

                // If coordinates is null, the !! throws NullPointerException, which neither catch
                // handles.
                val p2Dist = AppUtils.instance.distanceBetween(
                    currentLocation,
                    location.coordinates!!
                )
                val s2 = if (adapter.isImperial) {

                    val formatter6 = DecimalFormat("######")
                    val formatter5 = DecimalFormat("#####")
                    val p2dFeet =
                        SpeedUnits.metersToFeet(p2Dist.toDouble())
                    // Above 5280 ft the value is shown in miles, rounded to a whole number by the
                    // five-digit pattern.
                    if (p2dFeet > 5280f) {
                        val p2dMiles = SpeedUnits.feetToMiles(
                            p2dFeet
                        )
                        val p2dMilesString = formatter5.format(p2dMiles)
                        "$p2dMilesString miles"
                    } else {
                        val p2dFeetString = formatter6.format(p2dFeet)
                        "$p2dFeetString ft"
                    }

                } else {
                    // Metric distances are truncated: 1999 m gives "1 km", and exactly 1000 m is
                    // not above the threshold, so it shows "1000 m".
                    if (p2Dist > 1000f) {
                        (p2Dist / 1000).toInt().toString() + " km"
                    } else {
                        p2Dist.toInt().toString() + " m"
                    }
                }
                launch(Dispatchers.Main) {
                    holder.distanceLevelView.text = s2
                }
            } catch (e: NumberFormatException) {
                Log.e("tag", e.toString())
            }
        } else {
            launch(Dispatchers.Main) {
                holder.distanceLevelView.text = "--"
            }
        }

    } catch (e: NumberFormatException) {
        Log.e("tag", e.toString())
    }
}
