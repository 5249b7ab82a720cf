/*
 * Turns off the up arrow and titles the collapsing toolbar with the location name looked up by
 * type and id. It hides the image, share and export menu items and paints the toolbar in the given
 * colour.
 */
package net.dalsaro.intellox.ui.activities

import app.kml.LocationDatabase
import net.dalsaro.intellox.R

suspend fun toolbarUpdateCoroutine(activity: LocationDetailActivity, database: LocationDatabase, color: Int) {
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    val toolbarLayout = LocationDetailActivity.getCollapsingToolbar(activity)
    toolbarLayout!!.title =
        database.getLocationName(LocationDetailActivity.getLocationType(activity)!!, LocationDetailActivity.getLocationId(activity).toInt())
    // getMenu must already return a menu, or !! throws before any item is hidden.
    LocationDetailActivity.getMenu(activity)!!.findItem(R.id.menu_image).isVisible = false
    LocationDetailActivity.getMenu(activity)!!.findItem(R.id.menu_share).isVisible = false
    LocationDetailActivity.getMenu(activity)!!.findItem(R.id.menu_export).isVisible = false
    LocationDetailActivity.getCollapsingToolbar(activity)!!.setBackgroundColor(color)
}
