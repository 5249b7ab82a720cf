package app.favorites

import org.junit.Before
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.kml.LocationDatabase
import com.google.android.material.tabs.TabLayout
import net.dalsaro.intellox.R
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Favourites (tab 1) and history (tab 2) lists, their menus and the saved cards' actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesFragmentTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = LocationDatabase.getInstance(app)!!
    private fun idle() = repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

    @After fun closeDb() { db.deleteAllLocations(); db.deleteFavouritesByLabel(1) }

    private fun onTab(tab: Int): Pair<MainActivity, RecyclerView> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<TabLayout>(R.id.main_tabs)!!.getTabAt(tab)!!.select()
        idle()
        val page = a.supportFragmentManager.fragments.first { it.isResumed && it !is net.dalsaro.intellox.ui.fragments.PrimaryFragment }
        return a to page.requireView().findViewById<RecyclerView>(R.id.location_list_recyclerview)!!
    }

    private fun names(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000); idle()
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.name)!!.text.toString()
        }
    }

    private fun menu(a: MainActivity, id: Int) {
        val item = a.findViewById<Toolbar>(R.id.main_toolbar)!!.menu.findItem(id)
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
        idle()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun favouritesAreSortedFourWaysAndDeletedTogether() {
        for (n in listOf("Bravo", "Alpha", "Charlie")) db.setAddress("fav", db.insertFavourite(n, "45.0,7.5", "17", 1).toInt(), n)
        val (a, list) = onTab(1)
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
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun historyIsSortedAndDeletedTogether() {
        for (n in listOf("Bravo", "Alpha")) db.setAddress("his", db.insertLocation(n, "45.0,7.5", "17").toInt(), n)
        val (a, list) = onTab(2)
        assertEquals(listOf("Alpha", "Bravo"), names(list)) // newest first
        menu(a, R.id.hist_sort_alpha_za)
        assertEquals(listOf("Bravo", "Alpha"), names(list))
        menu(a, R.id.action_delete_all_history)
        confirm()
        assertEquals(0, db.getSortedLocations("_id", "ASC").size)
    }

    @Test
    fun aSavedCardOpensItsDetailsAndItsMenuActs() {
        val id = db.insertLocation("Alpha", "45.0,7.5", "17").toInt()
        val (a, list) = onTab(2)
        names(list)
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        card.findViewById<android.view.View>(R.id.card_relativeLayout)!!.performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(LocationDetailActivity::class.java.name, details.component!!.className)
        assertEquals(id.toLong(), details.getLongExtra("id", -1))

        card.findViewById<android.view.View>(R.id.menu_button)!!.performClick()
        var popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.card_action_favorite))
        idle()
        assertEquals(listOf("Alpha"), db.getSortedFavourites("_id", "ASC", 1).map { it.name })

        card.findViewById<android.view.View>(R.id.menu_button)!!.performClick()
        popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.card_action_delete))
        idle()
        assertEquals(0, db.getSortedLocations("_id", "ASC").size)
        assertEquals(0, list.adapter!!.itemCount)
    }
}
