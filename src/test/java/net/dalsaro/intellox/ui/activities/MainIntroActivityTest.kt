/*
 * Starts MainIntroActivity from the about screen's intro menu item and walks it through its five
 * slides. Each page change must set the navigation bar to that slide's colour. find searches the
 * view tree by type, because the intro's views are reached here without ids. On the last slide the
 * next button is blocked until location permission is granted. It first shows a snackbar hint, the
 * call-to-action button requests ACCESS_FINE_LOCATION, and once permission is granted, next
 * finishes the activity.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import net.dalsaro.intellox.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainIntroActivityTest {
    /**
     * Collects every view of the given type depth-first, a parent before its children; a ViewGroup
     * that matches is returned without searching inside it.
     */
    private fun <T : View> find(v: View, type: Class<T>): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), type) }
        else -> emptyList()
    }

    @Test
    fun pagesThroughTheSlidesWithTheirColoursAndAsksForTheLocationOnTheLastOne() {
        // the intent the about screen's intro menu item sends
        val about = Robolectric.buildActivity(AboutActivity::class.java, Host.fromDrawer(8)).setup().get()
        shadowOf(about).clickMenuItem(R.id.action_app_intro_wizard)
        val activity = Robolectric.buildActivity(MainIntroActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val pager = find(decor, ViewPager::class.java).single()
        // Relies on the three buttons appearing in this order in the tree: back, call to action,
        // next.
        val (back, cta, next) = find(decor, Button::class.java)
        // Colours are listed by slide index from slide 0, so colours[page] is the colour expected
        // after moving to that page.
        val colours = listOf(R.color.color_material_metaphor, R.color.color_dark_material_bold, R.color.color_material_motion,
            R.color.color_material_shadow, R.color.color_permissions).map { ContextCompat.getColor(activity, it) }

        // Four clicks from page 0 leave the pager on page 4, the fifth and last slide.
        for (page in 1..4) {
            next.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(page, pager.currentItem)
            assertEquals(colours[page], activity.window.navigationBarColor)
        }
        // without the permission the last slide can't be left: a hint, then the request
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.label_grant_permissions),
            find(decor, TextView::class.java).first { it.id == com.google.android.material.R.id.snackbar_text }.text.toString())
        cta.performClick()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Granted on the application shadow, so the activity's permission check now passes and
        // next can leave the last slide.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        next.performClick()
        assertTrue(activity.isFinishing)
    }
}
