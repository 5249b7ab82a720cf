package net.dalsaro.intellox.ui.activities

import org.junit.Before
import app.kml.LocationDatabase
import android.os.Looper
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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
        assertTrue(activity.supportFragmentManager.fragments.any { it is FavoritesFragment && it.isResumed })
        tabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is HistoryFragment && it.isResumed })

        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(androidx.core.view.GravityCompat.START)
        val list = activity.findViewById<RecyclerView>(R.id.drawer_list)
        list.measure(0, 0); list.layout(0, 0, 600, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
