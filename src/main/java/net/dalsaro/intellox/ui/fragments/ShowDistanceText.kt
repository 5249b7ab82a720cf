package net.dalsaro.intellox.ui.fragments

import app.backup.SpeedUnits

import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * While isImperial is true the elevation shows in whole feet, otherwise as the raw meters text.
 */
suspend fun showDistanceText(
    fragment: PrimaryFragment,
    elevation: String?
) {
    val td: String = if (fragment.searchState!!.isImperial) {
        // No fraction digits, with half-even rounding, so 1234.6 ft shows as "1235 ft".
        val formatter: NumberFormat = DecimalFormat("######")
        "${formatter.format(SpeedUnits.metersToFeet(elevation!!.toDouble()))} ft"
    } else {
        "$elevation m"
    }
    PrimaryFragment.getElevationView(fragment).text = td
}
