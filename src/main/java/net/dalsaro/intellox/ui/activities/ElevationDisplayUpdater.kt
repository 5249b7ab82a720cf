/*
 * Shows an elevation in the elevation_level view, in meters by default or, when "imperial" is
 * true, converted to whole feet and also appended to the first distance label.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.widget.TextView
import app.backup.SpeedUnits
import net.dalsaro.intellox.R
import java.text.DecimalFormat

fun elevationDisplayUpdater(activity: LocationDetailActivity, elevation: String?, displayUnitsPref: SharedPreferences) {
    val text = activity.findViewById<TextView>(R.id.elevation_level)
    var outcome = elevation + " m"
    if (displayUnitsPref.getBoolean("imperial", false)) {
        try {
            // The pattern has no fraction digits, so the feet value is rounded to an integer, e.g.
            // 100.6 becomes "101".
            val decimalFormat = DecimalFormat("######")
            val double: Double = SpeedUnits.Converter.metersToFeet(elevation!!.toDouble())

            activity.distanceLabels!![0] += " - " + activity.getString(R.string.elevation) + " " + decimalFormat.format(double) + " ft"
            outcome = decimalFormat.format(double) + " ft"
            text.text = outcome
        } catch (nfe: NumberFormatException) {
            nfe.printStackTrace()
            text.text = outcome
        }

    } else {
        text.text = outcome
    }
}
