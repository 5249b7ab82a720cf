/*
 * Fills a card's views with a location entry's details and, when it can, its distance from the
 * saved current location. An entry with no elevation only gets its coordinates and zoom shown,
 * with the elevation views hidden. Otherwise it shows forecast details, pulls the "ll" part out of
 * the coordinates, reads "current_location" from preferences into the adapter, and formats the
 * distance in imperial or metric units. Every write to the holder is launched on Dispatchers.Main.
 */
package app.adapter

import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.SpeedUnits
import app.kml.LocationEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.regex.Pattern

/**
 * Fills the card with the entry's details and its distance from the stored current location.
 */
fun CoroutineScope.fetchDistanceCoroutine(
        locEnt: LocationEntry,
        myAdapter: CardAdapter,
        holder: CardAdapter.CardViewHolder
) {
	if (locEnt.elevation == null || locEnt.elevation == "") {
		launch(Dispatchers.Main) {
			holder.elevationButton.visibility = View.GONE
			holder.elevationLevelView.visibility = View.GONE
			holder.coordinatesView.text = locEnt.coordinates
			holder.zoomLevelView.text = locEnt.zoomLevel
		}
	} else {
		launch(Dispatchers.Main) {
			showForecastDetails(holder, locEnt, myAdapter)
		}
		val patternCoordinates = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")//search "&" or "?" then "ll" then any character (reluctantly) until next "&", "?" or the end
		val matcherC = patternCoordinates.matcher(locEnt.coordinates.toString())
		// With no "ll" match, the distance view is left unchanged.
		if (matcherC.find()) {
			// Substring of results
			val mRes = matcherC.group(0)!!
			// Drops the leading separator, "ll" and one more character, e.g. "&ll=12.3,45.6"
			// becomes "12.3,45.6".
			val locationLocEntString = mRes.substring(4)
			var dist: Float
			val distanceFromLastLocation = arrayOfNulls<String>(1)
			val sharedPref = PreferenceManager.getDefaultSharedPreferences(myAdapter.context)
			myAdapter.currentLocation = sharedPref.getString("current_location", null)

			if (myAdapter.currentLocation != null) {
				try {
					dist = AppUtils.distanceBetween(myAdapter.currentLocation!!, locationLocEntString)
					if (myAdapter.imperial) {
						val form: NumberFormat = DecimalFormat("######")
						val distSmall: NumberFormat = DecimalFormat("#####")
						val ft = SpeedUnits.Converter.metersToFeet(dist.toDouble())
						val mi = SpeedUnits.Converter.feetToMiles(ft)
						// 5280 ft is one mile, e.g. 2000 m is about 6562 ft, or about 1.24 mi,
						// printed as "1 miles".
						distanceFromLastLocation[0] = if (ft > 5280.0) {
							distSmall.format(mi) + " miles"
						} else {
							form.format(ft) + " ft"
						}
					} else {
						// For example, 2500 m gives "2 km", and exactly 1000 gives "1000 m".
						distanceFromLastLocation[0] = if (dist > 1000) {
							(dist / 1000).toInt().toString() + " km"
						} else {
							dist.toInt().toString() + " m"
						}
					}
					launch(Dispatchers.Main) {
						holder.distanceLevelView.text = distanceFromLastLocation[0]
					}
				} catch (e: NumberFormatException) {
					// The distance view keeps its old text.
					Log.e("tag", e.toString())
				}
			} else {
				launch(Dispatchers.Main) {
					holder.distanceLevelView.text = "--"
				}
			}
		}
	}
}
