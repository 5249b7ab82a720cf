/*
 * Tests the web map screen. @Before replays a fresh install's search and card tap and keeps the
 * IntelWebClient intent that starts, and open builds the screen from it. pageWithCookie sets the
 * page's cookies between onPageStarted and onPageFinished, and the tests show the location buttons
 * work from those cookies and answer R.string.error without them. settle alternates short real
 * sleeps with main-looper idling, so background work can post back before the checks.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.kml.Host
import app.kml.LocationDatabase
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocoderShadow
import net.dalsaro.intellox.services.LocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** A device on a working internet connection. */
fun online() {
    // Reports the active network as having validated internet, then resets the LocationDatabase
    // instance as well.
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    LocationDatabase.setInstance(null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class IntelWebClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val intel = "https://intel.ingress.com"

    private lateinit var webMap: Intent

    /** A fresh install searches a place and taps its card, which opens the web map there. */
    @Before
    fun fromASearch() {
        // The shadow's answers are static, so any left by an earlier class are cleared.
        GeocoderShadow.reset()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Host.searched("Brandenburg Gate", 52.5, 13.4, Host.fresh())
        main.findViewById<View>(R.id.cardView).performClick()
        // nextStartedActivity returns null once the queue is empty, which ends the sequence; first
        // throws if no IntelWebClient intent was started, and intents before it are dropped.
        webMap = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == IntelWebClient::class.java.name }
    }

    /**
     * Twenty rounds of 25 ms of sleep plus idling: about 0.5 s of wall time.
     */
    private fun settle() = repeat(20) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
    private fun open() = Robolectric.buildActivity(IntelWebClient::class.java, webMap).setup().get().also { settle() }
    private fun web(a: IntelWebClient) = a.findViewById<WebView>(R.id.fswebView)
    private fun loaded(a: IntelWebClient) = shadowOf(web(a)).lastLoadedUrl
    private fun click(a: IntelWebClient, id: Int) { a.findViewById<View>(id).performClick(); settle() }
    /**
     * null while no snackbar is shown.
     */
    private fun snackbar(a: IntelWebClient) = a.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    private fun pageWithCookie(a: IntelWebClient, url: String) {
        val client = shadowOf(web(a)).webViewClient
        client.onPageStarted(web(a), url, null)
        // Set while the page is loading, so they are present when onPageFinished reads them.
        listOf("csrftoken=t1", "ingress.intelmap.lat=52.51", "ingress.intelmap.lng=13.41", "ingress.intelmap.zoom=16")
            .forEach { CookieManager.getInstance().setCookie(intel, it) }
        client.onPageFinished(web(a), url)
        settle()
    }

    @Test
    fun loadsTheStoredLocationAndSavesWhereThePageIs() {
        val a = open()
        val url = "$intel/intel?ll=52.5,13.4&z=17&vp=m" // the settings' zoom and view
        assertEquals(url, loaded(a))
        pageWithCookie(a, url)
        assertTrue(prefs.getString("cookie", "")!!.contains("ingress.intelmap.lat=52.51"))

        click(a, R.id.multiple_actions_save)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        settle()
        // The saved row's id as kept in preferences; 0 when absent, hence the check for more than
        // 0.
        val id = prefs.getLong("id", 0).toInt()
        assertTrue(id > 0)
        assertEquals("coords", prefs.getString("type", null))
        // The saved zoom 16 comes from the cookie, not the 17 in the loaded URL.
        assertEquals("16", LocationDatabase.getInstance(app).getZoom("his", id))
        assertEquals(a.getString(R.string.updated_location_saved), snackbar(a))
    }

    @Test
    fun withoutThePageCookieEveryLocationButtonShowsTheError() {
        val a = open()
        for (id in listOf(R.id.multiple_actions_maps, R.id.multiple_actions_streetview, R.id.multiple_actions_intel_view,
                R.id.multiple_actions_screenshot, R.id.multiple_actions_save, R.id.multiple_actions_navigate,
                R.id.multiple_actions_share)) {
            // Hides the snackbar left by the previous button, so each button is judged by its own.
            a.window.decorView.findViewById<View>(R.id.snackbar_text)?.let { (it.parent.parent as? View)?.visibility = View.GONE }
            click(a, id)
            // The button's resource entry name is the failure message, naming the button that
            // failed.
            assertEquals(a.resources.getResourceEntryName(id), a.getString(R.string.error), snackbar(a))
        }
    }

    @Test
    fun buttonsWorkFromThePageCookie() {
        val lm = app.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled before the activity opens.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val a = open()
        pageWithCookie(a, loaded(a))
        // Uber needs a pickup point: before the first fix, a Maps link only says there is none
        prefs.edit().putString("navigation", "2").commit()
        assertTrue(shadowOf(web(a)).webViewClient.shouldOverrideUrlLoading(web(a), tap("https://www.google.com/maps/dir/?daddr=52.51,13.41")))
        assertEquals(a.getString(R.string.no_current_location), ShadowToast.getTextOfLatestToast())
        prefs.edit().remove("navigation").commit()
        // the location feed: IntelWebClient starts LocationService, whose fix reaches it through EventBus
        val service = generateSequence { shadowOf(a).nextStartedService }.first { it.component?.className == LocationService::class.java.name }
        Robolectric.buildService(LocationService::class.java, service).create().startCommand(0, 1)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.0; longitude = 13.0; accuracy = 5f })
        settle()
        assertEquals("52.0,13.0", prefs.getString("current_location", null))

        click(a, R.id.multiple_actions_intel_view)
        // The cookie's latitude, longitude and zoom with vp=f, where the first load used vp=m.
        assertEquals("$intel/intel?ll=52.51,13.41&z=16&vp=f", loaded(a))
        // Blanked so the refresh must load the map again for the next check to mean anything.
        web(a).loadUrl("about:blank")
        click(a, R.id.multiple_actions_refresh)
        assertEquals("$intel/intel?ll=52.51,13.41&z=16&vp=f", loaded(a))

        click(a, R.id.multiple_actions_maps)
        val map = shadowOf(a).nextStartedActivity
        assertEquals(Map::class.java.name, map.component!!.className)
        // 52.51° gives 0.51 × 60 = 30.6, so 30′ and 0.6 × 60 = 36″; 13.41° gives 24.6, so 24′ 36″.
        assertEquals("N 52°30'36\" E 13°24'36\"", map.getBundleExtra("bundle")!!.getString("address")) // the settings' DMS

        click(a, R.id.multiple_actions_navigate)
        // With a fix stored, navigate opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // a Maps link with a destination in the page starts navigation there
        assertTrue(shadowOf(web(a)).webViewClient.shouldOverrideUrlLoading(web(a), tap("https://www.google.com/maps/dir/?daddr=52.51,13.41")))
        // The destination is taken from the link's daddr.
        assertEquals("google.navigation:q=52.51,13.41&mode=w", shadowOf(a).nextStartedActivity.data.toString())
    }

    @Test
    fun backLeavesAtOnceOrOnTheSecondPressWhenDoubleBackIsOn() {
        var a = open()
        // With default preferences one press finishes at once.
        a.onBackPressed()
        assertTrue(a.isFinishing)

        // commit writes synchronously, so the activity opened next already reads the setting.
        prefs.edit().putBoolean("double_back_press_intel", true).commit()
        a = open()
        a.onBackPressed()
        settle()
        // The first press only shows the snackbar; the second one finishes.
        assertEquals(a.getString(R.string.press_back_again_intel), snackbar(a))
        assertTrue(!a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
