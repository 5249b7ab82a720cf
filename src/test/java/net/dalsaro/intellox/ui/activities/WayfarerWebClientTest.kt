/*
 * Checks how WayfarerWebClient's WebViewClient routes links. Sign-in and site pages load inside
 * the WebView, another site's login page is loaded there by the client itself, and other hosts
 * open outside in an activity. It also checks that back walks the WebView history until a login
 * page has been seen, after which back finishes the activity.
 */
package net.dalsaro.intellox.ui.activities

import android.webkit.WebView
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.kml.Host
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WayfarerWebClientTest {
    @Test
    fun signsInInsideOpensOtherLinksOutsideAndLeavesFromTheLoginPageOnBack() {
        val a = Robolectric.buildActivity(WayfarerWebClient::class.java, Host.fromDrawer(6)).setup().get()
        val web = a.findViewById<WebView>(R.id.fswebView)
        val page = shadowOf(web)
        assertEquals("https://wayfarer.nianticlabs.com/login/google", page.lastLoadedUrl)

        // Returning false leaves the URL to the WebView itself, so the OAuth and site pages stay
        // inside.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://accounts.google.com/o/oauth2/auth?x=1")))
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://wayfarer.nianticlabs.com/new/")))
        // True together with this URL as the last loaded means the client loaded it into the same
        // WebView itself.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://www.facebook.com/login")))
        assertEquals("https://www.facebook.com/login", page.lastLoadedUrl)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://niantic.helpshift.com/a/")))
        // This host leaves the WebView: the client starts an activity whose data is the URL.
        assertEquals("https://niantic.helpshift.com/a/", shadowOf(a).nextStartedActivity.dataString)

        page.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        // once a login page was opened, back leaves instead of walking back into it
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://wayfarer.nianticlabs.com/login")))
        a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertTrue(a.isFinishing)
    }
}
