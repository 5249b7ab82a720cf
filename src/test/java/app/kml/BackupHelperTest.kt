/*
 * Runs a full backup and restore through MainActivity's menu: a history row with a camera picture
 * is zipped, all history is deleted, and the zip is restored. Host.document backs the picker's
 * content URI with a real cache file, so the zip the backup writes is the same file the restore
 * reads. The restore recreates the activity, so the later checks read the new instance through
 * Host.controller.
 */
package app.kml

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocoderShadow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class BackupHelperTest {
    /**
     * Resets GeocoderShadow as well, since searched() sets its addresses.
     */
    @Before fun fresh() { LocationDatabase.setInstance(null); GeocoderShadow.reset() }

    @Test
    fun backupFromTheMenuZipsTheDatabaseAndImagesAndRestoreBringsTheRowsBack() {
        // A searched place on the History tab, with a camera picture
        val main = Host.searched("Pier", 51.5, -0.12)
        Host.takePicture(Host.openFromHistory(main))
        val his = Host.db().getSortedLocations("_id", "ASC")[0].id
        // The picture's file name is built from the history row's id, e.g. his1.png for row 1.
        val image = File(ContextWrapper(Host.app).getDir("imageDir", Context.MODE_PRIVATE), "his$his.png")
        // The picture is written off the main thread, so the wait needs both the file on disk and
        // its path stored as the row's first image.
        Host.waitUntil("the picture") { image.exists() && Host.db().getLocationImages(his.toLong())[0] == image.path }
        val size = image.length()

        // Backup: the document picker creates the zip
        val zip = File(Host.app.cacheDir, "backup.zip")
        shadowOf(main).clickMenuItem(R.id.action_backup)
        val create = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, Intent().setData(Host.document(zip)))
        // The backup runs in the background; the done snackbar marks its end, after which the
        // progress bar must be hidden again.
        Host.waitUntil("the backup") { Host.snackbar(main) == Host.app.getString(R.string.done) }
        assertEquals(View.INVISIBLE, main.findViewById<MaterialProgressBar>(R.id.main_progress_bar).visibility)
        // The zip holds just the database file and the row's picture, with no folder in their
        // names.
        assertEquals(setOf("IntelloX.db", "his$his.png"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        // The data changes: all history deleted from the History tab's menu
        Host.show(main, 2)
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, main.findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.action_delete_all_history))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting all history also removes the picture file, so its return at the same length
        // below can only come from the zip.
        Host.waitUntil("the deletion") { Host.db().getSortedLocations("_id", "ASC").isEmpty() && !image.exists() }

        // Restore: the document picker opens the zip; the screen starts again with the backed-up rows
        shadowOf(main).clickMenuItem(R.id.action_restore)
        val open = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, Intent().setData(Host.document(zip)))
        // The restore starts a new MainActivity, so main must not be used for the checks after
        // this.
        Host.waitUntil("the recreated screen") { Host.controller.get() !== main }
        // The new start's upgrade step takes the restored data as a new database and clears the flag.
        Host.waitUntil("the upgrade after the restore") { PreferenceManager.getDefaultSharedPreferences(Host.app).getInt("new_db", 1) == 0 }
        assertEquals(size, image.length())
        val list = Host.list(Host.controller.get(), 2)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Pier", Host.db().getSortedLocations("_id", "ASC")[0].name)
    }
}
