/*
 * Writes the coordinate title and the zoom text, then the stored distance to the elevation view.
 * The distance is shown in metres as given, or in whole feet when the adapter is imperial. Text
 * that is not a number is kept as-is with " ft".
 */
package app.adapter

import app.backup.SpeedUnits
import app.kml.LocationEntry
import java.text.DecimalFormat

suspend fun showDistanceLabels(
    holder: CardAdapter.CardViewHolder,
    coordinates: String,
    location: LocationEntry,
    adapter: CardAdapter
) {
    holder.titleView.text = coordinates
    holder.zoomLevelView.text = location.zoom
    var distance = location.distance + " m"
    if (adapter.isImperial) {
        try {
            val f = DecimalFormat("######")
            distance = f.format(SpeedUnits.metersToFeet(location.distance.toDouble())) + " ft"
        } catch (e: NumberFormatException) {
            distance = location.distance + " ft"
            e.printStackTrace()
        }

    }
    holder.elevationLevelView.text = distance
}
