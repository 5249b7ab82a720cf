/*
 * Checks that an update right after a backup import skips the changelog, and that the next update
 * then shows it as bulleted lines.
 */
package app.backup

import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.kml.LocationDatabase
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChangelogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Sets the package's version code and starts MainActivity. It then idles the main looper in 20
     * ms steps for up to 15 seconds until the condition holds, and fails if it never does.
     */
    private fun startVersion(code: Long, until: () -> Boolean) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = code
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 15000
        while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(until())
    }

    @Test
    fun anUpgradeRightAfterABackupImportSkipsTheChangelogAndTheNextUpgradeShowsIt() {
        LocationDatabase.setInstance(null)
        // new_db 1 marks the database as just imported; the wait ends once this start resets it to
        // 0.
        prefs.edit().putInt("app_version", 197).putInt("new_db", 1).commit()
        startVersion(198) { prefs.getInt("new_db", 1) == 0 }
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(198, prefs.getInt("app_version", 0))

        startVersion(199) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Each changelog line gets a bullet and a space, so "a\nb" becomes "• a\n• b".
        assertEquals(app.getString(R.string.changelog_lines).split("\n").joinToString("\n") { "\u2022 $it" }, text)
    }
}
