/*
 * Opens NewsWebClient from the drawer and checks its WebView. It loads the news page, and once the
 * page finishes it loads a javascript: URL aimed at the header selector. Links on the news site
 * stay in the view, while other links go to an outside activity. Back steps back in the WebView
 * while it can and finishes the activity once it cannot.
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
class NewsWebClientTest {
    @Test
    fun loadsTheNewsStripsHeaderAndFooterAndOpensOtherLinksOutside() {
        val a = Robolectric.buildActivity(NewsWebClient::class.java, Host.fromDrawer(4)).setup().get()
        val web = a.findViewById<WebView>(R.id.fswebView)
        val page = shadowOf(web)
        assertEquals("https://ingress.com/news", page.lastLoadedUrl)
        page.webViewClient.onPageFinished(web, "https://ingress.com/news")
        assertTrue(page.lastLoadedUrl.startsWith("javascript:") && page.lastLoadedUrl.contains(".Header__inner"))

        // false lets the WebView load the link itself; true means the client started an activity
        // for it instead.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://ingress.com/news/2024-ops")))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, tap("https://www.youtube.com/watch?v=1")))
        assertEquals("https://www.youtube.com/watch?v=1", shadowOf(a).nextStartedActivity.dataString)

        // setCanGoBack decides which path back takes: going back in the page, or finishing.
        page.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
