/*
 * Looks up a location's stored elevation and, when it is not empty, shows it in the given view and
 * appends it to the activity's first distance label, in meters or in whole feet depending on
 * imperialPref. Only the view update is posted to the main dispatcher, so the lookup can run on
 * the scope's own dispatcher. It then flags the favorites or history list as changed through the
 * given preferences editor.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.widget.TextView
import app.backup.SpeedUnits
import app.kml.LocationDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import java.text.DecimalFormat

// Reads the stored elevation and shows it in the given view on the main thread
fun CoroutineScope.elevationLoader(source: String?,
                                   locationDb: LocationDatabase,
                                   id: Long,
                                   activity: LocationDetailActivity,
                                   imperialPref: Boolean,
                                   placesEdit: SharedPreferences.Editor,
                                   text: TextView) {

    try {
        val ele = locationDb.getElevation(source!!, id.toInt())
        if (ele != "") {
            // The shown value and the feet conversion come from the activity's locarrlist entry 4,
            // while the metric label text uses the looked-up value.
            var conversion: String = activity.locarrlist!![4] + " m"
            if (imperialPref) {
                try {
                    val decimalFormat = DecimalFormat("######")
                    val double: Double = SpeedUnits.Converter.metersToFeet(activity.locarrlist!![4].toDouble())

                    activity.distanceLabels!![0] += " - " + activity.getString(R.string.elevation) + " " + decimalFormat.format(double) + " ft"
                    conversion = decimalFormat.format(double) + " ft"
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }

            } else activity.distanceLabels!![0] += " - " + activity.getString(R.string.elevation) + " " + ele + " m"
            launch(Dispatchers.Main) {
                text.text = conversion
            }
            // Only "fav" and "his" set a flag; any other source still applies the editor with no
            // new entry.
            if (source == "fav") placesEdit.putBoolean("changes_in_effect_fav", true) else if (source == "his") placesEdit.putBoolean("changes_in_effect_hist", true)
            placesEdit.apply()
        }
    } catch (iae: IllegalStateException) {
        iae.printStackTrace()
    }
}
