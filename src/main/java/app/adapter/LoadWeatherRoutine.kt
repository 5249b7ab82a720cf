/*
 * Fills one card's location rows and shows the place as a "///"-prefixed words string rather than
 * raw coordinates. When the entry already carries words they are shown directly. Otherwise the
 * "lat,lon" coordinate string is split and parsed, and AppUtils.instance.convertToWords looks the
 * words up; an IOException or JSONException from that step falls back to
 * AppUtils.instance.formatCoordinates text. Elevation is shown in metres or whole feet, depending
 * on adapter.isImperial, and is hidden when empty. Distance from the "current_location" preference
 * is shown in km/m or miles/ft, or as "--" when none is saved, and views are written only inside
 * launch(Dispatchers.Main).
 */
package app.adapter

import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.SpeedUnits
import app.kml.LocationEntry
import java.io.IOException
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

fun CoroutineScope.loadWeatherRoutine(
    location: LocationEntry,
    adapter: CardAdapter,
    holder: CardAdapter.CardViewHolder
) {

    val elevation = location.distance

    // Entries that already hold words skip convertToWords entirely.
    if (location.words != null) {

        // A non-empty elevation sets the button and label VISIBLE explicitly, which undoes a GONE
        // set by the empty branch on the same holder.
        if (elevation != null && elevation != "") {

            // The "///" prefix is added for display only; location.words itself is left unchanged.
            val words = "///" + location.words
            launch(Dispatchers.Main) {
                holder.elevationButton.visibility = View.VISIBLE
                holder.elevationLevelView.visibility = View.VISIBLE
                holder.coordinatesView.text = words
                holder.zoomLevelView.text = location.zoom
            }

            var elevationValue = (elevation + " m")
            // Imperial mode parses the metre string, converts it through SpeedUnits.metersToFeet
            // and rounds it with "######". Text that is not a number is shown raw with " ft", e.g.
            // "n/a ft".
            if (adapter.isImperial) {
                elevationValue = try {
                    val elevationFeet = SpeedUnits.metersToFeet(elevation.toDouble())
                    DecimalFormat("######").format(elevationFeet) + " ft"
                } catch (e: NumberFormatException) {
                    "$elevation ft".also { e.printStackTrace() }
                }
            }
            launch(Dispatchers.Main) {
                holder.elevationLevelView.text = elevationValue
            }

        } else {

            val words = "///" + location.words
            launch(Dispatchers.Main) {
                holder.elevationButton.visibility = View.GONE
                holder.elevationLevelView.visibility = View.GONE
                holder.coordinatesView.text = words
                holder.zoomLevelView.text = location.zoom
            }

        }

        val prefs =
            PreferenceManager.getDefaultSharedPreferences(adapter.context)
        // This overwrites the shared adapter.currentLocation on every bind. A null means nothing
        // was saved, and the distance row shows "--".
        adapter.currentLocation = prefs.getString("current_location", null)
        val currentLocation = adapter.currentLocation
        if (currentLocation != null) {
            try {

                // If coordinates is null, the !! throws NullPointerException, which the
                // NumberFormatException catch does not handle.
                val p2Dist = AppUtils.instance.distanceBetween(
                    currentLocation,
                    location.coordinates!!
                )
                val s2 = if (adapter.isImperial) {

                    val formatter6 = DecimalFormat("######")
                    val formatter5 = DecimalFormat("#####")
                    val p2dFeet = SpeedUnits.metersToFeet(p2Dist.toDouble())
                    // 5280 ft is one mile, so larger values switch to miles. DecimalFormat with no
                    // fraction digits rounds both units to whole numbers.
                    if (p2dFeet > 5280f) {
                        val p2dMiles = SpeedUnits.feetToMiles(p2dFeet)
                        val p2dMilesString = formatter5.format(p2dMiles)
                        "$p2dMilesString miles"
                    } else {
                        val p2dFeetString = formatter6.format(p2dFeet)
                        "$p2dFeetString ft"
                    }

                } else {
                    // Metric distances are truncated by toInt(): 2500 m shows "2 km" and 850 m
                    // shows "850 m".
                    if (p2Dist > 1000f) {
                        (p2Dist / 1000).toInt().toString() + " km"
                    } else {
                        p2Dist.toInt().toString() + " m"
                    }
                }
                launch(Dispatchers.Main) {
                    holder.distanceLevelView.text = s2
                }
            } catch (e: NumberFormatException) {
                // A NumberFormatException in the distance step is logged, and the distance row is
                // left unchanged.
                Log.e("tag", e.toString())
            }
        } else {
            launch(Dispatchers.Main) {
                holder.distanceLevelView.text = "--"
            }
        }

    } else {

        // Splitting on commas and dropping trailing empties turns "10.5,20.25," into two parts.
        // Fewer than two parts throws ArrayIndexOutOfBoundsException, which is not caught. A
        // non-numeric part throws NumberFormatException, which the final catch handles, so no row
        // is updated.
        val coordinateSplit1 =
            location.coordinates!!.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

        try {
            val lat = coordinateSplit1[0].toDouble()
            val lon = coordinateSplit1[1].toDouble()

            // A one-element array holds the lookup result, so the Main-thread lambdas below read
            // the value written by convertToWords.
            val words = arrayOfNulls<String>(1)
            try {
                // An IOException or JSONException from this block goes to the branches below,
                // which show formatted coordinates instead of words. A NumberFormatException from
                // the distance step is caught inside this block.
                words[0] = AppUtils.instance.convertToWords(
                    lat,
                    lon,
                    adapter.w3wLanguage,
                    adapter.context
                )

                if (elevation != null && elevation != "") {

                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.VISIBLE
                        holder.elevationLevelView.visibility = View.VISIBLE
                        holder.coordinatesView.text = "///" + words[0]
                        holder.zoomLevelView.text = location.zoom

                        // Unlike the paths above, this path builds the elevation text inside the
                        // Main coroutine, so the parsing and conversion run on the main thread.
                        var elevationValue = (elevation + " m")

                        if (adapter.isImperial) {
                            elevationValue = try {
                                val elevationFeet = SpeedUnits.metersToFeet(elevation.toDouble())
                                DecimalFormat("######").format(elevationFeet) + " ft"
                            } catch (e: NumberFormatException) {
                                "$elevation ft".also { e.printStackTrace() }
                            }
                        }

                        holder.elevationLevelView.text = elevationValue
                    }

                } else {

                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.GONE
                        holder.elevationLevelView.visibility = View.GONE
                        holder.coordinatesView.text = "///" + words[0]
                        holder.zoomLevelView.text = location.zoom
                    }

                }

                val prefs =
                    PreferenceManager.getDefaultSharedPreferences(adapter.context)
                adapter.currentLocation =
                    prefs.getString("current_location", null)

                if (adapter.currentLocation != null) {
                    try {

                        val p2Dist = AppUtils.instance.distanceBetween(
                            adapter.currentLocation!!,
                            location.coordinates
                        )
                        val s2 =
                            if (adapter.isImperial) {

                                val formatter6 = DecimalFormat("######")
                                val formatter5 = DecimalFormat("#####")
                                val p2dFeet = SpeedUnits.metersToFeet(p2Dist.toDouble())
                                if (p2dFeet > 5280f) {
                                    val p2dMiles = SpeedUnits.feetToMiles(p2dFeet)
                                    val p2dMilesString = formatter5.format(p2dMiles)
                                    "$p2dMilesString miles"
                                } else {
                                    val p2dFeetString = formatter6.format(p2dFeet)
                                    "$p2dFeetString ft"
                                }

                            } else {
                                if (p2Dist > 1000f) {
                                    (p2Dist / 1000).toInt().toString() + " km"
                                } else {
                                    p2Dist.toInt().toString() + " m"
                                }
                            }
                        launch(Dispatchers.Main) {
                            holder.distanceLevelView.text = s2
                        }
                    } catch (e: NumberFormatException) {
                        Log.e("tag", e.toString())
                    }
                } else {
                    launch(Dispatchers.Main) {
                        holder.distanceLevelView.text = "--"
                    }
                }
            } catch (e: IOException) {

                // Only the coordinates, zoom and elevation rows are set on this path. The distance
                // row keeps whatever text the view held before.
                e.printStackTrace()

                val coordinateSplit =
                    location.coordinates.split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                val latNNR = coordinateSplit[0].toDouble()
                val lonNNR = coordinateSplit[1].toDouble()

                // formatCoordinates receives the parsed numbers, so the displayed format comes
                // from AppUtils and not from the stored string.
                val s4 = AppUtils.instance.formatCoordinates(latNNR, lonNNR)

                if (elevation != null && elevation != "") {
                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.VISIBLE
                        holder.elevationLevelView.visibility = View.VISIBLE
                        holder.coordinatesView.text = s4
                        holder.zoomLevelView.text = location.zoom

                        var elevationValue = (elevation + " m")
                        if (adapter.isImperial) {
                            elevationValue = try {
                                val elevationFeet = SpeedUnits.metersToFeet(elevation.toDouble())
                                DecimalFormat("######").format(elevationFeet) + " ft"
                            } catch (e1: NumberFormatException) {
                                "$elevation ft".also { e1.printStackTrace() }
                            }
                        }
                        holder.elevationLevelView.text = elevationValue
                    }
                } else {
                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.GONE
                        holder.elevationLevelView.visibility = View.GONE
                        holder.coordinatesView.text = s4
                        holder.zoomLevelView.text = location.zoom
                    }
                }

            } catch (e: JSONException) {

                // This is handled the same way as an IOException: formatted coordinates replace
                // the words, and the distance row is not updated.
                e.printStackTrace()

                val coordinateSplit =
                    location.coordinates.split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                val latNNR = coordinateSplit[0].toDouble()
                val lonNNR = coordinateSplit[1].toDouble()

                val s3 = AppUtils.instance.formatCoordinates(latNNR, lonNNR)

                if (elevation != null && elevation != "") {
                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.VISIBLE
                        holder.elevationLevelView.visibility = View.VISIBLE
                        holder.coordinatesView.text = s3
                        holder.zoomLevelView.text = location.zoom

                        var elevationValue = (elevation + " m")
                        if (adapter.isImperial) {

                            elevationValue = try {
                                val elevationFeet = SpeedUnits.metersToFeet(elevation.toDouble())
                                DecimalFormat("######").format(elevationFeet) + " ft"
                            } catch (e1: NumberFormatException) {
                                "$elevation ft".also { e1.printStackTrace() }
                            }

                            holder.elevationLevelView.text = elevationValue

                        } else {
                            holder.elevationLevelView.text = elevationValue
                        }
                    }
                } else {
                    launch(Dispatchers.Main) {
                        holder.elevationButton.visibility = View.GONE
                        holder.elevationLevelView.visibility = View.GONE
                        holder.coordinatesView.text = s3
                        holder.zoomLevelView.text = location.zoom
                    }
                }
            }
        } catch (e: NumberFormatException) {
            // A coordinate parse failure reaches this catch. It is logged, and the card's rows are
            // left as they were.
            Log.e("tag", e.toString())
        }
    }
}
