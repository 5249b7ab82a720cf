/*
 * Shows the Wayfarer site full screen inside a WebView, in its own themed activity. onCreate reads
 * the theme and color preferences and hides the system bars. It then passes the WebView to
 * configureWebView, which sets its options and attaches two clients, then either restores a saved
 * bundle or loads the Google sign-in page. WebPageClient hides the view while a page loads and
 * shows it when loading ends. It also saves the site cookie to preferences when none is stored,
 * and sends each link to be loaded in place, redirected or opened by another app. Teardown goes
 * through releaseWebView, which nulls webView so that later lifecycle calls skip it.
 */
package net.dalsaro.intellox.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.github.hariprasanths.bounceview.BounceView

import java.util.regex.Pattern

import net.dalsaro.intellox.R

import app.theme.ThemeLists

import app.backup.AppUtils

class WayfarerWebClient : Activity() {
    /**
     * Null before onCreate and after releaseWebView; every callback either checks it or uses it
     * with !!, so a call after teardown only goes through the checked paths.
     */
    private var webView: WebView? = null
    /**
     * Bundle that onPause writes WebView state into and onResume restores from, but only while it
     * is non-null; releaseWebView clears it and sets it back to null.
     */
    private var savedState: Bundle? = null
    /**
     * Read from the "nightMode" preference in onCreate; it turns on WebView darkening there and
     * sets the system night mode after each page finishes.
     */
    private var nightMode = false
    // Set once a login/logout page is reached; back then leaves the activity instead of navigating back.
    private var loginPending = false
    /**
     * True only when the "dynamic_color_palette" preference is set; it selects the dynamic theme
     * and color only on Android 12 (S) and later.
     */
    private var dynamicColor = false
    /**
     * Callers must check webView for null first, because every line here uses !!; it ends by
     * nulling webView, so onDestroy does not release a second time after onKeyLongPress has
     * already done so.
     */
    private fun releaseWebView() {
        (webView!!.parent as ViewGroup).removeView(webView)
        webView!!.loadUrl("about:blank")
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        webView!!.clearHistory()
        webView!!.clearCache(false)
        webView!!.loadUrl("about:blank")
        webView!!.onPause()
        webView!!.removeAllViews()
        // pauseTimers is process-wide in WebView and pauses JavaScript timers for every WebView;
        // onCreate calls resumeTimers so a new instance starts with timers running.
        webView!!.pauseTimers()
        webView!!.destroy()
        if (savedState != null) {
            savedState!!.clear()
            savedState = null
        }
        webView = null
    }

    @SuppressLint("SetJavaScriptEnabled", "Range", "WrongConstant")
    private fun configureWebView(savedInstanceState: Bundle?) {
        // Settings and clients are always applied. A saved bundle restores state; otherwise the
        // start URL is loaded.
        if (webView != null) {
            // The preferences and editor are passed to WebPageClient, which stores the site cookie
            // under the "cookie" key.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = prefs.edit()
            // The app name replaces the whole default user-agent string, not just a suffix.
            webView!!.settings.setUserAgentString(this.getString(R.string.app_name))
            webView!!.settings.setJavaScriptEnabled(true)
            webView!!.settings.setSupportMultipleWindows(true)
            // Pages may ask for new windows, but scripts cannot open them automatically without a
            // user action.
            webView!!.settings.setJavaScriptCanOpenWindowsAutomatically(false)
            webView!!.setVerticalScrollBarEnabled(false)
            webView!!.setHorizontalScrollBarEnabled(false)
            webView!!.settings.setBuiltInZoomControls(false)
            webView!!.settings.setSupportZoom(false)
            webView!!.settings.setLoadWithOverviewMode(true)
            webView!!.settings.setUseWideViewPort(true)
            webView!!.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
            // SCROLLBARS_OUTSIDE_OVERLAY
            webView!!.setScrollBarStyle(33554432)
            webView!!.setScrollbarFadingEnabled(true)
            webView!!.settings.setDomStorageEnabled(true)
            webView!!.settings.setGeolocationEnabled(false)
            webView!!.setInitialScale(1)
            webView!!.settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
            webView!!.setWebChromeClient(ProgressChromeClient())
            // The same savedInstanceState is passed to the client, whose onPageStarted restores it
            // again at the start of each page load.
            webView!!.setWebViewClient(WebPageClient(prefs, this, editor, savedInstanceState))
            if (savedInstanceState != null) {
                webView!!.restoreState(savedInstanceState)
            } else {
                webView!!.loadUrl("https://wayfarer.nianticlabs.com/login/google")
            }
        }
    }

    override fun onBackPressed() {
        if (webView != null) {
            // Once a login or logout URL has set loginPending, back skips the WebView history and
            // falls through to closing the activity.
            if (webView!!.canGoBack() && !loginPending) {
                webView!!.goBack()
            } else {
                // The hardware layer set in onCreate is dropped, and only the in-memory cache is
                // cleared (false keeps disk files), before the default back handling finishes the
                // activity.
                webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                webView!!.clearCache(false)
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The padding is reapplied only for a definite portrait or landscape orientation; other
        // values leave it unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppUtils.setWebViewPadding(this, webView!!, true)
        }
    }

    @SuppressLint("WrongConstant")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This forces the AppCompat night mode off for the app; dark web content is handled
        // separately through the WebView settings below.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val edit = prefs.edit()
        dynamicColor = prefs.getBoolean("dynamic_color_palette", false)
        var ingressFaction = prefs.getString("ingress_faction", "1")
        // The stored faction index must parse as an Int. If it is above the highest theme index,
        // for example 7 when getMaxThemeIndex() returns 5, it is reset to "1" in both preferences
        // and the local variable, so the list lookups below stay in range.
        if (ingressFaction!!.toInt() > ThemeLists().getMaxThemeIndex()) {
            edit.putString("ingress_faction", "1")
            edit.apply()
            ingressFaction = "1"
        }
        val mapTheme: Int = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.style.MapTheme_DYNAMIC
        } else {
            ThemeLists().getMapStyles()[ingressFaction.toInt()]
        }
        setTheme(mapTheme)
        setContentView(R.layout.community_layout)
        // With the wallpaper option on, the window background is transparent and both system bars
        // get a mostly transparent dark tint.
        if (prefs.getBoolean("wallpaper", false)) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            this.window.setBackgroundDrawable(ColorDrawable(0))
            this.window.setStatusBarColor(Color.parseColor("#20111111"))
            this.window.setNavigationBarColor(Color.parseColor("#20111111"))
        }
        val oView = findViewById<LinearLayout>(R.id.linearLayout)!!
        // The listener moves the layout's bottom margin to match the system-bar inset (see
        // applyWindowInsets).
        val listener = OnApplyWindowInsetsListener { v, windowInsets ->
            applyWindowInsets(v, windowInsets)
        }
        ViewCompat.setOnApplyWindowInsetsListener(oView, listener)
        // The content is laid out edge to edge and the system bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowController = WindowInsetsControllerCompat(window, oView)
        windowController.hide(WindowInsetsCompat.Type.systemBars())
        windowController.setSystemBarsBehavior(2)
        nightMode = prefs.getBoolean("nightMode", false)
        webView = findViewById(R.id.fswebView)
        webView!!.resumeTimers()
        // The hardware layer stays until back, long-press back or onDestroy switches it to
        // LAYER_TYPE_NONE before teardown.
        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // On Android 10 and later, algorithmic darkening is preferred, and the older FORCE_DARK
        // setting is used only when that feature is missing; if neither is supported the page is
        // left as is.
        if (nightMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView!!.settings, nightMode)
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    webView!!.settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
            }
        }
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
        val colorPrimary = ThemeLists().getPrimaryColorIds()[ingressFaction.toInt()]
        val colorPrimaryDynamic: Int =
            if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.color.colorPrimary_DYNAMIC
            } else {
                colorPrimary
            }
        // The recents entry uses the app icon and the same primary color the theme was chosen
        // from, or the dynamic color when the theme is dynamic.
        setTaskDescription(
            ActivityManager.TaskDescription(null, icon, ContextCompat.getColor(applicationContext, colorPrimaryDynamic))
        )
        // This runs last, after webView has been found and its layer and dark settings applied.
        configureWebView(savedInstanceState)
    }

    public override fun onDestroy() {
        if (webView != null) {
            // releaseWebView is called only after the null check, because it dereferences webView
            // without one.
            webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
            releaseWebView()
        }
        super.onDestroy()
    }

    public override fun onKeyLongPress(keyCode: Int, paramKeyEvent: KeyEvent): Boolean {
        // A long press on back tears the WebView down and finishes the activity at once, ignoring
        // history and loginPending, and returns true to consume the event.
        return if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
            webView!!.clearCache(false)
            releaseWebView()
            finish()
            true
        } else {
            super.onKeyLongPress(keyCode, paramKeyEvent)
        }
    }

    public override fun onPause() {
        if (webView != null && savedState != null) {
            webView!!.saveState(savedState!!)
        }
        super.onPause()
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The restore runs only if webView still exists.
        super.onRestoreInstanceState(savedInstanceState)
        webView?.restoreState(savedInstanceState)
    }

    public override fun onResume() {
        super.onResume()
        if (webView != null && savedState != null) {
            webView!!.restoreState(savedState!!)
        }
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // The WebView writes its back/forward list into the system bundle, and onCreate later
        // passes that bundle to configureWebView to restore the list instead of loading the start
        // URL.
        webView?.saveState(savedInstanceState)
    }

    /**
     * Chrome client with an empty progress callback, so progress updates are received and ignored.
     */
    private class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {}
    }

    companion object {
        /**
         * Sets the view's bottom margin to the bottom system-bar inset, for example 48 px for a 48
         * px navigation bar. Returning CONSUMED stops the insets from reaching child views. The
         * cast requires the view's parent to be a FrameLayout.
         */
        private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lpv = v.layoutParams
            (lpv as FrameLayout.LayoutParams).bottomMargin = insets.bottom
            v.layoutParams = lpv
            return WindowInsetsCompat.CONSUMED
        }
    }

    private class WebPageClient internal constructor(
        private val prefs: SharedPreferences,
        private val client: WayfarerWebClient,
        private val editor: SharedPreferences.Editor,
        private val savedInstanceState: Bundle?
    ) : WebViewClient() {
        /**
         * The page is measured with no size limits, laid out at that size and made visible again,
         * undoing the GONE set in onPageStarted.
         */
        override fun onPageFinished(web: WebView, url: String) {
            super.onPageFinished(web, url)
            if (client.webView != null) {
                client.webView!!.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                client.webView!!.layout(
                    0, 0, client.webView!!.measuredWidth,
                    client.webView!!.measuredHeight
                )
                client.webView!!.visibility = View.VISIBLE
                val regCookie = prefs.getString("cookie", null)
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(client.webView, true)
                // A cookie is captured only while no "cookie" key is stored. In that case the
                // cookies for the finished URL are saved; a null result from getCookie removes the
                // key through putString(null).
                if (regCookie != null) {
                    CookieManager.getInstance().getCookie(regCookie)
                } else {
                    val cookie = CookieManager.getInstance().getCookie(url)
                    editor.putString("cookie", cookie)
                    editor.apply()
                }
                // The system night mode follows the app's nightMode preference on every finished
                // page.
                val uiModeManager = client.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                if (client.nightMode) {
                    uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES)
                } else {
                    uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO)
                }
            } else {
                AppUtils.showSnackbar(
                    web, client.resources.getString(R.string.error),
                    client.resources.getString(R.string.dismiss)
                )
            }
        }

        override fun onPageStarted(web: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(web, url, favicon)
            // With a saved bundle, each page start restores that state; otherwise the view is
            // hidden until onPageFinished shows it again.
            if (savedInstanceState != null && client.webView != null) {
                client.webView!!.restoreState(savedInstanceState)
            } else if (client.webView != null) {
                client.webView!!.visibility = View.GONE
            } else {
                AppUtils.showSnackbar(
                    web, client.resources.getString(R.string.error),
                    client.resources.getString(R.string.dismiss)
                )
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val builder = AlertDialog.Builder(client)
            // Each known SSL error code is mapped to its own message resource, and any other code
            // uses the generic invalid-certificate text.
            val message: Int = when (error.primaryError) {
                SslError.SSL_UNTRUSTED -> R.string.notification_error_ssl_untrusted
                SslError.SSL_EXPIRED -> R.string.notification_error_ssl_expired
                SslError.SSL_IDMISMATCH -> R.string.notification_error_ssl_id_mismatch
                SslError.SSL_NOTYETVALID -> R.string.notification_error_ssl_not_yet_valid
                SslError.SSL_DATE_INVALID -> R.string.notification_error_ssl_date_invalid
                SslError.SSL_INVALID -> R.string.notification_error_ssl_invalid
                else -> R.string.notification_error_ssl_cert_invalid
            }
            // The value logged here is the resource ID number, not the message text.
            Log.d("Error", "OnReceivedSslError - $message")
            builder.setTitle(client.getString(R.string.ssl_error_title))
            builder.setMessage(
                """
                ${client.getString(message)}
                ${client.getString(R.string.ssl_error_message)}
                """.trimIndent()
            )
            // Both buttons cancel the load; the negative one also closes the activity.
            builder.setPositiveButton(
                client.getString(R.string.cont),
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    handler.cancel()
                })
            builder.setNegativeButton(client.getString(R.string.cancel),
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    handler.cancel()
                    client.finish()
                })
            val sslDialog = builder.create()
            sslDialog.show()
            // The rounded background is set after show(), once the dialog window exists, and only
            // if that window is non-null.
            val insetDrawable = ContextCompat.getDrawable(
                client.applicationContext, R.drawable.rounded_dialog_corners
            )
            if (sslDialog.window != null) {
                sslDialog.window!!.setBackgroundDrawable(insetDrawable)
            }
            BounceView.addAnimTo(sslDialog)
        }

        override fun shouldOverrideUrlLoading(view: WebView, value: String): Boolean {
            val m = Pattern.compile("^https://wayfarer\\.nianticlabs\\.com(?:[/?#]|$)").matcher(value)
            // This accepts accounts.google with a .com, two-letter, co.xx or com.xx ending, and
            // the ending must be followed by a slash.
            val mg = Pattern.compile("^https://accounts\\.google\\.(?:com|[a-z]{2}|co\\.[a-z]{2}|com\\.[a-z]{2})/").matcher(value)
            val mu = Pattern.compile("unsafe:wayfarer.nianticlabs.com").matcher(value)
            val mf = Pattern.compile("^https://[a-zA-Z\\d]+\\.facebook\\.com(?:[/?#]|$)").matcher(value)
            val ml = Pattern.compile("^https://wayfarer\\.nianticlabs\\.com/logout").matcher(value)
            val mll = Pattern.compile("^https://wayfarer\\.nianticlabs\\.com/login").matcher(value)
            val mfl = Pattern.compile("^https://wayfarer\\.nianticlabs\\.com/login/facebook").matcher(
                value
            )
            val mflf = Pattern.compile("^https://[a-zA-Z\\d]+\\.facebook\\.com(?:[/?#]|$)").matcher(value)
            val regCookie = prefs.getString("cookie", null)
            // Wayfarer and Google sign-in pages load in place; everything else is handled here.
            return if (m.find() || mg.find()) {
                if (mll.find()) {
                    client.loginPending = true
                }
                if (ml.find() || mfl.find() || mflf.find()) {
                    client.loginPending = true
                }
                false
            } else if (mu.find()) {
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(client.webView, true)
                if (regCookie != null) {
                    CookieManager.getInstance().getCookie(regCookie)
                } else {
                    val cookie = CookieManager.getInstance().getCookie(value)
                    editor.putString("cookie", cookie)
                    editor.apply()
                }
                client.webView!!.loadUrl("https://wayfarer.nianticlabs.com")
                true
            } else if (mf.find()) {
                client.webView!!.loadUrl(value)
                true
            } else {
                // Any other URL goes to whatever app handles ACTION_VIEW. If no app can handle it,
                // the failure is only logged, and true still keeps the WebView from loading it.
                try {
                    client.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                } catch (e: ActivityNotFoundException) {
                    Log.d("Error", "No activity for URL")
                }
                true
            }
        }
    }
}
