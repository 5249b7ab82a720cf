/*
 * Tests LocationDatabase directly: one test writes a version 1 database file by hand and lets the
 * app's start upgrade it; the other calls setters and getters on a fresh database and checks that
 * each value lands in the named table and row. In these calls "his" names the history table and
 * "fav" the favourites table.
 */
package app.kml

import android.database.sqlite.SQLiteDatabase
import androidx.recyclerview.widget.RecyclerView
import app.favorites.HistoryFragment
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationDatabaseTest {
    /**
     * Drops the shared instance so Host.db() opens this test's new database file.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    @Test
    fun aVersion1DatabaseUpgradesAtStartWithItsRowsAndTakesNewRows() {
        // The first layout, as the upgrade's first block implies: name, url and zoom only.
        val file = Host.app.getDatabasePath("IntelloX.db").apply { parentFile!!.mkdirs() }
        // The file is written before Host.start, so the app finds an existing version 1 database
        // and must upgrade it rather than create one.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            for (t in listOf("location_table", "location_favtable"))
                old.execSQL("CREATE TABLE $t(_id INTEGER PRIMARY KEY, location_name TEXT, location_url TEXT, zoom TEXT)")
            old.execSQL("INSERT INTO location_table(location_name, location_url, zoom) VALUES ('Old pier', '51.5, -0.12', '15')")
            old.execSQL("INSERT INTO location_favtable(location_name, location_url, zoom) VALUES ('Old fav', '48.85, 2.35', '12')")
            // This sets the file's user_version, which is read back as 10 at the end, once the
            // upgrade has run.
            old.version = 1
        }

        val activity = Host.start(tab = 2)
        val list = Host.fragment<HistoryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.location_list_recyclerview)
        assertEquals(1, list.adapter!!.itemCount)

        val db = Host.db()
        assertEquals("Old pier", db.getLocationName("his", 1))
        assertEquals("Old fav", db.getLocationName("fav", 1))
        // The upgrade also seeds label 1 with the name All.
        assertEquals("All", db.getLabelName(1))
        val id = db.insertLocation("New", "1.0, 2.0", "17").toInt()
        // The new id 2 follows the kept row 1, so ids continue after the upgrade.
        assertEquals(2, id)
        db.setCountryCode(id, "gb", "his")
        assertEquals("gb", db.getCountryCode(id, "his"))
        assertTrue(db.insertFavourite("New fav", "3.0, 4.0", "17", 1) > 0)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(10, it.version) }
    }

    @Test
    fun readsAndWritesReachTheRowAndTableTheyName() {
        val db = LocationDatabase(Host.app)
        val his = db.insertLocation("Pier", "51.5, -0.12", "15").toInt()
        db.setElevation("his", his, "12"); db.setWhat3words("his", his, "a.b.c"); db.setAddress("his", his, "Pier Rd")
        db.setZoom("his", his, "16"); db.setImage("his", his, "/img/his1.png"); db.setLocationName("his", his, "Pier 2")
        db.setWeatherTemperature(his, "21", "his"); db.setWeatherClouds(his, "Clear", "his")
        // The details come in this order: name, url, zoom, elevation, what3words, table key,
        // address.
        assertEquals(listOf("Pier 2", "51.5, -0.12", "16", "12", "a.b.c", "his", "Pier Rd"), db.getLocationDetails(his.toLong()))
        assertEquals("/img/his1.png", db.getLocationImages(his.toLong())[0])
        assertEquals("21", db.getWeatherTemperature(his, "his")); assertEquals("Clear", db.getWeatherClouds(his, "his"))

        // A favourite made from a history row that never got an elevation still has its details.
        val bare = db.insertLocation("Bare", "1.0, 2.0", "17").toInt()
        val fav = db.addLocationToFavourites(bare).toInt()
        // A favourite copied from a row with none of those extra fields set gets three empty
        // strings in their places, then the table key, the name again and label id 1.
        assertEquals(listOf("Bare", "1.0, 2.0", "17", "", "", "", "fav", "Bare", "1"), db.getFavouriteDetails(fav.toLong()))
        db.setNotes(fav, "note"); db.setWeatherTemperature(fav, "5", "fav")
        assertEquals("note", db.getNotes(fav)); assertEquals("5", db.getWeatherTemperature(fav, "fav"))

        // Labels: the seeded default, a moved favourite, and its return to label 1 when its label goes.
        db.setDefaultLabelName("Everything"); db.renameLabel("Trips", 2)
        assertEquals("Everything", db.getLabelName(1))
        db.setFavouriteLabel(fav, 2)
        assertEquals(2L, db.getFavouriteLabel(fav))
        assertEquals(listOf("Bare"), db.getSortedFavourites("_id", "ASC", 2).map { it.name })
        // Deleting label 2 moves its favourites back to label 1 instead of deleting them.
        db.deleteLabel(2)
        assertEquals(1L, db.getFavouriteLabel(fav))

        assertEquals(listOf("Bare", "Pier 2"), db.getSortedLocations("location_name", "ASC").map { it.name })
        db.deleteLocation(bare)
        // Ids, not names, are compared, so the kept row is the renamed Pier.
        assertEquals(listOf(his), db.getSortedLocations("_id", "ASC").map { it.id })
        db.deleteFavouritesByLabel(1)
        assertEquals(0, db.favouritesCursor.use { it.count })
        db.deleteAllLocations()
        assertEquals(0, db.locationsCursor.use { it.count })
    }
}
