/*
 * Drives the navigation settings sheet that drawer row 2 opens and reads the default shared
 * preferences right after each tap, so every choice must be stored as it is made, not when the
 * sheet is dismissed; the last step checks that the sheet's icon starts SettingsActivity.
 */
package app.favorites

import org.junit.Before
import app.kml.LocationDatabase
import android.widget.CheckBox
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import net.dalsaro.intellox.ui.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NaviSettingsSheetTest {
    /**
     * Drops the shared database instance so this start opens a new one, not one kept from an
     * earlier test.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    @Test
    fun theSheetFromTheDrawerSavesEachChoice() {
        val a = Host.fresh()
        val prefs = PreferenceManager.getDefaultSharedPreferences(a)
        Host.drawerRow(a, 2)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        fun box(id: Int) = sheet.findViewById<CheckBox>(id)!!

        box(R.id.NaviSettings_waze).performClick()
        assertEquals("1", prefs.getString("navigation", null))
        // Ticking one navigation box unticks the other, so these boxes act as a single choice; the
        // transport boxes below behave the same way.
        assertFalse(box(R.id.NaviSettings_google_maps).isChecked)
        box(R.id.NaviSettings_public_transport).performClick()
        assertEquals("transit", prefs.getString("transport", null))
        assertFalse(box(R.id.NaviSettings_walking).isChecked)
        box(R.id.NaviSettings_current).performClick()
        assertTrue(prefs.getBoolean("auto_add_current_location", false))

        // Setting progress from code must still reach the listener that stores the zoom; progress
        // 4 is expected to be stored as the string "19".
        sheet.findViewById<SeekBar>(R.id.sb)!!.progress = 4
        assertEquals("19", prefs.getString("global_zoom", null))

        sheet.findViewById<android.view.View>(R.id.bottomsheet_icon)!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
