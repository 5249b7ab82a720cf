/*
 * Writes a card's coordinates, zoom and elevation straight to the holder's views, so unlike the
 * coroutine routines it must run on the main thread. Imperial mode shows whole feet, or the raw
 * value with " ft" when it is not a number.
 */
package app.adapter

import app.backup.SpeedUnits
import app.kml.LocationEntry
import java.text.DecimalFormat

fun showForecastDetails(
    holder: CardAdapter.CardViewHolder,
    location: LocationEntry,
    adapter: CardAdapter
) {
    holder.coordinatesView.text = location.coordinates
    holder.zoomLevelView.text = location.zoom


    var e = (location.distance + " m")
    if (adapter.isImperial) {

        e = try {
            val elevationFeet = SpeedUnits.metersToFeet(location.distance.toDouble())
            DecimalFormat("######").format(elevationFeet) + " ft"
        } catch (ee: NumberFormatException) {
            "${location.distance} ft".also { ee.printStackTrace() }
        }

    }

    holder.elevationLevelView.text = e
}
