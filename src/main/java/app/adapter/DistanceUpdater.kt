/*
 * Fills one location card from a LocationEntry: it parses the entry's coordinates into the title,
 * shows or hides its stored distance, then computes the distance from the current location saved
 * in shared preferences. The work runs in the calling coroutine, while every view write is
 * launched on Dispatchers.Main as a child of the receiver scope, through the small helpers in this
 * package.
 */
package app.adapter

import android.util.Log
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.SpeedUnits
import app.kml.LocationEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.DecimalFormat

suspend fun CoroutineScope.updateDistance(
    location: LocationEntry,
    adapter: CardAdapter,
    holder: CardAdapter.CardViewHolder
) {
    // The !! requires non-null coordinates; dropLastWhile removes trailing empty parts, so
    // "12.5,-3.2," yields two elements.
    val coordinatesArray = location.coordinates!!.split(",".toRegex())
        .dropLastWhile { it.isEmpty() }.toTypedArray()
    try {
        val latitude = java.lang.Double.parseDouble(coordinatesArray[0])
        val longitude = java.lang.Double.parseDouble(coordinatesArray[1])

        val coord =
            AppUtils.formatCoordinates(latitude, longitude)

        if (location.distance != null && location.distance != "") {
            launch(Dispatchers.Main) {
                showDistanceTextOnly(holder, coord, location)
            }
            var distance = location.distance + " m"
            if (adapter.isImperial) {
                try {
                    // A pattern with no fraction or grouping prints a whole number rounded half to
                    // even, so 1234.5 becomes "1234".
                    val f = DecimalFormat("######")
                    distance = f.format(
                        SpeedUnits.metersToFeet(
                            location.distance.toDouble()
                        )
                    ) + " ft"
                } catch (e: NumberFormatException) {
                    distance = location.distance + " ft"
                    e.printStackTrace()
                }
            }

            launch(Dispatchers.Main) {
                showTitleText(holder, distance)

            }
        } else {
            launch(Dispatchers.Main) {
                hideDistanceAndShowTitle(holder, coord, location)
            }
        }

        // Get and set distance to location
        val preferencesEndOfDayReport = PreferenceManager.getDefaultSharedPreferences(adapter.context)
        // Reread for every card bound and stored on the adapter, so the adapter holds the value
        // last read here.
        adapter.currentLocation = preferencesEndOfDayReport.getString("current_location", null)

        if (adapter.currentLocation != null) {
            try {
                val distance = AppUtils.distanceBetween(adapter.currentLocation!!, location.coordinates)
                val distanceOut: String

                if (adapter.isImperial) {
                    val numberFormatAlt = DecimalFormat("######") //ft
                    val numberFormat = DecimalFormat("#####") //miles
                    //ft to miles

                    val conversionValue = SpeedUnits.metersToFeet(distance.toDouble())
                    // Only more than 5280 feet switches to miles, so exactly 5280 stays "5280 ft".
                    distanceOut = if (conversionValue > 5280) // 1 mile
                        numberFormat.format(SpeedUnits.feetToMiles(conversionValue)) + " miles"
                    else
                        numberFormatAlt.format(conversionValue) + " ft"
                } else {
                    // toInt truncates, so 2500 m shows "2 km" and 999.9 m shows "999 m".
                    distanceOut = if (distance > 1000) // 1 km
                        (distance / 1000).toInt().toString() + " km"
                    else
                        distance.toInt().toString() + " m"
                }

                launch(Dispatchers.Main) {
                    showNameText(holder, distanceOut)
                }
            } catch (nfe: NumberFormatException) {
                // A parse failure in the distance calculation is only logged, and no distance text
                // is written.
                Log.e("tag", nfe.toString())
            }
        } else {
            launch(Dispatchers.Main) {
                holder.distanceLevelView.text = "--"
            }
        }
    } catch (nfe: NumberFormatException) {
        // Unparseable latitude or longitude lands here before any launch, so the card gets no view
        // update.
        Log.e("tag", nfe.toString())
    }
}
