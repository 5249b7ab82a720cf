/*
 * Fills the primary screen from a geocoded Address and records the result. The address line
 * becomes the title, and if "current_location" is stored, a distance to the search point is
 * computed and formatted in imperial or metric units. Elevation, zoom and the coordinate subtitle
 * are filled from preferences and coordFormat. Address, coords, country code and distance are
 * written through the shared editor, and a database row is added when "auto_add_current_location"
 * is on. searchLatitude and searchLongitude are read but never set here, so the caller must set
 * them first. The what3words lookup and elevation saving run in detached IO coroutines that invoke
 * does not wait for.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences
import android.location.Address
import android.view.View
import app.kml.LocationDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.backup.AppUtils
import app.backup.SpeedUnits.Converter
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import net.dalsaro.intellox.R

internal class AddressSaver(
    private val fragment: PrimaryFragment,
    private val address: Address,
    private val receiver: PrimaryFragment.AddressResultReceiver,
    private val editor: SharedPreferences.Editor,
    private val coordFormat: String?,
    private val locationType: String?,
    private val apiKey: String?,
) {
	suspend operator fun invoke() {
		PrimaryFragment.getLoadingView(fragment).visibility = View.VISIBLE
		PrimaryFragment.getSearchState(fragment).titleView.visibility = View.VISIBLE
		PrimaryFragment.getSearchState(fragment).subtitleView.visibility = View.VISIBLE
		PrimaryFragment.getSearchState(fragment).addressQuery = address.getAddressLine(0)
		// A null address line stays null; only an empty one is replaced by the no_adr_found text.
		if (PrimaryFragment.getSearchState(fragment).addressQuery != null) if (PrimaryFragment.getSearchState(fragment).addressQuery == "") PrimaryFragment.getSearchState(fragment).addressQuery = fragment.context!!.getString(R.string.no_adr_found)
		val currentLocation = receiver.preferences.getString("current_location", null)
		if (currentLocation != null) {
			val elevation = receiver.preferences.getString("elevation", null)
			// j1 is treated as meters: it is stored raw under "distance" and then formatted for
			// the distance readout.
			val j1 = AppUtils.distanceBetween(
				currentLocation,
				"${PrimaryFragment.getSearchState(fragment).searchLatitude},${PrimaryFragment.getSearchState(fragment).searchLongitude}"
			)
			editor.putString("distance", j1.toString())
			val dis: String
			// When imperial is set, distance uses feet and miles. Otherwise it uses truncated
			// metric: 1500 m gives "1 km" and 800 m gives "800 m".
			if (PrimaryFragment.getSearchState(fragment).isImperial) {
				// Neither pattern has fraction digits, so DecimalFormat rounds to a whole number,
				// half-even; for example, 1.6 miles shows as "2 miles". Above 5280 ft the readout
				// switches to miles.
				val format: NumberFormat = DecimalFormat("######")
				val format1: NumberFormat = DecimalFormat("#####")
				val a3 = Converter.metersToFeet(j1.toDouble())
				dis = if (a3 > 5280) format1.format(Converter.feetToMiles(a3)) + " miles" else "${format.format(a3)} ft"
			} else dis = if (j1 > 1000) (j1 / 1000).toInt().toString() + " km" else "${j1.toInt()} m"
			// Zoom falls back to "17" when "global_zoom" is unset, and the elevation readout falls
			// back to "--".
			PrimaryFragment.getZoomView(fragment).text = receiver.preferences.getString("global_zoom", "17")
			if (elevation != null) PrimaryFragment.getElevationView(fragment).text = if (PrimaryFragment.getSearchState(fragment).isImperial) "${DecimalFormat("######").format(Converter.metersToFeet(elevation.toDouble()))} ft" else "$elevation m"
			else PrimaryFragment.getElevationView(fragment).text = "--"
			PrimaryFragment.getDistanceView(fragment).text = dis
			// coordFormat picks the subtitle: "dms" formats through AppUtils, "w3w" hands off to a
			// background lookup, and any other value, null included, shows plain "lat,lon".
			when (coordFormat) {
				"dms" -> PrimaryFragment.getSearchState(fragment).subtitleView.text = AppUtils.formatCoordinates(PrimaryFragment.getSearchState(fragment).searchLatitude, PrimaryFragment.getSearchState(fragment).searchLongitude)
				"w3w" -> {
					val words = arrayOfNulls<String>(1)
					// This coroutine has its own scope and is not awaited, so it can outlive this
					// call; apiKey!! is evaluated inside it, so a null key fails there rather than
					// in invoke.
					CoroutineScope(Dispatchers.IO).launch { fetchWhat3WordsAddress(words, fragment, apiKey!!, editor, elevation) }
				}
				else -> PrimaryFragment.getSearchState(fragment).subtitleView.text = "${PrimaryFragment.getSearchState(fragment).searchLatitude},${PrimaryFragment.getSearchState(fragment).searchLongitude}"
			}
		} else {
			var elevation = "--"
			val set = receiver.preferences.getString("elevation", null)
			PrimaryFragment.getZoomView(fragment).text = receiver.preferences.getString("global_zoom", "17")
			if (set != null) elevation = if (PrimaryFragment.getSearchState(fragment).isImperial) "${DecimalFormat("######").format(Converter.metersToFeet(set.toDouble()))} ft" else "$set m"
			PrimaryFragment.getElevationView(fragment).text = elevation
			when (coordFormat) {
				"dms" -> PrimaryFragment.getSearchState(fragment).subtitleView.text = AppUtils.formatCoordinates(PrimaryFragment.getSearchState(fragment).searchLatitude, PrimaryFragment.getSearchState(fragment).searchLongitude)
				"w3w" -> {
					val words = arrayOfNulls<String>(1)
					// Without a current location, the retry variant is called instead and gets the
					// raw stored elevation string.
					CoroutineScope(Dispatchers.IO).launch { fetchWhat3WordsAddressRetry(words, fragment, apiKey!!, editor, set) }
				}
				else -> PrimaryFragment.getSearchState(fragment).subtitleView.text = "${PrimaryFragment.getSearchState(fragment).searchLatitude},${PrimaryFragment.getSearchState(fragment).searchLongitude}"
			}
			// With no current location there is no distance, so any earlier stored value is
			// removed.
			editor.putString("distance", null)
		}
		editor.apply()
		// elevation_text always carries a metre suffix, even when imperial units are shown on
		// screen.
		val elevation = receiver.preferences.getString("elevation", null)
		if (elevation != null) {
			editor.putString("elevation_text", "$elevation m")
			editor.apply()
		}
		AppUtils.animateView(PrimaryFragment.getSearchState(fragment).subtitleView, "BounceInDown")
		PrimaryFragment.getSearchState(fragment).titleView.text = PrimaryFragment.getSearchState(fragment).addressQuery
		AppUtils.animateView(PrimaryFragment.getSearchState(fragment).titleView, "BounceInDown")
		editor.putString("address", PrimaryFragment.getSearchState(fragment).addressQuery)
		editor.putString("coords", "${PrimaryFragment.getSearchState(fragment).searchLatitude},${PrimaryFragment.getSearchState(fragment).searchLongitude}")
		val auto = receiver.preferences.getBoolean("auto_add_current_location", false)
		// db may be null; then, as with the setting off, nothing is inserted and "id" keeps its
		// earlier value.
		val db = LocationDatabase.getInstance(fragment.activity!!)
		PrimaryFragment.getSearchState(fragment).countryCode = address.countryCode
		// Lowercased with the root locale. The same value is stored, used for the flag, and
		// written to the row.
		if (PrimaryFragment.getSearchState(fragment).countryCode != null) PrimaryFragment.getSearchState(fragment).countryCode = PrimaryFragment.getSearchState(fragment).countryCode!!.lowercase(Locale.ROOT)
		editor.putString("country_code", PrimaryFragment.getSearchState(fragment).countryCode)
		if (auto && db != null) {
			// insertLocation returns a Long id; the setters get it narrowed to Int, while the full
			// Long is stored under "id".
			val id = db.insertLocation(
				PrimaryFragment.getSearchState(fragment).addressQuery,
				"${PrimaryFragment.getSearchState(fragment).searchLatitude},${PrimaryFragment.getSearchState(fragment).searchLongitude}",
				locationType
			)
			if (PrimaryFragment.getSearchState(fragment).countryCode != null) db.setCountryCode(id.toInt(), PrimaryFragment.getSearchState(fragment).countryCode!!, "his")
			// what3words is read from preferences as they stand now, while the lookup launched
			// above may still be running.
			db.setWhat3words("his", id.toInt(), receiver.preferences.getString("what3words", null))
			// saveElevation runs detached on IO and shares this editor.
			CoroutineScope(Dispatchers.IO).launch { saveElevation(fragment, editor, db, id) }
			editor.putLong("id", id)
		}
		// The flag is updated only when there is a country code; setColorFilter(0) swaps the white
		// wallpaper tint for a transparent one before the new flag loads.
		if (PrimaryFragment.getSearchState(fragment).countryCode != null) {
			PrimaryFragment.getFlagView(fragment).setColorFilter(0)
			AppUtils.animateImage(PrimaryFragment.getFlagView(fragment), "flip")
			AppUtils.loadFlagImage(
				fragment.activity!!,
				PrimaryFragment.getSearchState(fragment).countryCode!!,
				PrimaryFragment.getFlagView(fragment),
				PrimaryFragment.getProgressDrawable(fragment)!!
			)
		}
		editor.putBoolean("saved_launch", false)
		editor.apply()
		PrimaryFragment.getSearchState(fragment).progressBar.visibility = View.INVISIBLE
	}
}
