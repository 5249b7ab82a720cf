/*
 * Checks the theme list. A free row stores its theme and restarts the app into it, the first row
 * turns on a random theme, and a paid row opens a dialog pointing to the pro version without
 * changing anything. Rows are clicked through the real RecyclerView after an explicit measure and
 * layout. The applied theme is read back as the resolved colorPrimary of screens built afterwards.
 */
package net.dalsaro.intellox.ui.activities

import org.junit.Before
import app.kml.LocationDatabase
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.theme.ThemeLists
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThemeActivityTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Measure and layout at 1080x1920 give the list a size, so the row scrolled to gets a view
     * holder to click.
     */
    private fun ThemeActivity.tapRow(position: Int) {
        val list = findViewById<RecyclerView>(R.id.theme_recycler_view)
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Resolves colorPrimary through the activity's theme, following references, so data holds the
     * final colour int.
     */
    private fun colorPrimary(activity: android.app.Activity): Int =
        TypedValue().also { activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }.data

    @Test
    fun aFreeThemeIsStoredAndTheAppRestartsIntoIt() {
        val activity = Robolectric.buildActivity(ThemeActivity::class.java, Host.fromDrawer(1)).setup().get()
        assertEquals("1", prefs.getString("ingress_faction", null)) // the first start's
        activity.tapRow(2)

        // Row 2 stores faction 2 as a string and turns random themes off.
        assertEquals("2", prefs.getString("ingress_faction", null))
        assertFalse(prefs.getBoolean("random_theme", true))
        assertTrue(activity.isFinishing)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The mask keeps only the two task flags, so both must be set whatever other flags the
        // restart intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
            restart.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))

        // the screens built afterwards wear the stored theme
        val enl = ContextCompat.getColor(activity, ThemeLists().getPrimaryColorIds()[2])
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(enl, colorPrimary(main))
        assertEquals(enl, colorPrimary(Robolectric.buildActivity(ThemeActivity::class.java).setup().get()))
    }

    @Test
    fun theFirstRowChoosesARandomThemeAndOtherRowsOfferTheProVersion() {
        val activity = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        // Row 5 opens a dialog instead: the screen stays and no faction key is written.
        activity.tapRow(5)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertFalse(prefs.contains("ingress_faction"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens the pro package through its market URI.
        assertEquals("market://details?id=net.dalsaro.intellox_pro", shadowOf(activity).nextStartedActivity.dataString)

        // Row 0 sets random_theme and starts MainActivity.
        activity.tapRow(0)
        assertTrue(prefs.getBoolean("random_theme", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
