/*
 * Drives IntentReceived with outside intents and checks where each one leads. Geo links, web-map
 * links and shared coordinates go on to IntelWebClient, and plain words go on to MainActivity as a
 * search. Every case goes through receive, which first proves that the manifest routes the intent
 * to IntentReceived, then builds the activity, drains the main looper and returns the next
 * activity it started. The state the tests share is the default SharedPreferences, where
 * IntentReceived leaves the values the next screen reads (use_url, coords, address,
 * intent_search), and the LocationDatabase singleton, which is cleared before each test.
 */
package net.dalsaro.intellox.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.kml.LocationDatabase
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentReceivedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same default preferences the activities read and write, so assertions on them
     * see exactly what IntentReceived stored.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Clears the LocationDatabase singleton so each test opens its database afresh, as a new
     * process would; without this a test could see rows written by an earlier one.
     */
    @Before
    fun newProcess() = LocationDatabase.setInstance(null)

    // started the way the system does: only where the manifest's filters route the intent
    private fun receive(intent: Intent): Pair<IntentReceived, Intent?> {
        // resolveActivity returns null when no manifest filter matches, so the !! fails the test
        // at once for an intent the app does not accept.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(IntentReceived::class.java.name, target)
        // setup runs create, start and resume; idling the main looper afterwards runs any work
        // IntentReceived posted before it starts the next screen.
        val a = Robolectric.buildActivity(IntentReceived::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity is null when nothing was started, and the callers turn that into a
        // failure with !!.
        return a to shadowOf(a).nextStartedActivity
    }

    /**
     * BROWSABLE marks the intent as coming from a link, so only filters that declare that category
     * match it.
     */
    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
    /**
     * Builds a plain-text intent like those ACTION_SEND and ACTION_PROCESS_TEXT carry, with the
     * text under the given extra key.
     */
    private fun text(action: String, extra: String, value: String) = Intent(action).setType("text/plain").putExtra(extra, value)

    @Test
    fun geoLinkOpensTheWebMapAtItsCoordinates() {
        // The geo link's latitude and longitude pass into the ll parameter unchanged, while the
        // loaded URL carries z=17 instead of the link's z=16 and gains vp=m.
        val (a, next) = receive(view("geo:52.5163,13.3777?z=16"))
        // IntentReceived only hands the intent on and then finishes itself.
        assertTrue(a.isFinishing)
        assertEquals(IntelWebClient::class.java.name, next!!.component!!.className)
        // Building IntelWebClient from the forwarded intent shows which URL it loads from the
        // values IntentReceived left behind.
        val web = Robolectric.buildActivity(IntelWebClient::class.java, next).setup().get()
        assertEquals("https://intel.ingress.com/intel?ll=52.5163,13.3777&z=17&vp=m",
            shadowOf(web.findViewById<WebView>(R.id.fswebView)).lastLoadedUrl)
    }

    @Test
    fun webMapLinkAndSharedCoordinatesOpenTheWebMapWhileTheLiteDefaultsKeepAutoAddOff() {
        // Set to true first, so the later check can only pass if the incoming intent turned it
        // off.
        prefs.edit().putBoolean("auto_add_current_location", true).commit()
        val (_, next) = receive(view("https://intel.ingress.com/intel?ll=52.5163%2C13.3777&z=15"))
        assertEquals(IntelWebClient::class.java.name, next!!.component!!.className)
        // The stored URL keeps ll, with %2C decoded to a comma, and drops the link's z parameter.
        assertEquals("https://intel.ingress.com/intel?ll=52.5163,13.3777", prefs.getString("use_url", null))
        // every outside start resets the lite build's defaults, auto-add among them: nothing is added
        assertFalse(prefs.getBoolean("auto_add_current_location", true))
        assertEquals("none", prefs.getString("type", null))

        // Coordinates found inside a longer shared text are cut out as the bare pair and stored
        // under coords.
        val (_, shared) = receive(text(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "Meet me at 48.8584, 2.2945 tonight"))
        assertEquals(IntelWebClient::class.java.name, shared!!.component!!.className)
        assertEquals("48.8584, 2.2945", prefs.getString("coords", null))
        // No location row is written, which shows that the reset auto-add setting took effect.
        assertEquals(0, LocationDatabase.getInstance(app).locationsCursor.count)
    }

    @Test
    fun sharedAndSelectedWordsRunTheSearchInMainActivity() {
        // Text with no coordinates becomes a search: it is stored under address and sent to
        // MainActivity.
        val (_, next) = receive(text(Intent.ACTION_SEND, Intent.EXTRA_TEXT, "Brandenburger Tor"))
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("Brandenburger Tor", prefs.getString("address", null))

        // Selected text arrives through ACTION_PROCESS_TEXT, and the spaces and newline around it
        // are trimmed before it is stored.
        val (a, selected) = receive(text(Intent.ACTION_PROCESS_TEXT, Intent.EXTRA_PROCESS_TEXT, "  Alexanderplatz \n"))
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, selected!!.component!!.className)
        assertEquals("Alexanderplatz", prefs.getString("address", null))
        // intent_search is set for MainActivity, and starting MainActivity clears it, as the last
        // assertion checks.
        assertTrue(prefs.getBoolean("intent_search", false))
        Robolectric.buildActivity(MainActivity::class.java, selected).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("intent_search", true))
    }
}
