/*
 * Checks LocationDetailActivity, reaching it the way a user does through the Host helpers. A place
 * is searched and opened from the history list, or it is made a favourite and opened from the
 * Favorites tab. The Geocoder is replaced by GeocoderShadow, and a ReplacementServerRule runs
 * around the whole class. Much of the screen fills in from background work (elevation, words,
 * weather, images, share preview). Tests therefore poll with settle until the view or the database
 * row shows the result, then compare what the screen shows with the row stored in
 * LocationDatabase.
 */
package net.dalsaro.intellox.ui.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.kml.Host
import app.kml.LocationDatabase
import com.afollestad.materialdialogs.MaterialDialog
import com.google.openlocationcode.OpenLocationCode
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import net.dalsaro.intellox.services.GeocoderShadow
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** The location detail screen, opened the way LocationActions.openDetails opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class LocationDetailActivityTest {
    /**
     * Clears the database singleton and whatever GeocoderShadow holds, so nothing carries over
     * between tests.
     */
    @Before fun fresh() { LocationDatabase.setInstance(null); GeocoderShadow.reset() }

    companion object {
        @ClassRule @JvmField val server = stubs.server.ReplacementServerRule()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use fetches the instance that is current after
     * fresh has cleared the singleton.
     */
    private val db get() = LocationDatabase.getInstance(app)!!
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Sleeps in 100 ms steps, running the main looper after each one, for at most 60 steps (about
     * 6 s). The condition is checked only from the eleventh step on, so at least about a second
     * always passes. With the default condition it waits all 60 steps. On timeout it returns
     * without failing and leaves the next assertion to report the problem.
     */
    private fun settle(until: () -> Boolean = { false }) {
        for (i in 0 until 60) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); if (i >= 10 && until()) return }
    }
    /** A searched place made a favourite by the favourite card of its history screen, opened from the Favorites tab. */
    private fun favourite(name: String, lat: Double, lng: Double, main: MainActivity = Host.autoAdd(Host.fresh())): LocationDetailActivity {
        // Clicking the favourite card on the history screen stores the place as a favourite;
        // Host.open then opens it from the same MainActivity controller.
        Host.openFromHistory(Host.searched(name, lat, lng, main)).findViewById<android.view.View>(R.id.fav_card_layout).performClick()
        return Host.open(Host.controller.get(), 1)
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The screen's dialogs are MaterialDialogs, so the latest dialog is cast to reach its buttons
     * and views.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun aSearchedPlaceOpensFromHistoryWithItsDetailsAndItsImageFullScreen() {
        val a = Host.openFromHistory(Host.searched("Eiffel Paris", 48.8584, 2.2945))
        assertEquals("Eiffel Paris", a.text(R.id.edit_details_info))
        // A searched place shows zoom 17 on its detail screen.
        assertEquals("17", a.text(R.id.zoom_level))
        // Waits until the backdrop has its click listener, or until something has already been
        // started, before tapping it.
        settle { shadowOf(a).peekNextStartedActivity() != null || a.findViewById<android.view.View>(R.id.backdrop).hasOnClickListeners() }
        a.findViewById<android.view.View>(R.id.backdrop).performClick()
        val full = shadowOf(a).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, full.component!!.className)
        // isShown confirms that the full-screen activity actually attached and showed its window.
        assertTrue(Robolectric.buildActivity(FullScreenImage::class.java, full).setup().get().window.decorView.isShown)
    }

    @Test
    fun favouriteScreenShowsAndStoresItsDetails() {
        val main = Host.fresh()
        Host.located(51.5, -0.12) // the device's location; the shortcut's start resets auto-add, so that comes after
        val a = favourite("Trafalgar", 51.508, -0.128, Host.autoAdd(main))
        // The favourite is the only row, so sorting by _id and taking the first entry gives its
        // id.
        val id = db.getSortedFavourites("_id", "ASC", 1)[0].id.toLong()
        // Index 5 of the favourite's details row and the elevation text are both filled by
        // background lookups, so the test waits for both.
        settle { db.getFavouriteDetails(id)[5].isNotEmpty() && a.text(R.id.elevation_level).isNotEmpty() }
        val row = db.getFavouriteDetails(id)
        assertEquals("Trafalgar", a.text(R.id.edit_details_info))
        assertEquals(AppUtils.formatCoordinates(51.508, -0.128), a.text(R.id.map_details_info))
        assertEquals("17", a.text(R.id.zoom_level))
        assertTrue(row[4].isNotEmpty())
        // Index 4 holds the elevation, which the screen shows with an m suffix; index 5 holds
        // three words joined by dots.
        assertEquals(row[4] + " m", a.text(R.id.elevation_level))
        assertTrue(row[5].split('.').size == 3)
        // The device at 51.5,-0.12 and the place at 51.508,-0.128 are roughly 1 km apart, shown as
        // whole kilometres.
        assertEquals("1 km", a.text(R.id.distance_level))
        // Without a weather key the screen shows the missing-key text instead of a temperature.
        assertEquals(a.getString(R.string.weather_api_key_missing), a.text(R.id.weather_level))
        assertEquals("All", a.text(R.id.label_details_info))
    }

    @Test
    fun historyScreenStoresElevationAndWordsAndShowsWeatherWithAKey() {
        val main = Host.autoAdd(Host.fresh())
        // Typing the key through Settings is what lets the screen fetch the weather.
        Host.typedInSettings(main, "weather_api_key", "key")
        val a = Host.openFromHistory(Host.searched("Brandenburg Gate", 52.5163, 13.3777, main))
        // In a history row, elevation sits at index 3 and the words at index 4, one place lower
        // than in a favourite row.
        val id = db.getSortedLocations("_id", "ASC")[0].id.toLong()
        settle { a.text(R.id.weather_level) != a.getString(R.string.weather_api_key_missing) }
        settle { db.getLocationDetails(id)[3].isNotEmpty() }
        val row = db.getLocationDetails(id)
        assertEquals(row[3] + " m", a.text(R.id.elevation_level))
        assertTrue(row[4].split('.').size == 3)
        assertTrue(a.text(R.id.weather_level).contains("°C"))
        // The shown temperature is the stored one rounded to a whole number; for example, a stored
        // 14.6 shows as 15.
        assertEquals(Math.round(db.getWeatherTemperature(id.toInt(), "his").toDouble()).toString(), a.text(R.id.weather_level).substringBefore("°"))
    }

    @Test
    fun notesCardMenuImportsTheClipboard() {
        val a = favourite("Bridge", 51.5055, -0.0754)
        val id = db.getSortedFavourites("_id", "ASC", 1)[0].id
        // Importing twice shows that a second import is appended after a blank line rather than
        // replacing the notes.
        for (clip in listOf("Old notes", "New line")) {
            (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("c", clip))
            a.findViewById<android.view.View>(R.id.notes_menu_button).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // Calls the popup's listener directly with the import item, as a menu tap would.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_import_from_clipboard))
            settle()
        }
        assertEquals("Old notes\n\nNew line", a.text(R.id.notes_details_info))
        assertEquals("Old notes\n\nNew line", db.getNotes(id))
    }

    @Test
    fun cameraPictureBecomesTheLocationPictureAndOpensFullScreen() {
        val a = Host.openFromHistory(Host.searched("Picture", 48.8584, 2.2945))
        val id = db.getSortedLocations("_id", "ASC")[0].id.toLong()
        // Passes only if the screen sent an ACTION_IMAGE_CAPTURE intent for the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Host.takePicture(a).action)
        // The picture is expected in the private imageDir, named his plus the row id plus .png,
        // using the same his key the database calls take.
        val saved = File(app.getDir("imageDir", Context.MODE_PRIVATE), "his$id.png")
        settle { saved.exists() && db.getLocationImages(id)[0] == saved.toString() }
        assertTrue(saved.exists())
        assertEquals(saved.toString(), db.getLocationImages(id)[0])
        a.findViewById<android.view.View>(R.id.backdrop).performClick()
        val full = shadowOf(a).nextStartedActivity
        assertEquals(FullScreenImage::class.java.name, full.component!!.className)
        // The full-screen intent carries the saved file path under image inside the bundle extra.
        assertEquals(saved.toString(), full.getBundleExtra("bundle")!!.getString("image"))
        Robolectric.buildActivity(FullScreenImage::class.java, full).setup()
    }

    @Test
    fun shareTextHasLinkDmsAndPlusCode() {
        // (a fresh install's upgrade step turns the what3words line off)
        val a = favourite("Louvre", 48.8606, 2.3376)
        shadowOf(a).clickMenuItem(R.id.menu_share)
        // The preview fills in in the background, so this waits until it contains the plus-code
        // link.
        settle { findText(dialog().window!!.decorView, R.id.shareLocationViewDialog)!!.text.contains("plus.codes") }
        val preview = findText(dialog().window!!.decorView, R.id.shareLocationViewDialog)!!.text.toString()
        dialog().getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        settle()
        val chooser = shadowOf(a).nextStartedActivity
        // The positive button starts a chooser, and the shared text sits in the intent wrapped
        // under EXTRA_INTENT.
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("https://intel.ingress.com/intel?ll=48.8606,2.3376&z=17"))
        assertTrue(text.contains(AppUtils.formatCoordinates(48.8606, 2.3376)!!))
        assertTrue(text.contains("https://plus.codes/" + OpenLocationCode(48.8606, 2.3376).code))
    }

    private fun findText(v: android.view.View, id: Int): TextView? = v.findViewById(id)

    @Test
    fun exportWritesAKml22FileThroughTheDocumentPicker() {
        // The & and < > in the name must be escaped by the export, or the XML fails to parse or
        // returns a different name.
        val a = Host.openFromHistory(Host.searched("Tower & <Bridge>", 51.5055, -0.0754))
        shadowOf(a).clickMenuItem(R.id.menu_export)
        dialog().getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        settle()
        // Export asks the system document picker for a file through ACTION_CREATE_DOCUMENT, with a
        // title ending in .kml.
        val create = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".kml"))
        val uri = Uri.parse("content://documents/one.kml")
        val out = ByteArrayOutputStream()
        // registerOutputStream routes whatever the activity writes to this URI into out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        // Delivers the picker's answer with the chosen URI; the activity writes the file only
        // then.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(ByteArrayInputStream(out.toByteArray()))
        // A namespace-aware parse is needed to check that the root element is in the KML 2.2
        // namespace.
        assertEquals("http://www.opengis.net/kml/2.2", doc.documentElement.namespaceURI)
        assertEquals("Tower & <Bridge>", doc.getElementsByTagName("name").item(0).textContent)
        // KML lists longitude before latitude, so -0.0754 comes first.
        assertEquals("-0.0754,51.5055", doc.getElementsByTagName("coordinates").item(0).textContent.trim())
    }
}
