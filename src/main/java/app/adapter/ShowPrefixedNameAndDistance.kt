/*
 * Titles the card with "///" and the first element of coordinatesArray, sets the zoom text, and
 * puts the stored distance in the elevation view. The distance is converted to whole feet when the
 * adapter is imperial. Non-numeric text keeps an " ft" suffix.
 */
package app.adapter

import app.backup.SpeedUnits
import app.kml.LocationEntry
import java.text.DecimalFormat

suspend fun showPrefixedNameAndDistance(
    coordinatesArray: Array<String>,
    holder: CardAdapter.CardViewHolder,
    location: LocationEntry,
    adapter: CardAdapter
) {
    holder.titleView.text = "///" + coordinatesArray[0]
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
