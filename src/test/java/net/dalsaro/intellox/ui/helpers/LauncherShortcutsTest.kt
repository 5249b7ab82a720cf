/*
 * Robolectric tests that follow each launcher shortcut from its creation to the screen it opens.
 * The first test asks the package manager which activities answer ACTION_CREATE_SHORTCUT and runs
 * each one. It then replays the intent that activity returns, and checks that the tap passes
 * through a per-shortcut activity to NotificationActivity with the expected flag in its "bundle"
 * extra. The second test reads the static shortcuts XML named in MainActivity's metadata and
 * starts the activity its intent targets. It checks that this activity forwards to
 * NotificationActivity, and that passing that intent through Host.located leads to Map with a
 * compass extra.
 */
package net.dalsaro.intellox.ui.helpers

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import net.dalsaro.intellox.ui.activities.Map
import net.dalsaro.intellox.ui.activities.NotificationActivity
import app.kml.Host
import net.dalsaro.intellox.ui.activities.online
import org.junit.Assert.assertTrue
import org.xmlpull.v1.XmlPullParser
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
        // Only the activity class names are kept, so the assertion below fails if any creator is
        // added or dropped without updating the expected map.
        val offered = app.packageManager.queryIntentActivities(create, 0).map { it.activityInfo.name }
        // Each launcher maps to its label string, the activity its shortcut forwards to, and the
        // key that must be true in the hub's "bundle" extra; null marks the plain Intel shortcut,
        // which carries no such flag.
        val expected = mapOf(
            LauncherShortcuts::class.java to Triple(R.string.intel, IntelShortcut::class.java, null),
            LauncherMapShortcuts::class.java to Triple(R.string.cardmenu_map, MapShortcut::class.java, "map_shortcut"),
            LauncherStreetViewShortcuts::class.java to Triple(R.string.streetview, StreetViewShortcut::class.java, "streetview_shortcut"))
        assertEquals(expected.keys.map { it.name }.toSet(), offered.toSet())
        for ((launcher, want) in expected) {
            // The explicit class name makes Robolectric start exactly this launcher, and setup()
            // drives it through create, start and resume, so whatever it passes to setResult is
            // recorded before the result is read.
            val a = shadowOf(Robolectric.buildActivity(launcher as Class<Activity>, Intent(create).setClassName(app, launcher.name)).setup().get())
            assertEquals(Activity.RESULT_OK, a.resultCode)
            val result = a.resultIntent
            assertEquals(app.getString(want.first), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
            // the launcher later starts the shortcut's intent: it forwards to the shortcut activity
            val tap = result.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
            // The same launcher class is built again with the returned intent; nextStartedActivity
            // is the first activity it started, and the !! on its component turns a missing start
            // into a failure.
            val shortcut = shadowOf(Robolectric.buildActivity(launcher, tap).setup().get()).nextStartedActivity
            assertEquals(want.second.name, shortcut.component!!.className)
            val hub = shadowOf(Robolectric.buildActivity(want.second as Class<FragmentActivity>, shortcut).setup().get()).nextStartedActivity
            assertEquals(NotificationActivity::class.java.name, hub.component!!.className)
            // For the map and street view shortcuts the bundle must hold their key as true; for
            // Intel the whole expression must come out false, which also passes when the bundle is
            // absent.
            assertEquals(want.third != null, hub.getBundleExtra("bundle")?.getBoolean(want.third ?: "") ?: false)
        }
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun theStaticCompassShortcutReachesTheMapInCompassModeThroughTheHub() {
        // GET_META_DATA is required here, otherwise metaData comes back null; the
        // android.app.shortcuts entry holds the resource id of the static shortcuts XML.
        val launcher = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(launcher.metaData.getInt("android.app.shortcuts"))
        var target: String? = null
        // The loop walks the whole document, so with several intent tags the last targetClass
        // wins, and with none target stays null and the !! below fails the test.
        while (xml.next() != XmlPullParser.END_DOCUMENT) if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")
            // The attribute is written as android:targetClass, so it is looked up by the android
            // namespace URI, not by its prefix.
            target = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass")
        val shortcut = Class.forName(target!!) as Class<Activity>
        // A VIEW intent aimed at the shortcut's own class stands in for the launcher's tap.
        val hub = shadowOf(Robolectric.buildActivity(shortcut, Intent(Intent.ACTION_VIEW).setClassName(app, target)).setup().get()).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, hub.component!!.className)

        // online() runs before Host.located, which is given a position and the hub intent and
        // returns the activity whose next start is inspected.
        online()
        val a = Host.located(59.91, 10.75, hub)
        val map = shadowOf(a).nextStartedActivity
        assertEquals(Map::class.java.name, map.component!!.className)
        // Only the presence of the compass extra is checked, not its value.
        assertTrue(map.hasExtra("compass"))
    }
}
