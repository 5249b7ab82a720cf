/*
 * Drives MainActivity's Favorites and History tabs through their menus, card popups and the labels
 * dialog, and checks both the lists on screen and the database rows. Each test starts from a fresh
 * database singleton and geocoder shadow, and @After removes the history and the label-1
 * favourites. The helpers advance the main looper in real time so that work on other threads can
 * post its results before each check.
 */
package app.favorites

import org.junit.Before
import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import app.kml.Host
import app.kml.LocationDatabase
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocoderShadow
import net.dalsaro.intellox.ui.activities.LocationDetailActivity
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Favourites (tab 1) and history (tab 2) lists, their menus and the saved cards' actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GeocoderShadow::class])
class FavoritesFragmentTest {
    @Before fun fresh() { LocationDatabase.setInstance(null); GeocoderShadow.reset() }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = LocationDatabase.getInstance(app)!!
    /**
     * Three rounds of a 100 ms real sleep and a 300 ms looper advance, letting work on other
     * threads post back to the main thread.
     */
    private fun idle() = repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

    @After fun closeDb() { db.deleteAllLocations(); db.deleteFavouritesByLabel(1) }

    private fun names(list: RecyclerView): List<String> {
        // Measured and laid out tall enough that every row gets a bound view holder to read its
        // name from.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000); idle()
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name)!!.text.toString()
        }
    }

    private fun menu(a: MainActivity, id: Int) {
        val item = a.findViewById<Toolbar>(R.id.main_toolbar)!!.menu.findItem(id)
        // Dispatched through onMenuItemSelected with the options panel feature, the same path a
        // toolbar tap takes, so the activity's and fragments' item handlers run.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A fresh install that searched these names in turn, each added to history. */
    private fun searched(vararg names: String) = Host.autoAdd(Host.fresh()).also { main -> names.forEach { Host.searched(it, 45.0, 7.5, main) } }

    /** Picks [item] in the card's menu. */
    private fun cardAction(card: View, item: Int) {
        // Opens the card's popup, then calls its item listener directly with the chosen item.
        card.findViewById<View>(R.id.menu_button)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    @Test
    fun favouritesAreSortedFourWaysAndDeletedTogether() {
        val a = searched("Bravo", "Alpha", "Charlie")
        val history = Host.list(a, 2)
        // History lists newest first, so positions 2, 1 and 0 hold Bravo, Alpha and Charlie, and
        // they become favourites in that order. By id ascending they read Bravo, Alpha, Charlie;
        // descending, Charlie, Alpha, Bravo.
        for (i in 2 downTo 0) cardAction(history.findViewHolderForAdapterPosition(i)!!.itemView, R.id.card_action_favorite)
        val list = Host.list(a, 1)
        // The default order is alphabetical.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), names(list))
        menu(a, R.id.fav_sort_alpha_za)
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), names(list))
        menu(a, R.id.fav_sort_asc)
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), names(list))
        menu(a, R.id.fav_sort_desc)
        assertEquals(listOf("Charlie", "Alpha", "Bravo"), names(list))
        menu(a, R.id.action_delete_all_favorites)
        confirm()
        assertEquals(0, db.getSortedFavourites("_id", "ASC", 1).size)
        // Both the rows and the list on screen are emptied.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun historyIsSortedAndDeletedTogether() {
        val a = searched("Bravo", "Alpha")
        val list = Host.list(a, 2)
        assertEquals(listOf("Alpha", "Bravo"), names(list)) // newest first
        menu(a, R.id.hist_sort_alpha_za)
        assertEquals(listOf("Bravo", "Alpha"), names(list))
        menu(a, R.id.action_delete_all_history)
        confirm()
        assertEquals(0, db.getSortedLocations("_id", "ASC").size)
    }

    @Test
    fun aSavedCardOpensItsDetailsAndItsMenuActs() {
        val a = searched("Alpha")
        val list = Host.list(a, 2)
        val id = db.getSortedLocations("_id", "ASC").single().id
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        card.findViewById<View>(R.id.card_relativeLayout)!!.performClick()
        // Skips any other started activity until it reaches the details screen.
        val details = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component?.className == LocationDetailActivity::class.java.name }
        assertEquals(id.toLong(), details.getLongExtra("id", -1))

        cardAction(card, R.id.card_action_favorite)
        assertEquals(listOf("Alpha"), db.getSortedFavourites("_id", "ASC", 1).map { it.name })

        cardAction(card, R.id.card_action_delete)
        assertEquals(1, db.getSortedLocations("_id", "ASC").size) // asks first on a fresh install
        confirm()
        assertEquals(0, db.getSortedLocations("_id", "ASC").size)
        assertEquals(0, list.adapter!!.itemCount)
    }

    /** Re-selects the Favorites tab, picks [label] in the labels dialog and opens its edit dialog. */
    private fun editLabel(a: MainActivity, label: String): MaterialDialog {
        // Selecting the tab already on screen fires MainActivity's onTabReselected, which posts
        // the sticky TabSelectedEvent that opens the labels dialog.
        a.findViewById<TabLayout>(R.id.main_tabs)!!.getTabAt(1)!!.select()
        idle()
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        val spinner = d.findViewById<Spinner>(R.id.spinner)!!
        // Spinner rows are cursors; this picks the first position whose label_name equals label.
        spinner.setSelection((0 until spinner.count).first {
            (spinner.getItemAtPosition(it) as Cursor).run { getString(getColumnIndexOrThrow("label_name")) } == label })
        d.window!!.decorView.run { measure(0, 0); layout(0, 0, 1000, 1000) } // laid out as on a device
        idle()
        d.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        // The positive button opens the chosen label's edit dialog, which is the latest one shown.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun theLabelsDialogRenamesTheChosenLabelAndDeletesTheOneOnScreen() {
        // a device reports the spinner's selection after layout, with its row view
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Inserts the two labels straight into label_table; insert returns their row ids.
        val (trip, work) = listOf("Trip", "Work").map { LocationDatabase.LocationOpenHelper(app).writableDatabase
            .insert("label_table", null, ContentValues().apply { put("label_name", it) }) }
        // Home goes under label 1, Beach under Trip and Office under Work, each with an address
        // equal to its name.
        for ((n, l) in listOf("Home" to 1L, "Beach" to trip, "Office" to work)) db.setAddress("fav", db.insertFavourite(n, "45.0,7.5", "17", l).toInt(), n)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // With Work as the stored label, only Office is listed.
        prefs.edit().putLong("label", work).apply()
        val a = Host.fresh()
        val list = Host.list(a, 1)
        assertEquals(listOf("Office"), names(list))

        val edit = editLabel(a, "Trip")
        assertEquals("Trip", edit.findViewById<EditText>(R.id.input_label)!!.text.toString())
        edit.findViewById<EditText>(R.id.input_label)!!.setText("Holiday")
        edit.getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        val labels = { db.labelsCursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("label_name")) else null }.toList() } }
        // Renaming keeps the label's row, so Trip is now Holiday while All and Work are unchanged.
        assertEquals(listOf("All", "Holiday", "Work"), labels())

        // The neutral button deletes the label once the confirmation dialog is accepted.
        editLabel(a, "Work").getActionButton(DialogAction.NEUTRAL).performClick()
        idle()
        confirm()
        assertEquals(listOf("All", "Holiday"), labels())
        // Deleting the label on screen sets the stored label back to 1 and the drawer to All. The
        // list then shows Home and Office but not Beach.
        assertEquals(1L, prefs.getLong("label", 0))
        assertEquals("All", a.findViewById<TextView>(R.id.drawer_label)!!.text.toString())
        assertEquals(listOf("Home", "Office"), names(list))
    }

    /**
     * Clears the property so later tests get the default spinner selection.
     */
    @After fun spinnerBack() { System.clearProperty("robolectric.useRealSpinnerSelection") }
}
