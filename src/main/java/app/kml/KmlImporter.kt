/*
 * Reads a KML document from the URI in an Intent on a background coroutine, takes one name and one
 * coordinate pair from each Placemark or GroundOverlay, and saves each one through
 * LocationDatabase. One pull-parser pass does all the work. The outer loop watches for the kml and
 * Document tags, and nested loops walk each placemark's subtree up to its closing tag. A progress
 * dialog is built on the main thread when a Document starts. It is dismissed at the end, followed
 * either by a list-changed local broadcast and a success snackbar, or by an error snackbar.
 */
package app.kml

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.util.Xml
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalsaro.intellox.R
import org.xmlpull.v1.XmlPullParser

object KmlImporter {
    /**
     * An rbMode of 0 sends entries to the history insert. Any other value stores them as
     * favourites, passes rbMode along with each insert, and selects the favourites broadcast.
     */
    fun startImport(activity: Activity, view: View, dark: Boolean, intent: Intent?, rbMode: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            var dialog: MaterialDialog? = null
            var inputStream: InputStream? = null
            val placemarkDatabase: LocationDatabase =
                LocationDatabase.getInstance(activity)
            try {
                val contentResolver: ContentResolver = activity.contentResolver
                // If the intent or its data is null, the !! throws. The catch block then treats
                // this as an invalid file.
                inputStream = contentResolver.openInputStream(intent?.data!!)
                val xmlParser: XmlPullParser = Xml.newPullParser()
                // Namespaces are off, so the name property holds the raw tag text, for example
                // "Placemark", and the string matches below compare against it directly.
                xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                xmlParser.setInput(inputStream, null)
                var eventType: Int = xmlParser.eventType
                // These flags are checked after the pass. A file with no kml tag, or with neither
                // a Document nor any placemark, ends in the error snackbar.
                var kmlFound = false
                var documentFound = false
                do {
                    when (eventType) {
                        XmlPullParser.START_TAG -> when (xmlParser.name) {
                            "kml" -> kmlFound = true
                            "Document" -> {
                                if (!kmlFound) throw Exception("Invalid KML: Missing <kml> tag")
                                // The dialog must be built and shown on the main thread, so
                                // parsing pauses here until it is visible.
                                withContext(Dispatchers.Main) {
                                    dialog = MaterialDialog.Builder(activity)
                                        .theme(if (dark) Theme.DARK else Theme.LIGHT)
                                        .progress(true, 0)
                                        .cancelable(false)
                                        .build()
                                    dialog!!.show()
                                }
                                documentFound = true
                            }
                            "Placemark", "GroundOverlay" -> {
                                // A kml tag must open before any placemark. If one is missing,
                                // parsing stops at the first placemark.
                                if (!kmlFound) throw Exception("Invalid KML: Missing <kml> tag")
                                var lat: Double? = null
                                var lng: Double? = null
                                var desc: String? = null
                                // The placemark is scanned until its own closing tag. Nested loops
                                // below stop at their own end tags, and the next call at the
                                // bottom of this loop then steps past those tags.
                                while (!(eventType === XmlPullParser.END_TAG && (xmlParser.name == "Placemark" || xmlParser.name == "GroundOverlay"))) {
                                    if (eventType === XmlPullParser.START_TAG) when (xmlParser.name) {
                                        "name" -> desc = xmlParser.nextText()
                                        "Point", "LineString" -> {
                                            while (!(eventType === XmlPullParser.END_TAG && (xmlParser.name == "Point" || xmlParser.name == "LineString"))) {
                                                if (eventType === XmlPullParser.START_TAG && xmlParser.name == "coordinates") {
                                                    // Only the first two comma-separated fields are
                                                    // used. For "10.5,45.2,0" this gives lng 10.5 and
                                                    // lat 45.2. A LineString text such as "1,2,0 3,4,0"
                                                    // splits into "1","2","0 3",… so only its first
                                                    // point is kept. A non-numeric field throws and
                                                    // aborts the whole import.
                                                    val coordinate = xmlParser.nextText()
                                                    val coordinates =
                                                        coordinate.split(",").toTypedArray()
                                                    // coordinates are given as longitude,latitude
                                                    lng = coordinates[0].toDouble()
                                                    lat = coordinates[1].toDouble()
                                                }
                                                eventType = xmlParser.next()
                                            }
                                        }
                                        "LatLonBox" -> {
                                            // For a ground overlay, the north and west edges are
                                            // saved as the point. With north 45.2 and west -122.5,
                                            // the stored string is "45.2, -122.5".
                                            while (!(eventType === XmlPullParser.END_TAG && xmlParser.name == "LatLonBox")) {
                                                if (eventType === XmlPullParser.START_TAG) {
                                                    when (xmlParser.name) {
                                                        "north" -> lat =
                                                            java.lang.Double.valueOf(xmlParser.nextText())
                                                        "west" -> lng =
                                                            java.lang.Double.valueOf(xmlParser.nextText())
                                                    }
                                                }
                                                eventType = xmlParser.next()
                                            }
                                        }
                                    }
                                    eventType = xmlParser.next()
                                }
                                // A placemark is saved only if all three values were found.
                                // Placemarks with no name or no coordinates are skipped silently,
                                // and parsing continues.
                                if (desc != null && lat != null && lng != null) {
                                    val sharedPreferences: SharedPreferences =
                                        PreferenceManager.getDefaultSharedPreferences(
                                            activity.applicationContext
                                        )
                                    // The global_zoom preference may be unset. In that case the
                                    // stored zoom is null.
                                    val zoom: String? =
                                        sharedPreferences.getString("global_zoom", null)
                                    if (rbMode.toInt() == 0) {
                                        placemarkDatabase.insertLocationWithElevation(
                                            desc,
                                            "$lat, $lng",
                                            zoom
                                        )
                                    } else {
                                        placemarkDatabase.insertFavourite(
                                            desc,
                                            "$lat, $lng",
                                            zoom,
                                            rbMode
                                        )
                                    }
                                }
                                // A placemark counts toward documentFound, so a kml root that
                                // holds placemarks directly still passes the Document check.
                                documentFound = true
                            }
                        }
                    }
                } while (xmlParser.next().also { eventType = it } != XmlPullParser.END_DOCUMENT)
                if (!kmlFound) throw Exception("Invalid KML: Missing <kml> tag")
                if (!documentFound) throw Exception("Invalid KML: Missing <Document> tag")
                withContext(Dispatchers.IO) { inputStream?.close() }

                // Dismissal and the snackbar touch views, so they run in a new main-thread
                // coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    dialog?.dismiss()
                    // The action string depends on rbMode, so that only the matching list is told
                    // to reload.
                    val updateBroadcaster = Intent(
                        if (rbMode.toInt() == 0) "net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED" else "net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"
                    )
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(updateBroadcaster)
                    AppUtils.instance.showSnackbar(view,
                        activity.resources.getString(R.string.done),
                        activity.resources.getString(R.string.dismiss))
                }
            } catch (e: Exception) {
                // Every failure, whether parsing, a number format error, the database or a missing
                // URI, ends here. Entries inserted before the failure remain stored.
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    dialog?.dismiss()
                    AppUtils.instance.showSnackbar(view,
                        activity.resources.getString(R.string.invalid_kml_file),
                        activity.resources.getString(R.string.dismiss))
                }
            } finally {
                // The close runs on both the success path and the error path. runCatching keeps a
                // failing close, or a second close after the one on the success path, from
                // throwing out of the coroutine.
                runCatching { inputStream?.close() }
            }
        }
    }
}
