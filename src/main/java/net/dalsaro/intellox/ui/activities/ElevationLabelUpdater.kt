/*
 * Puts an elevation into the elevation_level view as meters, or, with "imperial" true, as whole
 * feet that are also appended to the first distance label.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.widget.TextView
import app.backup.SpeedUnits
import net.dalsaro.intellox.R
import java.text.DecimalFormat

fun elevationLabelUpdater(activity: LocationDetailActivity, elevation: String?, displayUnitsPref: SharedPreferences) {
    val text = activity.findViewById<TextView>(R.id.elevation_level)
    var outcome = elevation + " m"
    if (displayUnitsPref.getBoolean("imperial", false)) {
        try {
            // Because the pattern has no fraction digits, feet are rounded to an integer, e.g.
            // 100.6 becomes "101".
            val decimalFormat = DecimalFormat("######")
            val double: Double = SpeedUnits.Converter.metersToFeet(elevation!!.toDouble())

            activity.distanceLabels!![0] += " - " + activity.getString(R.string.elevation) + " " + decimalFormat.format(double) + " ft"
            outcome = decimalFormat.format(double) + " ft"
            text.text = outcome
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            text.text = outcome
        }

    } else {
        text.text = outcome
    }
}
