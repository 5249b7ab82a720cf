/*
 * Hosts a single WebView screen that loads a fixed news page, hides the page until it finishes
 * loading, strips the site header and footer with injected script, and sends any non-news link to
 * an external app. onCreate must finish theme, layout, window-inset and dark-mode setup before
 * setupWebView runs, because setupWebView only configures a WebView that onCreate has already
 * looked up. The webView field is shared by every lifecycle callback, and releaseWebView sets it
 * to null. That null is how the long-press-back path, the back handler and onDestroy avoid
 * touching a destroyed view. Page state is carried across re-creation through the saved-instance
 * Bundle, either restored directly or replaced by a fresh load of the default page.
 */
package net.dalsaro.intellox.ui.activities

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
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
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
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

/**
 * An activity that shows the news site inside a themed, full-screen WebView whose system bars are
 * hidden until swiped in.
 */
class NewsWebClient : Activity() {
    /**
     * Set from the layout in onCreate and nulled by releaseWebView; every later callback
     * null-checks it or copies it to a local first.
     */
    private var webView: WebView? = null
    private var webViewState: Bundle? = null
    /**
     * Read from the "nightMode" preference in onCreate; it decides both WebView darkening and the
     * UiModeManager night mode set after each page load.
     */
    private var nightMode = false
    private var dynamicColor = false

    /**
     * Tears the WebView down in a set order: detach it from its parent, blank and stop the page,
     * drop the chrome client, clear history and cache, then pause and destroy it. It assumes the
     * view is still attached, since the parent cast is not null-safe. Nulling webView at the end
     * is what lets onDestroy skip a second release after a long-press back.
     */
    private fun releaseWebView() {
        val parent = webView!!.parent as ViewGroup
        parent.removeView(webView)
        webView!!.loadUrl("about:blank")
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        webView!!.clearHistory()
        webView!!.clearCache(false)
        webView!!.loadUrl("about:blank")
        webView!!.onPause()
        webView!!.removeAllViews()
        webView!!.pauseTimers()
        webView!!.destroy()
        webViewState?.clear()
        webViewState = null
        webView = null
    }

    /**
     * Applies identical settings to the main WebView and to any child window it opens. It installs
     * the chrome and page clients and then either restores saved state or loads the default news
     * URL; it does nothing if onCreate found no WebView.
     */
    private fun setupWebView(savedInstanceState: Bundle?) {

        run {

            if (webView != null) {
                // Read here so the onPageFinished closure below can look up the stored "cookie"
                // preference on each page load.
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                webView!!.settings.userAgentString = getString(R.string.app_name)
                webView!!.settings.javaScriptEnabled = true
                webView!!.settings.setSupportMultipleWindows(false)
                webView!!.settings.javaScriptCanOpenWindowsAutomatically = false
                webView!!.isVerticalScrollBarEnabled = true
                webView!!.isHorizontalScrollBarEnabled = true
                webView!!.settings.builtInZoomControls = false
                webView!!.settings.setSupportZoom(false)
                webView!!.settings.loadWithOverviewMode = true
                webView!!.settings.useWideViewPort = true
                webView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
                webView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                webView!!.isScrollbarFadingEnabled = true
                webView!!.overScrollMode = View.OVER_SCROLL_NEVER
                webView!!.settings.domStorageEnabled = true
                webView!!.settings.setGeolocationEnabled(false)
                // Initial scale 1 combined with wide viewport and overview mode makes the page
                // start fully zoomed out to fit the screen width.
                webView!!.setInitialScale(1)
                webView!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                webView!!.webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(
                        view: WebView?,
                        dialog: Boolean,
                        user: Boolean,
                        resultMsg: Message?
                    ): Boolean {
                        // The child WebView is given the same settings as the main one, so pages
                        // in a popup behave the same as pages in the main view.
                        val childWebView = WebView(this@NewsWebClient)
                        childWebView.settings.userAgentString = getString(R.string.app_name)
                        childWebView.settings.javaScriptEnabled = true
                        childWebView.settings.setSupportMultipleWindows(false)
                        childWebView.settings.javaScriptCanOpenWindowsAutomatically = false
                        childWebView.isVerticalScrollBarEnabled = true
                        childWebView.isHorizontalScrollBarEnabled = true
                        childWebView.settings.builtInZoomControls = false
                        childWebView.settings.setSupportZoom(false)
                        childWebView.settings.loadWithOverviewMode = true
                        childWebView.settings.useWideViewPort = true
                        childWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        childWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                        childWebView.isScrollbarFadingEnabled = true
                        childWebView.overScrollMode = View.OVER_SCROLL_NEVER
                        childWebView.settings.domStorageEnabled = true
                        childWebView.settings.setGeolocationEnabled(false)
                        childWebView.setInitialScale(1)
                        childWebView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                        view!!.addView(childWebView)
                        val href = view.handler.obtainMessage()
                        view.requestFocusNodeHref(href)
                        // The transport carried by resultMsg is how WebView receives the new
                        // child; sending the message hands childWebView back to the engine that
                        // asked for the window.
                        val transport = resultMsg!!.obj as WebView.WebViewTransport
                        transport.webView = childWebView
                        resultMsg.sendToTarget()
                        // Every navigation inside the child is loaded in the child itself, so
                        // popup links never leave the app.
                        childWebView.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                                view!!.loadUrl(request.url.toString())
                                return true
                            }
                        }
                        return false
                    }

                    override fun onProgressChanged(view: WebView, progress: Int) {}
                }
                webView!!.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)
                        val mWebView = webView
                        if (mWebView != null) {
                            // On the news page only, the injected script removes the site's header
                            // and footer elements after the DOM has loaded.
                            if (url.startsWith("https://ingress.com/news")) {
                                val js = "javascript:(function() { document.querySelector('.Header__inner').remove();document.querySelector('.Footer').remove();})()"
                                view.loadUrl(js)
                            }
                            // Measures the view with unconstrained specs and lays it out at its
                            // measured size, then makes it visible. The view was hidden in
                            // onPageStarted, so finished content appears all at once.
                            mWebView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    View.MeasureSpec.UNSPECIFIED,
                                    View.MeasureSpec.UNSPECIFIED
                                ),
                                View.MeasureSpec.makeMeasureSpec(
                                    View.MeasureSpec.UNSPECIFIED,
                                    View.MeasureSpec.UNSPECIFIED
                                )
                            )
                            mWebView.layout(
                                0, 0,
                                mWebView.measuredWidth,
                                mWebView.measuredHeight
                            )
                            mWebView.visibility = View.VISIBLE
                            val internalCookie = prefs.getString("cookie", null)
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true)
                            if (internalCookie != null) {
                                CookieManager.getInstance().getCookie(internalCookie)
                            } else {
                                CookieManager.getInstance().getCookie(url)
                            }
                            val modeManager = this@NewsWebClient.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                            // The system night mode is re-applied after every finished page,
                            // following the nightMode preference read in onCreate.
                            if (nightMode) modeManager.nightMode = UiModeManager.MODE_NIGHT_YES else modeManager.nightMode = UiModeManager.MODE_NIGHT_NO
                        } else {
                            AppUtils.showSnackbar(findViewById(R.id.fswebView), resources.getString(R.string.error), resources.getString(R.string.dismiss))
                        }
                    }

                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        val mWebView = webView
                        if (mWebView != null) {
                            // Hidden for the length of each load; onPageFinished makes it visible
                            // again.
                            mWebView.visibility = View.GONE
                        } else {
                            AppUtils.showSnackbar(findViewById(R.id.fswebView), resources.getString(R.string.error), resources.getString(R.string.dismiss))
                        }
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        val builder = AlertDialog.Builder(this@NewsWebClient)
                        // Maps the primary SSL error code to a localized explanation; any code not
                        // listed falls back to the generic invalid-certificate message.
                        val message = when (error.primaryError) {
                            SslError.SSL_UNTRUSTED -> getResources().getString(R.string.notification_error_ssl_untrusted)
                            SslError.SSL_EXPIRED -> getResources().getString(R.string.notification_error_ssl_expired)
                            SslError.SSL_IDMISMATCH -> getResources().getString(R.string.notification_error_ssl_id_mismatch)
                            SslError.SSL_NOTYETVALID -> getResources().getString(R.string.notification_error_ssl_not_yet_valid)
                            SslError.SSL_DATE_INVALID -> getResources().getString(R.string.notification_error_ssl_date_invalid)
                            SslError.SSL_INVALID -> getResources().getString(R.string.notification_error_ssl_invalid)
                            else -> getResources().getString(R.string.notification_error_ssl_cert_invalid)
                        }
                        Log.d("Error", "OnReceivedSslError - $message")
                        builder.setTitle(getString(R.string.ssl_error_title))
                        builder.setMessage(
                            (
                                "\n    $message" + "\n    " + getString(R.string.ssl_error_message) + "\n    "
                            ).trimIndent()
                        )
                        // Both buttons cancel the pending load. The negative button also closes
                        // the activity.
                        builder.setPositiveButton(
                            getString(R.string.cont)
                        ) { dialog, which -> handler.cancel() }
                        builder.setNegativeButton(
                            getString(R.string.cancel)
                        ) { dialog, which ->
                            handler.cancel()
                            finish()
                        }
                        val dialog = builder.create()
                        dialog.show()
                        // The rounded background is set after show() because the dialog's window
                        // is used only once the dialog has been created and shown.
                        val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_dialog_corners)
                        val window = dialog.window
                        window?.setBackgroundDrawable(drawable)
                        BounceView.addAnimTo(dialog)
                    }

                    // Only news pages stay in the WebView; other links open externally
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        if (!Pattern.compile("https://ingress.com/news").matcher(url)
                                .find()
                        ) {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            try {
                                startActivity(i)
                            } catch (e: ActivityNotFoundException) {
                                // If no installed app can open the link, it is logged and the
                                // WebView still does not navigate.
                                Log.d("Error", "No activity to open $url")
                            }
                            return true
                        }
                        return false
                    }
                }
                // Means we are being re-created with a viable WebView state.
                if (savedInstanceState != null) {
                    webView!!.restoreState(savedInstanceState)

                    // Means we are being created or re-created for the first time and should load the default Url.
                } else {
                    webView!!.loadUrl("https://ingress.com/news")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the app-level day mode; night appearance for web content is handled separately
        // through the WebView darkening settings below.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEdit = preferences.edit()
        dynamicColor = preferences.getBoolean("dynamic_color_palette", false)
        // The faction preference is stored as a numeric string and used as an index into the theme
        // lists. A value above maxThemeIndex is reset to "1" both in storage and locally. For
        // example, if maxThemeIndex were 5, a stored "9" would become "1" and select mapStyles[1].
        var styleItem = preferences.getString("ingress_faction", "1")
        if (styleItem!!.toInt() > ThemeLists().maxThemeIndex) {
            prefsEdit.putString("ingress_faction", "1")
            prefsEdit.apply()
            styleItem = "1"
        }
        val mapStyles: ArrayList<Int> = ThemeLists().mapStyles
        // The dynamic palette theme is used only when the preference is on and the device is on
        // Android S or later; otherwise the faction index picks the style.
        val theme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.style.MapTheme_DYNAMIC
        } else {
            mapStyles[styleItem.toInt()]
        }
        // The theme must be set before setContentView so the layout inflates with the chosen
        // theme's attributes.
        setTheme(theme)
        setContentView(R.layout.community_layout)
        // With the wallpaper preference on, the window background becomes transparent and the
        // system wallpaper shows behind the content.
        if (preferences.getBoolean("wallpaper", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.statusBarColor = Color.parseColor("#20111111")
            window.navigationBarColor = Color.parseColor("#20111111")
        }
        val layout = findViewById<LinearLayout>(R.id.linearLayout)
        // The listener pushes the layout's bottom margin up by the system-bar inset so content is
        // not drawn under the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v: View, insets: WindowInsetsCompat ->
            applyBottomInset(v, insets)
        }
        // Drawing edge to edge is what makes the insets listener above necessary. The bars are
        // then hidden and come back only temporarily when the user swipes.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, layout)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        nightMode = preferences.getBoolean("nightMode", false)
        webView = findViewById(R.id.fswebView)
        webView!!.setInitialScale(1)
        // Timers are resumed here because releaseWebView pauses them, and WebView timers are
        // shared across all WebViews in the process.
        webView!!.resumeTimers()
        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Web content darkening is applied only in night mode on Android Q or later. Algorithmic
        // darkening is preferred, with force-dark as the fallback when only that feature is
        // available.
        if (nightMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView!!.settings, nightMode)
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    webView!!.settings, WebSettingsCompat.FORCE_DARK_ON
                )
            }
        }
        val bm = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
        // Uses the same faction index as the theme, so the color shown for the task in Recents
        // matches the selected theme unless the dynamic palette applies.
        val taskColor = ThemeLists().primaryColorIds[styleItem.toInt()]
        val mThemeColor = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.color.colorPrimary_DYNAMIC else taskColor
        val taskDesc = ActivityManager.TaskDescription(
            null,
            bm,
            ContextCompat.getColor(applicationContext, mThemeColor)
        )
        setTaskDescription(taskDesc)
        // Runs last, after webView has been assigned, because setupWebView does nothing while
        // webView is null.
        setupWebView(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the WebView's back/forward state here is what lets setupWebView restore it
        // instead of reloading the default URL.
        webView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, which has already restored from the same Bundle in setupWebView, so
        // the state is applied a second time.
        webView?.restoreState(savedInstanceState)
    }

    /**
     * A long press on Back releases the WebView and closes the activity at once, skipping page
     * history. Because releaseWebView nulls webView, onDestroy will not release it again.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val mWebView = webView
            if (mWebView != null) {
                mWebView.setLayerType(View.LAYER_TYPE_NONE, null)
                mWebView.clearCache(false)
                releaseWebView()
                finish()
                return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onBackPressed() {
        val mWebView = webView
        // Back first walks the WebView's own history. Only when there is no earlier page does it
        // clear the cache and leave the activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack() // goBack() in WebView
        } else {
            mWebView?.setLayerType(View.LAYER_TYPE_NONE, null)
            mWebView?.clearCache(false)
            super.onBackPressed()
        }
    }

    override fun onPause() {
        // These run only when webViewState holds a Bundle; the WebView's state is then saved on
        // pause and put back on resume.
        if (webView != null && webViewState != null) {
            webView!!.saveState(webViewState!!)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (webView != null && webViewState != null) {
            webView!!.restoreState(webViewState!!)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            // Both orientations reapply the WebView padding through AppUtils.
            Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT -> AppUtils.setWebViewPadding(
                this,
                webView!!,
                true
            )
        }
    }

    override fun onDestroy() {
        // The null check skips release when a long-press back has already destroyed the WebView.
        if (webView != null) {
            webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
            releaseWebView()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The cast requires the inset target's layout params to be FrameLayout.LayoutParams, so
         * the layout must sit inside a FrameLayout. Returning CONSUMED stops the insets from
         * reaching child views, so only this margin adjustment applies them.
         */
        private fun applyBottomInset(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val typeInsets: Insets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp = v.layoutParams as FrameLayout.LayoutParams
            mlp.bottomMargin = typeInsets.bottom
            v.layoutParams = mlp
            return WindowInsetsCompat.CONSUMED
        }
    }
}
