/*
 * Hides both elevation views, titles the card with "///" before the first element of
 * coordinatesArray, and shows the entry's zoom. The array must not be empty.
 */
package app.adapter

import android.view.View
import app.kml.LocationEntry

suspend fun hideDistanceAndShowPrefixedName(
    holder: CardAdapter.CardViewHolder,
    coordinatesArray: Array<String>,
    location: LocationEntry
) {
    holder.elevationButton.visibility = View.GONE
    holder.elevationLevelView.visibility = View.GONE
    holder.titleView.text = "///" + coordinatesArray[0]
    holder.zoomLevelView.text = location.zoom
}
