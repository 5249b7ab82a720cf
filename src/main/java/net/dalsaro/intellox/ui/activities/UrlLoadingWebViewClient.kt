/*
 * A WebView client that loads every requested URL in the same view itself and returns true, so the
 * default navigation never runs.
 */
package net.dalsaro.intellox.ui.activities

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class UrlLoadingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        view!!.loadUrl(request.url.toString())
        return true
    }
}
