/*
 * Called by updateDistance when an entry has no stored distance: hides both elevation views and
 * shows the coordinates and zoom instead.
 */
package app.adapter

import android.view.View
import app.kml.LocationEntry

suspend fun hideDistanceAndShowTitle(
    holder: CardAdapter.CardViewHolder,
    coordinates: String,
    location: LocationEntry
) {
    holder.elevationButton.visibility = View.GONE
    holder.elevationLevelView.visibility = View.GONE
    holder.titleView.text = coordinates
    holder.zoomLevelView.text = location.zoom
}
