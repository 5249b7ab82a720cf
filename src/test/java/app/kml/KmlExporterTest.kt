/*
 * Covers KML export and import on the Favorites and History tabs: a list is exported, parsed back
 * with a namespace-aware DOM parser, then imported into the other list, and a file that is not KML
 * is refused. Instead of the menu, pick() reads a fragment's private launcher field by name and
 * launches it, so the field names here must match the fragments. Exported coordinates are
 * "lng,lat", while imported rows store "lat, lng", so each round trip checks that the order swaps.
 */
package app.kml

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import app.favorites.FavoritesFragment
import app.favorites.HistoryFragment
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocoderShadow
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class KmlExporterTest {
    /**
     * Elements are matched by this namespace, so tags in no namespace or another one fail the
     * checks.
     */
    private val kml = "http://www.opengis.net/kml/2.2"

    @Before fun fresh() { LocationDatabase.setInstance(null); GeocoderShadow.reset() }

    /** What the paid build does behind the menu item: the picker's answer handed to the fragment's launcher. */
    private fun pick(activity: MainActivity, fragment: Fragment, launcher: String, file: File) {
        val field = fragment.javaClass.getDeclaredField(launcher).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(fragment) as ActivityResultLauncher<Intent>).launch(Intent(Intent.ACTION_OPEN_DOCUMENT))
        // The launcher's request shows up as the activity's next started activity for result, and
        // the answer is matched to its intent.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Host.document(file)))
        Host.idle()
    }

    /** Name and "lng,lat" of each placemark of a KML 2.2 document. */
    private fun placemarks(file: File): List<Pair<String, String>> {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file)
        assertEquals(kml, doc.documentElement.namespaceURI)
        assertEquals("kml", doc.documentElement.localName)
        assertEquals(1, doc.getElementsByTagNameNS(kml, "Document").length)
        val marks = doc.getElementsByTagNameNS(kml, "Placemark")
        return (0 until marks.length).map { i ->
            val p = marks.item(i) as Element
            // Only the first name and the first Point's first coordinates of each placemark are
            // read; any others go unchecked.
            p.getElementsByTagNameNS(kml, "name").item(0).textContent to
                (p.getElementsByTagNameNS(kml, "Point").item(0) as Element).getElementsByTagNameNS(kml, "coordinates").item(0).textContent
        }
    }

    @Test
    fun historyExportsToKmlThatImportsIntoTheCurrentLabel() {
        // Tower & Bridge is searched first, then Portal, which sets the order of history rows; the
        // ampersand checks the name survives XML escaping and reading back.
        val activity = Host.show(Host.searched("Portal", 48.8584, 2.2945, Host.searched("Tower & Bridge", 51.5055, -0.0754)), 2)
        val db = Host.db()
        val file = File(Host.app.cacheDir, "history.kml")

        pick(activity, Host.fragment<HistoryFragment>(activity), "exportLauncher", file)
        // For example, 51.5055, -0.0754 is written as "-0.0754,51.5055".
        assertEquals(listOf("Tower & Bridge" to "-0.0754,51.5055", "Portal" to "2.2945,48.8584"), placemarks(file))
        assertEquals(Host.app.getString(R.string.done), Host.snackbar(activity))

        activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.main_tabs).getTabAt(1)!!.select()
        Host.idle()
        // On the Favorites tab, the import launcher is the field named imageLauncher; the rows
        // land in label 1, the current one.
        pick(activity, Host.fragment<FavoritesFragment>(activity), "imageLauncher", file)
        Host.waitUntil("the import") { db.getSortedFavourites("_id", "ASC", 1).size == 2 }
        assertEquals(listOf("Tower & Bridge" to "51.5055, -0.0754", "Portal" to "48.8584, 2.2945"),
            db.getSortedFavourites("_id", "ASC", 1).map { it.name to it.url })
    }

    @Test
    fun theLabelsFavouritesExportToKmlThatImportsIntoHistory() {
        val db = Host.db()
        // The url is a link with ll=lat,lng, yet the export writes plain "151.2153,-33.8568", and
        // the import into history stores "-33.8568, 151.2153".
        db.insertFavourite("Harbour", "https://intel.ingress.com/intel?ll=-33.8568,151.2153&z=15", "15", 1)
        val other = db.insertFavourite("Elsewhere", "10.0, 20.0", "15", 1).toInt()
        // Once moved to label 2, this row must be left out of the export of label 1.
        db.setFavouriteLabel(other, 2)
        val activity = Host.start(tab = 1)
        val file = File(Host.app.cacheDir, "label.kml")

        pick(activity, Host.fragment<FavoritesFragment>(activity), "fileLauncher", file)
        assertEquals(listOf("Harbour" to "151.2153,-33.8568"), placemarks(file))

        pick(activity, Host.fragment<HistoryFragment>(activity), "importLauncher", file)
        Host.waitUntil("the import") { db.getSortedLocations("_id", "ASC").isNotEmpty() }
        assertEquals(listOf("Harbour" to "-33.8568, 151.2153"), db.getSortedLocations("_id", "ASC").map { it.name to it.url })
    }

    @Test
    fun theMenuShowsTheUpsellAndAFileThatIsNotKmlIsRefused() {
        val activity = Host.start(tab = 2)
        // This build's menu item only shows the upsell dialog and starts no picker.
        shadowOf(activity).clickMenuItem(R.id.action_import_all_history)
        Host.idle()
        val upsell = ShadowDialog.getLatestDialog()
        assertEquals(Host.app.getString(R.string.support_text), upsell.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        upsell.dismiss()

        // A well-formed GPX waypoint file that is not KML, so the import must refuse it and add no
        // rows.
        val file = File(Host.app.cacheDir, "track.gpx").apply { writeText("<gpx><wpt lat=\"1\" lon=\"2\"><name>W</name></wpt></gpx>") }
        pick(activity, Host.fragment<HistoryFragment>(activity), "importLauncher", file)
        Host.waitUntil("the refusal") { Host.snackbar(activity) == Host.app.getString(R.string.invalid_kml_file) }
        assertEquals(0, Host.db().locationsCursor.use { it.count })
    }
}
