/*
 * Opens the about screen, waits for the libraries list to fill and lays it out to read its texts,
 * then clicks three menu items and checks the intent each one starts, reading them in turn from
 * the activity's shadow.
 */
package net.dalsaro.intellox.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /**
     * All TextView texts under v, depth-first in child order; other leaf views contribute nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun listsTheLibrariesAndItsMenuRatesTheAppStartsTheIntroAndMailsTheDeveloper() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java, Host.fromDrawer(8)).setup().get()
        val list = activity.findViewById<RecyclerView>(com.mikepenz.aboutlibraries.R.id.cardListView)
        // the library finds its definitions in the background
        val end = System.currentTimeMillis() + 10000
        while ((list.adapter?.itemCount ?: 0) < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // Without measure and layout the RecyclerView creates no child views and texts would find
        // nothing; 1080 by 4000 px leaves room for several cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // The list of texts is the failure message, showing what was found instead.
        assertTrue(texts(list).toString(), texts(list).any { it.contains("AboutLibraries") })

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_play_store))
        assertEquals("market://details?id=net.dalsaro.intellox", shadowOf(activity).nextStartedActivity.dataString)

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_app_intro_wizard))
        val intro = shadowOf(activity).nextStartedActivity
        assertEquals(MainIntroActivity::class.java.name, intro.component!!.className)
        assertTrue(intro.getBooleanExtra("net.dalsaro.intellox.EXTRA_PERMISSIONS", false))

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_email))
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does; the !!
        // fails if it is missing.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
    }
}
