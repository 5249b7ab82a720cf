/*
 * Writes locations as KML placemarks to the file whose URI the intent carries: one given location,
 * all locations under the label stored in default preferences, or every stored location. Each
 * export writes a fixed header, one Placemark per location and a footer through a BufferedWriter
 * opened with the content resolver, then reports the result in a snackbar. A location is read
 * either as "lat,lon" text or as an Ingress intel URL whose ll parameter holds the coordinates. It
 * is written in KML's longitude,latitude order, with its name XML-escaped.
 */
package app.kml

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * Holds no state. Each method opens its own writer, and the list exports also open their own
 * cursor.
 */
object KmlExporter {
    /**
     * Exports a single location to KML format
     * @param activity The activity context
     * @param coordsResult The coordinates in "lat,lon" format or Ingress intel URL
     * @param locationName The name of the location
     * @param intent Intent containing the file URI
     */
    @JvmStatic
    fun exportSingleLocation(activity: Activity, coordsResult: String, locationName: String, intent: Intent?) {
        // Escapes & first so the &lt; and &gt; added next are not escaped again. An existing
        // "&amp;" is left alone. For example, "A & B <x>" becomes "A &amp; B &lt;x&gt;".
        val validLocationName = locationName.replace("&(?!amp;)".toRegex(), "&amp;")
            .replace("<", "&lt;").replace(">", "&gt;")
        // The outer handler's IOException covers failures in write, flush and close.
        // FileNotFoundException, a subclass, is caught first by the inner handler. Parse errors
        // are not IOExceptions and propagate to the caller, as does the NullPointerException from
        // !! when the intent or its data is null.
        try {
            // Used as given when the input is not an intel URL.
            var formattedCoords = coordsResult
            
            // Handle Ingress intel URLs
            if ("https://intel.ingress.com/intel".toRegex().find(formattedCoords) != null || 
                "https://ingress.com/intel".toRegex().find(formattedCoords) != null) {
                val coordsMatch = "[&?]ll.*?(?=&|\\?|$)".toRegex().find(formattedCoords)
                coordsMatch?.let {
                    formattedCoords = it.value.substring(4) // Remove the leading "&ll=" or "?ll="
                }
            }
            
            // The first part is the latitude and the second the longitude. Input without a comma
            // throws IndexOutOfBoundsException at coordinates[1], and anything after a second
            // comma is ignored.
            val coordinates = formattedCoords.split(",")
            val lat = coordinates[0].toDouble()
            val lng = coordinates[1].toDouble()
            
            try {
                // openOutputStream throws FileNotFoundException when the URI cannot be opened for
                // writing, which the handler below reports.
                val writer = BufferedWriter(OutputStreamWriter(activity.contentResolver.openOutputStream(intent?.data!!)))
                
                // Write KML document header
                writer.write("""<?xml version="1.0" encoding="UTF-8"?>
 <kml xmlns="http://www.opengis.net/kml/2.2">
 <Document>
""")
                
                // Write placemark for the location
                writer.write("""<Placemark>
 <name>$validLocationName</name>
 <description> </description>
 <Point>
 <coordinates>$lng,$lat</coordinates>
 </Point>
 </Placemark>
""")
                
                // Write KML document footer
                writer.write("""</Document>
 </kml>""")
                
                // The success snackbar is shown only after the writer has been flushed and closed
                // without throwing.
                writer.flush()
                writer.close()
                
                // Success is reported on the location details layout, while the write-permission
                // error below uses the app bar.
                val rootView = activity.findViewById<View>(R.id.location_details_layout)
                AppUtils.instance.showSnackbar(
                    rootView,
                    activity.resources.getString(R.string.done),
                    activity.resources.getString(R.string.dismiss)
                )
            } catch (e: FileNotFoundException) {
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    val rootView = activity.findViewById<View>(R.id.appbar)
                    // The quoted URI in the message tells the user which target could not be
                    // opened.
                    val errorMsg = "${activity.resources.getString(R.string.error_no_write_permission)} '${intent?.data!!}'"
                    val dismissMsg = activity.resources.getString(R.string.dismiss)
                    AppUtils.instance.showSnackbar(
                        rootView,
                        errorMsg,
                        dismissMsg
                    )
                }
                // The trace is printed right after the coroutine is launched, without waiting for
                // the snackbar.
                e.printStackTrace()
            }
        } catch (e: ActivityNotFoundException) {
            val rootView = activity.findViewById<View>(R.id.location_details_layout)
            AppUtils.instance.showSnackbar(
                rootView,
                activity.resources.getString(R.string.error),
                activity.resources.getString(R.string.dismiss)
            )
        } catch (e: IOException) {
            // Write or close failures here are only printed. Unlike the list exports, no message
            // is shown to the user.
            e.printStackTrace()
        }
    }

    /**
     * Exports all locations of the currently selected label to KML format
     * @param activity The activity context
     * @param intent Intent containing the file URI
     */
    @JvmStatic
    fun exportLabelLocations(activity: Activity, intent: Intent?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // getInstance gives a nullable helper, and the !! at the query below throws if it is null.
        val db = LocationDatabase.LocationOpenHelper.getInstance(activity)
        // Reads the selected label id as a Long, defaulting to 1 when none has been stored.
        val label = preferences.getLong("label", 1L)
        try {
            try {
                val writer = BufferedWriter(OutputStreamWriter(activity.contentResolver.openOutputStream(intent?.data!!)))
                
                // Write KML document header
                writer.write("""<?xml version="1.0" encoding="UTF-8"?>
 <kml xmlns="http://www.opengis.net/kml/2.2">
 <Document>
""")
                // Fetches the label's favourites. The cursor is opened only after the header has
                // been written.
                val locations = db!!.getFavouritesByLabelCursorById(label)
                // The finally closes the cursor even when a row fails to parse or a write throws.
                try {
                // With no rows the loop below is skipped, so the footer follows the header, the
                // file is closed and the snackbar is shown. No placemark is produced.
                var cursor = locations
                cursor.moveToFirst()

                while (!cursor.isAfterLast) {
                    // Each name gets the same escaping as in exportSingleLocation before it goes
                    // into the name element.
                    val tempName = cursor.getString(cursor.getColumnIndexOrThrow("location_name"))
                        .replace("&(?!amp;)".toRegex(), "&amp;")
                        .replace("<", "&lt;").replace(">", "&gt;")
                    // Holds either an intel URL or plain "lat,lon" text, and is told apart by the
                    // same address search as in the single export.
                    val locationUrl = cursor.getString(cursor.getColumnIndexOrThrow("location_url"))
                    
                    // Handle Ingress intel URLs
                    if ("https://intel.ingress.com/intel".toRegex().find(locationUrl) != null || 
                        "https://ingress.com/intel".toRegex().find(locationUrl) != null) {
                        val coordsMatch = "[&?]ll.*?(?=&|\\?|$)".toRegex().find(locationUrl)
                        // Unlike the single export, a row whose intel URL lacks an ll parameter
                        // writes no placemark, and the loop moves on to the next row.
                        coordsMatch?.let {
                            val coords = it.value.substring(4).split(",")
                            val tempLat = coords[0].toDouble()
                            val tempLong = coords[1].toDouble()
                            
                            writer.write("""<Placemark>
 <name>$tempName</name>
 <description> </description>
 <Point>
 <coordinates>$tempLong,$tempLat</coordinates>
 </Point>
 </Placemark>
""")
                        }
                    } else {
                        // Handle regular coordinates
                        val coords = locationUrl.split(",")
                        // A malformed row throws here and stops the whole export before the footer
                        // is written.
                        val tempLat = coords[0].toDouble()
                        val tempLong = coords[1].toDouble()
                        
                        writer.write("""<Placemark>
 <name>$tempName</name>
 <description> </description>
 <Point>
 <coordinates>$tempLong,$tempLat</coordinates>
 </Point>
 </Placemark>
""")
                    }
                    // Advancing at the end of each pass is what lets isAfterLast become true and
                    // end the loop.
                    cursor.moveToNext()
                }
                } finally {
                    locations.close()
                }
                
                // Write KML document footer
                writer.write("""</Document>
 </kml>""")
                
                // This writer is closed only on this path, after the footer. An exception thrown
                // earlier skips both calls.
                writer.flush()
                writer.close()

                // Both list exports report success and failure on the app bar.
                val rootView = activity.findViewById<View>(R.id.appbar)
                AppUtils.instance.showSnackbar(
                    rootView,
                    activity.resources.getString(R.string.done),
                    activity.resources.getString(R.string.dismiss)
                )
            } catch (e: FileNotFoundException) {
                // The error and the URI also go to standard output before the snackbar is posted.
                println(activity.applicationContext.getString(R.string.error_no_write_permission) + " " + intent?.data!!)
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    val rootView = activity.findViewById<View>(R.id.appbar)
                    val errorMsg = "${activity.applicationContext.getString(R.string.error_no_write_permission)} '${intent!!.data!!}'"
                    val dismissMsg = activity.applicationContext.getString(R.string.dismiss)
                    AppUtils.instance.showSnackbar(
                        rootView,
                        errorMsg,
                        dismissMsg
                    )
                }
                e.printStackTrace()
            }
        } catch (e: IOException) {
            // Reached by failures in writing the header, placemarks or footer and in flush or
            // close. It prints the trace and shows a generic error snackbar.
            e.printStackTrace()
            val rootView = activity.findViewById<View>(R.id.appbar)
            AppUtils.instance.showSnackbar(
                rootView,
                activity.applicationContext.getString(R.string.error),
                activity.applicationContext.getString(R.string.dismiss)
            )
        }
    }

    /**
     * Exports all stored locations to KML format
     * @param activity The activity context
     * @param intent Intent containing the file URI
     */
    @JvmStatic
    fun exportAllLocations(activity: Activity, intent: Intent?) {
        // The helper is fetched before the writer is opened, while the query itself runs only
        // after the header has been written.
        val db = LocationDatabase.LocationOpenHelper.getInstance(activity)
        try {
            try {
                val writer = BufferedWriter(OutputStreamWriter(activity.contentResolver.openOutputStream(intent?.data!!)))
                // This export closes the writer in a finally, so the output stream is released
                // even when a row throws. The success snackbar after it runs only if nothing
                // threw.
                try {
                writer.write("""<?xml version="1.0" encoding="UTF-8"?>
 <kml xmlns="http://www.opengis.net/kml/2.2">
 <Document>
""")
                // Reads every stored location, regardless of label.
                val locations = db!!.locationsCursor
                try {
                // Same empty case as the label export: the loop is skipped, the footer follows the
                // header and the snackbar is shown.
                var cursor = locations
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {

                    val tempName = cursor.getString(cursor.getColumnIndexOrThrow("location_name"))
                        .replace("&(?!amp;)".toRegex(), "&amp;")
                        .replace("<", "&lt;").replace(">", "&gt;")

                    val locationUrl = cursor.getString(cursor.getColumnIndexOrThrow("location_url"))
                    // Each search looks anywhere in the string. A match with either address form
                    // sends the row to the ll extraction.
                    val findResultIntel = "https://intel.ingress.com/intel".toRegex().find(locationUrl)
                    val findResultComIntel = "https://ingress.com/intel".toRegex().find(locationUrl)

                    if (findResultIntel != null || findResultComIntel != null) {


                        // Same ll extraction as the other exports. A match of "&ll=40.7,-74.0"
                        // becomes "40.7,-74.0" and is written as -74.0,40.7.
                        val coordsMatch = "[&?]ll.*?(?=&|\\?|\$)".toRegex().find(locationUrl)

                        // A row whose intel URL has no ll parameter is skipped without a
                        // placemark.
                        coordsMatch?.let {

                            val coords = coordsMatch.value.substring(4).split(",")

                            val tempLat = coords[0].toDouble()
                            val tempLong = coords[1].toDouble()

                            writer.write("""<Placemark>
 <name>$tempName</name>
 <description> </description>
 <Point>
 <coordinates>$tempLong,$tempLat</coordinates>
 </Point>
 </Placemark>
""")
                        }

                    } else {

                        // Plain text is split on commas with the latitude first, as in the other
                        // exports.
                        val coords = locationUrl.split(",")

                        val tempLat = coords[0].toDouble()
                        val tempLong = coords[1].toDouble()

                        writer.write("""<Placemark>
 <name>$tempName</name>
 <description> </description>
 <Point>
 <coordinates>$tempLong,$tempLat</coordinates>
 </Point>
 </Placemark>
""")

                    }
                    // Advancing here is needed for isAfterLast to end the loop.
                    cursor.moveToNext()
                }
                } finally {
                    // Closed before the footer is written, whether the loop finished or threw.
                    locations.close()
                }
                writer.write("""</Document>
 </kml>""")
                writer.flush()
                } finally {
                writer.close()
                }

                val rootView = activity.findViewById<View>(R.id.appbar)
                AppUtils.instance.showSnackbar(
                    rootView,
                    activity.applicationContext.getString(R.string.done),
                    activity.applicationContext.getString(R.string.dismiss)
                )
            } catch (e: FileNotFoundException) {
                // The missing-permission message and URI are printed before the snackbar coroutine
                // is launched.
                println(activity.applicationContext.getString(R.string.error_no_write_permission) + " " + intent?.data!!)
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    val rootView = activity.findViewById<View>(R.id.appbar)
                    AppUtils.instance.showSnackbar(
                        rootView,
                        activity.applicationContext.getString(R.string.error_no_write_permission) + " '" + intent!!.data!! + "'",
                        activity.applicationContext.getString(R.string.dismiss)
                    )
                }
                e.printStackTrace()
            }

        } catch (e: IOException) {

            // Write and close errors end here with a printed trace and a generic error snackbar on
            // the app bar.
            e.printStackTrace()
            val rootView = activity.findViewById<View>(R.id.appbar)
            AppUtils.instance.showSnackbar(
                rootView,
                activity.applicationContext.getString(R.string.error),
                activity.applicationContext.getString(R.string.dismiss)
            )

        }
    }
}
