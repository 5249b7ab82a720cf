/*
 * Inserts a chosen map point as a new location row, then fills that row's elevation, name,
 * address, country code and word-address columns under the "his" key, and confirms with a
 * snackbar. Elevation lookup and the "w3w" conversion run on unawaited IO coroutines that write
 * both to default shared preferences and to the same row, while the rest of the method keeps going
 * on the calling thread. Analytics is logged only when the "analytics" preference is true.
 */
package app.peek

import android.app.Activity
import android.view.View
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.fetchElevation
import app.kml.LocationDatabase
import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import org.json.JSONException
import java.io.IOException
import java.math.BigDecimal

object LocationSaver {
    @JvmStatic
    fun saveLocation(activity: Activity, point: LatLng, newAddress: String, countryCode: String, mFirebaseAnalytics: FirebaseAnalytics? ) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = sharedPref.edit()
        val analyticsEnabled = sharedPref.getBoolean("analytics", false)
        val sqlHelper = LocationDatabase.getInstance(activity)
        // Building the BigDecimal from the double's string keeps its short decimal form, so
        // 48.8584 becomes "48.8584" in latlng rather than the long binary expansion that
        // BigDecimal(Double) would give.
        val lat = BigDecimal(point.latitude.toString())
        val lng = BigDecimal(point.longitude.toString())
        val latlng = "$lat,$lng"
        // Falls back to "17" when no zoom preference is stored.
        val zoom = sharedPref.getString("zoom", "17")
        // The returned row id is narrowed with toInt for every later setter; the !! throws
        // NullPointerException if getInstance returns null.
        val selectedRow = sqlHelper!!.insertLocation(
            newAddress,
            latlng,
            zoom
        )
        // Elevation data
        var elevation: String? = null

        // Use CoroutineScope for asynchronous operations
        CoroutineScope(Dispatchers.IO).launch {
            try {
                elevation = fetchElevation(activity, lat.toDouble(), lng.toDouble())
                editor.putString("elevation", elevation)
                // A result of "35" is stored as "35m"; a null result stores null for both keys.
                editor.putString("elevation_text", elevation?.let { "${it}m" })
                editor.apply()
                // Save elevation data
                if (elevation != null) {
                    // A null result still marks the row with an empty string, while an IOException
                    // or JSONException skips both the preference and the row update.
                    sqlHelper.setElevation("his", selectedRow.toInt(), elevation!!)
                } else {
                    sqlHelper.setElevation("his", selectedRow.toInt(), "")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Defaults are "dms" and "en"; any view value other than "dms" or "w3w" leaves location as
        // the plain "lat,lng" text.
        val coordinatesView = sharedPref.getString("default_coordinates_view", "dms")
        val defaultW3WLanguage = sharedPref.getString("default_w3w_language", "en")

        // Prepare location text
        var location = "$lat,$lng"
        when (coordinatesView) {
            "dms" -> {
                // Convert coordinates to DMS format
                val coordinates = latlng.split(",")
                val latDouble = coordinates[0].toDouble()
                val lngDouble = coordinates[1].toDouble()
                location = AppUtils.formatCoordinates(latDouble, lngDouble)

                // trimIndent drops the blank first and last lines and the indentation, leaving a
                // single-line formatted text followed by one newline.
                location = """
                $location

                """.trimIndent()
            }
            "w3w" -> {
                val coordinates = latlng.split(",")
                val latDouble = coordinates[0].toDouble()
                val lngDouble = coordinates[1].toDouble()
                // Fetch What3Words location asynchronously
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The converted words go to the "what3words" preference and to the row's
                        // column before the local variable is reformatted.
                        location = AppUtils.convertToWords(latDouble, lngDouble, defaultW3WLanguage, activity)
                        editor.putString("what3words", location)
                        editor.apply()
                        sqlHelper.setWhat3words("his", selectedRow.toInt(), location)
                        location = """
                        $location
                        """.trimIndent()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Update status
        editor.putBoolean("updates_in_effect_hist", true)
        editor.apply()

        // Save location data
        val storedElevation = elevation
        if (storedElevation != null) {
            sqlHelper.setElevation("his", selectedRow.toInt(), storedElevation)
        } else {
            sqlHelper.setElevation("his", selectedRow.toInt(), "")
        }
        sqlHelper.setLocationName("his", selectedRow.toInt(), newAddress)
        sqlHelper.setAddress("his", selectedRow.toInt(), newAddress)
        sqlHelper.setCountryCode(selectedRow.toInt(), countryCode, "his")
        // Copies whatever "what3words" preference value is present at this moment, or null if none
        // has ever been stored.
        sqlHelper.setWhat3words("his", selectedRow.toInt(), sharedPref.getString("what3words", null))
        editor.apply()
        // Log analytics if enabled
        CoroutineScope(Dispatchers.IO).launch {
            // The flag was read at the start of the method, but the check and the logging call
            // both run inside the IO coroutine.
            if (analyticsEnabled)
                AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "Map_SaveLocation", "new")
        }

        // Show snackbar notification
        val wv: View = activity.findViewById(R.id.map)
        val snackbarText = activity.resources.getString(R.string.updated_location_saved)
        val dismissText = activity.resources.getString(R.string.dismiss)
        AppUtils.showSnackbar(wv, snackbarText, dismissText)
    }
}
