/*
 * Drives the forum screen's WebViewClient by hand, since Robolectric's WebView loads no page: it
 * calls the page callbacks and checks that the view is hidden while loading and that the page
 * header is removed by script once loaded. It then sends link taps through
 * shouldOverrideUrlLoading and checks back handling against the WebView shadow's history flag. tap
 * builds the request each link comes in as.
 */
package net.dalsaro.intellox.ui.activities

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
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

/** A link tapped in the page, as the WebView hands it to its client. */
fun tap(url: String) = object : WebResourceRequest {
    // Every request is a main-frame GET with a user gesture, no redirect and no headers; only the
    // URL varies.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class CommunityWebClientTest {
    @Test
    fun loadsTheForumStripsItsChromeKeepsItsLinksAndGoesBack() {
        val a = Robolectric.buildActivity(CommunityWebClient::class.java, Host.fromDrawer(5)).setup().get()
        val web = a.findViewById<WebView>(R.id.fswebView)
        val page = shadowOf(web)
        assertEquals("https://community.ingress.com", page.lastLoadedUrl)
        // While a page loads the WebView is hidden.
        page.webViewClient.onPageStarted(web, "https://community.ingress.com/en/", null)
        assertEquals(View.GONE, web.visibility)
        page.webViewClient.onPageFinished(web, "https://community.ingress.com/en/")
        // On finish the client runs a javascript: URL that names 'MainHeader', and the view is
        // shown again.
        assertTrue(page.lastLoadedUrl.startsWith("javascript:") && page.lastLoadedUrl.contains("'MainHeader'"))
        assertEquals(View.VISIBLE, web.visibility)

        // false: a link on the same site loads inside the view.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://community.ingress.com/en/discussion/1")))
        // A sign-in link is taken by the client, which reloads the page once instead.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://signin.nianticlabs.com/login")))
        assertEquals(1, page.reloadInvocations)
        // A link to any other host is taken by the client and opened by another activity with the
        // same URL.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://example.org/a")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals("https://example.org/a", out.dataString)

        // Back goes back in the page's history while there is one; without history it finishes the
        // activity.
        page.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(a.isFinishing)
        page.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
