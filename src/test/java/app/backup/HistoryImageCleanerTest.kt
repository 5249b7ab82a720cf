/*
 * Checks that deleting all history, or all favourites of the label on screen, also deletes the
 * image files named after those rows.
 */
package app.backup

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.kml.Host
import app.kml.LocationDatabase
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryImageCleanerTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    /**
     * Picks the menu item and lets the looper run so the dialog shows. It then confirms with the
     * positive button and runs the looper again for the deletion.
     */
    private fun confirm(activity: android.app.Activity, item: Int) {
        shadowOf(activity).clickMenuItem(item)
        Host.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    @Test
    fun deletingAllHistoryOrALabelsFavouritesTakesTheirImagesWithThem() {
        val db = Host.db()
        val dir = ContextWrapper(Host.app).getDir("imageDir", Context.MODE_PRIVATE)
        val his = db.insertLocation("His", "1.0, 2.0", "15").toInt()
        val fav = db.insertFavourite("Fav", "3.0, 4.0", "15", 1).toInt()
        val kept = db.insertFavourite("Kept", "5.0, 6.0", "15", 1).toInt()
        // Moved to label 2, so deleting the favourites of label 1 must leave this row and its
        // image.
        db.setFavouriteLabel(kept, 2)
        // One image file per row, named his<id>.png or fav<id>.png in imageDir.
        val images = listOf("his$his", "fav$fav", "fav$kept").map { File(dir, "$it.png").apply { writeText("png") } }

        val activity = Host.start(tab = 2)
        confirm(activity, R.id.action_delete_all_history)
        assertEquals(0, db.locationsCursor.use { it.count })
        assertFalse(images[0].exists())
        // Deleting the history leaves every favourite's image in place.
        assertTrue(images[1].exists())

        Host.show(activity, 1)
        confirm(activity, R.id.action_delete_all_favorites)
        // Reads the remaining favourite ids from the cursor's first column.
        assertEquals(listOf(kept), db.favouritesCursor.use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() })
        assertFalse(images[1].exists())
        assertTrue(images[2].exists())
    }
}
