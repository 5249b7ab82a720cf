/*
 * Starts MainActivity and checks its three tabs. The first tab shows PrimaryFragment, and
 * selecting the second and third tabs moves the ViewPager and resumes FavoritesFragment and then
 * HistoryFragment. The drawer's first row starts SettingsActivity. The main looper is idled after
 * each step so fragment transactions and page changes have run before the assertions.
 */
package net.dalsaro.intellox.ui.activities

import org.junit.Before
import app.kml.LocationDatabase
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import app.favorites.FavoritesFragment
import app.favorites.HistoryFragment
import com.google.android.material.tabs.TabLayout
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.fragments.PrimaryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Clears the database singleton so the lists start from a new database.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    @Test
    fun startsWithThreeTabsAndADrawerThatOpensTheOtherScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = activity.findViewById<TabLayout>(R.id.main_tabs)
        val pager = activity.findViewById<ViewPager>(R.id.main_viewpager)
        assertEquals(3, tabs.tabCount)
        assertTrue(activity.supportFragmentManager.fragments.any { it is PrimaryFragment })

        tabs.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        // isResumed checks that the selected page's fragment is active, not merely present in the
        // fragment manager.
        assertTrue(activity.supportFragmentManager.fragments.any { it is FavoritesFragment && it.isResumed })
        tabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is HistoryFragment && it.isResumed })

        Host.drawerRow(activity, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
