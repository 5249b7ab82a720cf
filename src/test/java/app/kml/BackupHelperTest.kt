package app.kml

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.favorites.HistoryFragment
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class BackupHelperTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    @Test
    fun backupZipsTheDatabaseAndImagesAndRestorePutsThemBackForTheApp() {
        Host.versionCode(197)
        val db = Host.db()
        val his = db.insertLocation("Pier", "51.5, -0.12", "15").toInt()
        val images = ContextWrapper(Host.app).getDir("imageDir", Context.MODE_PRIVATE)
        val image = File(images, "his$his.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        db.setImage("his", his, image.path)
        val activity = Host.start(tab = 2)
        val bar = activity.findViewById<MaterialProgressBar>(R.id.progressBar)
        val status = TextView(activity)
        val zip = File(Host.app.cacheDir, "backup.zip")

        // The document picker's answer, as the app's caller hands it on
        BackupHelper.backup(activity, activity, Intent().setData(Host.document(zip)), bar, status)
        Host.waitUntil("the backup") { Host.snackbar(activity) == Host.app.getString(R.string.done) }
        assertEquals(View.INVISIBLE, bar.visibility)
        assertTrue(status.text.contains("100%"))
        assertEquals(setOf("IntelloX.db", "his$his.png"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        db.deleteAllLocations(); image.delete()
        BackupHelper.restore(activity, activity, Intent().setData(Host.document(zip)), bar, status)
        Host.waitUntil("the recreated screen") { Host.controller.get() !== activity }
        val again = Host.show(Host.controller.get(), 2)
        // The new start's upgrade step takes the restored data as a new database and clears the flag.
        Host.waitUntil("the upgrade after the restore") { PreferenceManager.getDefaultSharedPreferences(Host.app).getInt("new_db", 1) == 0 }
        assertEquals(listOf("Pier"), Host.db().getSortedLocations("_id", "ASC").map { it.name })
        assertEquals(3L, image.length())
        val list = Host.fragment<HistoryFragment>(again).requireView().findViewById<RecyclerView>(R.id.location_list_recyclerview)
        assertEquals(1, list.adapter!!.itemCount)
    }
}
