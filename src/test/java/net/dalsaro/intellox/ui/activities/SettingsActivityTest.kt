/*
 * Drives SettingsActivity's preference screen through its real list rows and dialogs, then checks
 * what lands in the default SharedPreferences and in each row's summary. Rows are reached with
 * tap, which lays out the RecyclerView so the row has a view holder to click. The choose helper
 * taps a ListPreference row and then clicks an entry in the dialog it opened. Keys ending in _menu
 * act as collapsible group headers whose entries stay hidden until tapped, so each test opens the
 * right group before touching an entry. The main looper is idled around each interaction, so click
 * handlers, dialogs and recreations have run before the asserts.
 */
package net.dalsaro.intellox.ui.activities

import org.junit.Before
import app.kml.LocationDatabase
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
class SettingsActivityTest {
    /**
     * Clears the shared LocationDatabase instance so no test sees one built by an earlier test.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    /**
     * A getter, so the preferences are looked up from the current application on every access.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun SettingsActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
    private fun SettingsActivity.pref(key: String): Preference = fragment().findPreference(key)!!

    /** Clicks the row of the preference as the user taps it in the list. */
    private fun SettingsActivity.tap(key: String) {
        // Lets pending list changes, such as a group just expanded, reach the adapter before the
        // position lookup.
        idle()
        val list = fragment().listView
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        // The RecyclerView has no size until it is measured and laid out at an exact 1080x1920.
        // Without this pass, findViewHolderForAdapterPosition returns null even after scrolling.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Picks an entry in the list dialog the row opened. */
    private fun SettingsActivity.choose(key: String, value: String) {
        tap(key)
        // The dialog the row just opened is the latest one. Its list holds the entries in the
        // preference's entry order, so the value's index in the ListPreference is also the row to
        // click.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = (pref(key) as ListPreference).findIndexOfValue(value)
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @Test
    fun fromTheDrawerTheFlagImageChoiceReachesTheSearchScreen() {
        // The launch intent comes from Host.fromDrawer(0). The main screen's controller, taken
        // from Host, is paused and stopped so it sits behind settings.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Host.fromDrawer(0)).setup()
        val main = Host.controller
        main.pause().stop()
        val activity = settings.get()

        // the groups start collapsed; opening one shows its entries
        assertFalse(activity.pref("flag_image").isVisible)
        activity.tap("appearance_menu")
        assertTrue(activity.pref("flag_image").isVisible)
        activity.choose("flag_image", "search_screen_image_galaxy")
        assertEquals("search_screen_image_galaxy", prefs.getString("flag_image", null))
        // The summary shows the chosen entry's title, here index 10 of the titles array.
        assertEquals(activity.resources.getStringArray(R.array.pref_flag_image_title)[10], activity.pref("flag_image").summary)

        // back: settings pause, the main screen resumes and its search screen takes the new image
        settings.pause()
        // Pausing settings after an image change leaves updateFlagImage at 1 for the main screen
        // to pick up.
        assertEquals(1, prefs.getInt("updateFlagImage", 0))
        main.restart().start().resume()
        idle()
        // The default of -1 makes this strict: the key must still exist and have been reset to 0
        // by the main screen's resume.
        assertEquals(0, prefs.getInt("updateFlagImage", -1))
        settings.stop().destroy()
    }

    @Test
    fun theLocationGroupKeepsSummariesCurrentAndOpensTheSystemLocationSettings() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.tap("appearance_menu")
        activity.tap("location_menu")
        // opening one group closes the others
        assertFalse(activity.pref("animated_background").isVisible)
        assertTrue(activity.pref("global_zoom").isVisible)

        activity.choose("global_zoom", "19")
        // Choosing zoom 19 shows the title at index 4, while the stored value stays the string 19.
        assertEquals(activity.resources.getStringArray(R.array.pref_global_zoom_title)[4], activity.pref("global_zoom").summary)
        assertEquals("19", prefs.getString("global_zoom", null))
        // The interval summary comes from a separate view array, index 5 for the value 30.
        activity.choose("location_update_interval", "30")
        assertEquals(activity.resources.getStringArray(R.array.pref_location_update_interval_view)[5],
            activity.pref("location_update_interval").summary)

        activity.tap("mapbox_api_key")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // android.R.id.edit is the text field of the edit-text preference dialog; the positive
        // button commits it.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("pk.test-key")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("pk.test-key", prefs.getString("mapbox_api_key", null))
        assertEquals("pk.test-key", activity.pref("mapbox_api_key").summary)

        activity.tap("location_settings")
        // This row starts the platform's location source settings action instead of storing a
        // value.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun proOnlyEntriesStayDisabledAndShowTheProNote() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val note = activity.getString(R.string.only_in_x_pro)
        // These five rows are disabled, and each summary ends with the only-in-pro note.
        for (key in listOf("navigation", "search_radius", "search_types", "default_coordinates_view", "default_w3w_language")) {
            assertFalse(key, activity.pref(key).isEnabled)
            assertTrue(key, activity.pref(key).summary.toString().endsWith(note))
        }
        // These five are disabled as well, but their summaries are not checked.
        for (key in listOf("map_traffic", "streetview_indoor", "shake_random_theme", "transparent_navbar_intel", "wallpaper")) {
            assertFalse(key, activity.pref(key).isEnabled)
        }
        // a tap on a disabled row changes nothing
        activity.tap("navigation_menu")
        activity.tap("navigation")
        // Null shows that no dialog has opened anywhere in this test, the disabled row's tap
        // included.
        assertEquals(null, ShadowDialog.getLatestDialog())
        activity.tap("appearance_menu")
        activity.tap("wallpaper")
        assertFalse(prefs.getBoolean("wallpaper", false))
    }

    @Test
    fun switchingTheAnimatedBackgroundOffRecreatesTheScreenWithTheAppearanceGroupOpen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, Intent()).setup()
        val before = controller.get()
        before.tap("appearance_menu")
        before.tap("animated_background")
        // One tap switches the option off (it reads as true by default) and sets
        // animated_bg_change as well.
        assertFalse(prefs.getBoolean("animated_background", true))
        assertTrue(prefs.getBoolean("animated_bg_change", false))
        // Idling runs the recreation. The controller then returns a new instance whose appearance
        // group is open again and whose content frame has no AnimationDrawable background.
        idle()
        val after = controller.get()
        assertNotSame(before, after)
        assertTrue(after.pref("animated_background").isVisible)
        assertFalse(after.findViewById<View>(R.id.content_frame).background is android.graphics.drawable.AnimationDrawable)
    }
}
