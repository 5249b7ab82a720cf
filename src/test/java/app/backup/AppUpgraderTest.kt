/*
 * Starts the app as an update from an old stored version. It checks that the start-up migration
 * rewrites old settings and database rows before the changelog dialog appears.
 */
package app.backup

import android.content.Context
import android.content.ContextWrapper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.kml.Host
import app.kml.LocationDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpgraderTest {
    /**
     * Drops the database singleton so that each test opens a fresh one.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    @Test
    fun anUpdateFromAnOldVersionFixesSettingsAndRowsThenShowsTheChangelog() {
        Host.versionCode(197)
        val prefs = PreferenceManager.getDefaultSharedPreferences(Host.app)
        // An app_version below the reported version code makes this start count as an update. The
        // old navigation value and the two obsolete keys are what the migration must change or
        // remove.
        prefs.edit().putInt("app_version", 90).putString("navigation", "4").putString("map_type", "2")
            .putBoolean("auto_scroll_screenshot", true).commit()
        val db = Host.db()
        val fav = db.insertFavourite("Fav", "https://www.ingress.com/intel?ll=1.0,2.0&z=15", "15", 1).toInt()
        // An image path at which no file exists; the migration is expected to clear it.
        db.setImage("fav", fav, "/gone/fav$fav.png")
        val his = db.insertLocation("His", "https://www.ingress.com/intel?ll=3.0,4.0&z=15", "15").toInt()
        db.setAddress("his", his, null)
        // A file named after the history row's id in imageDir; the migration is expected to attach
        // it to that row.
        val shot = File(ContextWrapper(Host.app).getDir("imageDir", Context.MODE_PRIVATE), "his$his.png").apply { writeText("png") }

        Host.start()
        Host.waitUntil("the changelog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals("Version 4.5.1", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals(197, prefs.getInt("app_version", 0))
        assertEquals("2", prefs.getString("navigation", null))
        assertNull(prefs.getString("map_type", null))
        assertFalse(prefs.contains("auto_scroll_screenshot"))
        assertEquals("1", prefs.getString("location_update_interval", null))
        // Only the host of the stored Intel URL changes; the query stays as it was.
        assertEquals("https://intel.ingress.com/intel?ll=1.0,2.0&z=15", db.getFavouriteDetails(fav.toLong())[1])
        assertNull(db.getFavouriteImages(fav.toLong())[0])
        assertEquals(listOf("His", "https://intel.ingress.com/intel?ll=3.0,4.0&z=15"), db.getLocationDetails(his.toLong()).let { listOf(it[6], it[1]) })
        assertEquals(shot.toString(), db.getLocationImages(his.toLong())[0])
    }
}
