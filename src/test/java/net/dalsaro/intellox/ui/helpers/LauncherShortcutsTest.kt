package net.dalsaro.intellox.ui.helpers

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherShortcutsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Suppress("UNCHECKED_CAST")
    fun launcherShortcutsCreateTheirShortcutWhoseTapOpensTheHubWithItsExtra() {
        val create = Intent(Intent.ACTION_CREATE_SHORTCUT)
        val offered = app.packageManager.queryIntentActivities(create, 0).map { it.activityInfo.name }
        val expected = mapOf(
            LauncherShortcuts::class.java to Triple(R.string.intel, IntelShortcut::class.java, null),
            LauncherMapShortcuts::class.java to Triple(R.string.cardmenu_map, MapShortcut::class.java, "map_shortcut"),
            LauncherStreetViewShortcuts::class.java to Triple(R.string.streetview, StreetViewShortcut::class.java, "streetview_shortcut"))
        assertEquals(expected.keys.map { it.name }.toSet(), offered.toSet())
        for ((launcher, want) in expected) {
            val a = shadowOf(Robolectric.buildActivity(launcher as Class<Activity>, Intent(create).setClassName(app, launcher.name)).setup().get())
            assertEquals(Activity.RESULT_OK, a.resultCode)
            val result = a.resultIntent
            assertEquals(app.getString(want.first), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
            // the launcher later starts the shortcut's intent: it forwards to the shortcut activity
            val tap = result.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
            val shortcut = shadowOf(Robolectric.buildActivity(launcher, tap).setup().get()).nextStartedActivity
            assertEquals(want.second.name, shortcut.component!!.className)
            val hub = shadowOf(Robolectric.buildActivity(want.second as Class<FragmentActivity>, shortcut).setup().get()).nextStartedActivity
            assertEquals(NotificationActivity::class.java.name, hub.component!!.className)
            assertEquals(want.third != null, hub.getBundleExtra("bundle")?.getBoolean(want.third ?: "") ?: false)
        }
    }
}
