/*
 * Writes only the coordinate title and the zoom text, and leaves the visibility of the elevation
 * views untouched.
 */
package app.adapter

import app.kml.LocationEntry

suspend fun showDistanceTextOnly(
    holder: CardAdapter.CardViewHolder,
    coordinates: String,
    location: LocationEntry
) {
    holder.titleView.text = coordinates
    holder.zoomLevelView.text = location.zoom
}
