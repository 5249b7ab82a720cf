/*
 * Shows a community forum site full screen in a WebView, themed from shared preferences. onCreate
 * reads the theme, dynamic-color, wallpaper and night-mode preferences. It sets the theme before
 * inflating the layout, hides the system bars, sets up dark rendering and the recents entry, and
 * then calls setUpWebView. setUpWebView applies the WebView settings and installs clients that
 * hide the view while a page loads, strip parts of the site's page and route each URL. The
 * lifecycle methods save and restore the page history through bundles. destroyWebView nulls the
 * webView field, and the page callbacks check that field before touching the view.
 */
package net.dalsaro.intellox.ui.activities

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Intent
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
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.github.hariprasanths.bounceview.BounceView
import com.github.ybq.android.spinkit.SpinKitView

import java.util.regex.Pattern

import net.dalsaro.intellox.R

import app.theme.ThemeLists

import app.backup.AppUtils

class CommunityWebClient : Activity() {

    /**
     * Bound to the layout's WebView in onCreate and set back to null by destroyWebView; the page
     * callbacks test it against null, while onConfigurationChanged dereferences it with !!.
     */
    private var webView: WebView? = null
    /**
     * onPause saves into this bundle and onResume restores from it, each only when it is non-null;
     * destroyWebView clears it and drops it.
     */
    private var savedState: Bundle? = null
    /**
     * Read from the nightMode preference in onCreate; it chooses dark rendering there and the
     * UiModeManager night mode set after each finished page.
     */
    private var nightMode: Boolean = false
    /**
     * When true on Android 12 (S) or later, the dynamic theme and primary color replace the ones
     * picked by the theme index.
     */
    private var dynamicColor: Boolean = false

    /**
     * Gives the view a bottom margin equal to the system bars' bottom inset, so 48 px of inset
     * becomes a 48 px margin, and returns CONSUMED so children get no insets; the cast requires
     * FrameLayout.LayoutParams, so the view must sit in a FrameLayout.
     */
    private val applyWindowInsets: (View, WindowInsetsCompat) -> WindowInsetsCompat
        get() = { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
                bottomMargin = insets.bottom
            }
            WindowInsetsCompat.CONSUMED
        }

    /**
     * Needs webView non-null and attached to a ViewGroup parent, or the !! or the cast throws; the
     * view is detached first, then stopped, blanked, stripped of its chrome client, history and
     * memory cache (false keeps disk files), paused and destroyed.
     */
    private fun destroyWebView() {
        val webViewParent = webView!!.parent as ViewGroup
        webViewParent.removeView(webView)
        webView!!.loadUrl("about:blank")
        webView!!.stopLoading()
        webView!!.webChromeClient = null
        webView!!.clearHistory()
        webView!!.clearCache(false)
        webView!!.loadUrl("about:blank")
        webView!!.onPause()
        webView!!.removeAllViews()
        // pauseTimers affects every WebView in the process, which is why onCreate calls
        // resumeTimers on each start.
        webView!!.pauseTimers()
        webView!!.destroy()
        // Clearing the bundle drops any history that onPause stored in it.
        savedState?.let { state ->
            state.clear()
            savedState = null
        }
        webView = null
    }

    /**
     * Does nothing at all when webView is null; prefs is captured by the page-finished callback
     * for the cookie lookup.
     */
    private fun setUpWebView(savedInstanceState: Bundle?) {
        // With a saved bundle the history is restored, and the start page load below is skipped
        // so it cannot replace it.
        if (savedInstanceState != null) {
            if (webView != null) {
                webView!!.restoreState(savedInstanceState)
            }
        }

        if (webView == null) return

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        with(webView!!.settings) {
            // The app name string alone becomes the user agent sent with every request.
            userAgentString = getString(R.string.app_name)
            javaScriptEnabled = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            webView!!.isVerticalScrollBarEnabled = true
            webView!!.isHorizontalScrollBarEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            webView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView!!.isScrollbarFadingEnabled = true
            webView!!.overScrollMode = View.OVER_SCROLL_NEVER
            domStorageEnabled = true
            setGeolocationEnabled(false)
            webView!!.setInitialScale(1)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }

        // onCreateWindow builds a child WebView with the same settings as the main one and adds it
        // inside the calling view; view and message are taken as non-null.
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                message: Message?
            ): Boolean {
                val newWebView = WebView(this@CommunityWebClient)

                with(newWebView.settings) {
                    userAgentString = getString(R.string.app_name)
                    javaScriptEnabled = true
                    setSupportMultipleWindows(false)
                    javaScriptCanOpenWindowsAutomatically = false
                    newWebView.isVerticalScrollBarEnabled = true
                    newWebView.isHorizontalScrollBarEnabled = true
                    builtInZoomControls = false
                    setSupportZoom(false)
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    newWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                    newWebView.isScrollbarFadingEnabled = true
                    newWebView.overScrollMode = View.OVER_SCROLL_NEVER
                    domStorageEnabled = true
                    setGeolocationEnabled(false)
                    newWebView.setInitialScale(1)
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                }

                view!!.addView(newWebView)

                val hrefMessage = view.handler.obtainMessage()
                view.requestFocusNodeHref(hrefMessage)

                // The new view reaches the page only through this transport, which has to be
                // filled and then sent to its target.
                val transport = message!!.obj as WebView.WebViewTransport
                transport.webView = newWebView
                message.sendToTarget()

                // The child view gets UrlLoadingWebViewClient, so its links load inside it rather
                // than being routed like the main view's.
                newWebView.webViewClient = UrlLoadingWebViewClient()
                return false
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }
        }

        webView!!.webViewClient = object : WebViewClient() {
            // After every load this strips parts of the site, lays out and shows the view that
            // onPageStarted hid, turns cookies on and sets the night mode from the preference.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                if (this@CommunityWebClient.webView != null) {
                    // Strip the site's header, menu, guest box and footer
                    if (url.startsWith("https://community.ingress.com")) {
                        view.loadUrl(
                            ("javascript:(function() {\n" +
                                    "    var mainHeader = document.getElementById('MainHeader');\n" +
                                    "    if (mainHeader) {\n" +
                                    "        mainHeader.remove();\n" +
                                    "    }\n" +
                                    "    var menuButton = document.getElementById('menu-button');\n" +
                                    "    if (menuButton) {\n" +
                                    "        menuButton.remove();\n" +
                                    "    }\n" +
                                    "    var guestBox = document.querySelector('div.Box.GuestBox');\n" +
                                    "    if (guestBox) {\n" +
                                    "        guestBox.remove();\n" +
                                    "    }\n" +
                                    "    var footer = document.getElementById('footer');\n" +
                                    "    if (footer) {\n" +
                                    "        footer.remove();\n" +
                                    "    }\n" +
                                    "})()")
                        )
                    }

                    // Measuring UNSPECIFIED on both axes lets the view take its content size, and
                    // it is laid out at 0,0 with that size before it becomes visible.
                    this@CommunityWebClient.webView!!.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                        ),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    this@CommunityWebClient.webView!!.layout(
                        0,
                        0,
                        this@CommunityWebClient.webView!!.measuredWidth,
                        this@CommunityWebClient.webView!!.measuredHeight
                    )
                    // This undoes the GONE set in onPageStarted, so the view stays hidden from the
                    // start of a load until it finishes.
                    this@CommunityWebClient.webView!!.visibility = View.VISIBLE

                    // If a cookie preference is stored it serves as the URL for the cookie lookup;
                    // otherwise the finished page's URL is used.
                    val cookie = prefs.getString("cookie", null)

                    // First-party and third-party cookies are enabled for the main view again on
                    // every finished page.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance()
                        .setAcceptThirdPartyCookies(this@CommunityWebClient.webView, true)

                    cookie?.let {
                        CookieManager.getInstance().getCookie(it)
                    } ?: run {
                        CookieManager.getInstance().getCookie(url)
                    }

                    val uiModeManager =
                        this@CommunityWebClient.getSystemService(UI_MODE_SERVICE) as UiModeManager
                    // UiModeManager's night mode follows the nightMode preference and is set again
                    // after every page.
                    if (nightMode) {
                        uiModeManager.nightMode = UiModeManager.MODE_NIGHT_YES
                    } else {
                        uiModeManager.nightMode = UiModeManager.MODE_NIGHT_NO
                    }
                } else {
                    // webView is null only after destroyWebView, so an error snackbar is shown in
                    // place of the page steps.
                    val coordinatorLayout = findViewById<View>(R.id.fswebView)
                    val error = resources.getString(R.string.error)
                    val dismiss = resources.getString(R.string.dismiss)
                    AppUtils.showSnackbar(coordinatorLayout, error, dismiss)
                }
            }

            // Hides the view for the whole load; onPageFinished shows it again.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                if (this@CommunityWebClient.webView != null) {
                    this@CommunityWebClient.webView!!.visibility = View.GONE
                } else {
                    val coordinatorLayout = findViewById<View>(R.id.fswebView)
                    val error = resources.getString(R.string.error)
                    val dismiss = resources.getString(R.string.dismiss)
                    AppUtils.showSnackbar(coordinatorLayout, error, dismiss)
                }
            }

            // Picks a message for the primary error, and any code not listed falls back to the
            // generic invalid-certificate text; the dialog pairs that message with a general SSL
            // text.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                val builder = AlertDialog.Builder(this@CommunityWebClient)

                val message = when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> R.string.notification_error_ssl_not_yet_valid
                    SslError.SSL_EXPIRED -> R.string.notification_error_ssl_expired
                    SslError.SSL_IDMISMATCH -> R.string.notification_error_ssl_id_mismatch
                    SslError.SSL_UNTRUSTED -> R.string.notification_error_ssl_untrusted
                    SslError.SSL_DATE_INVALID -> R.string.notification_error_ssl_date_invalid
                    SslError.SSL_INVALID -> R.string.notification_error_ssl_invalid
                    else -> R.string.notification_error_ssl_cert_invalid
                }

                Log.d("Error", "OnReceivedSslError - $message")

                builder.setTitle(getString(R.string.ssl_error_title))
                // trimIndent drops the blank first and last lines and the shared four-space
                // indent, so "\n    A\n    B\n    " becomes "A" and "B" on two lines.
                builder.setMessage(
                    (
                        "\n    " + getString(message) + "\n    " +
                                getString(R.string.ssl_error_message) + "\n    "
                    ).trimIndent()
                )
                builder.setPositiveButton(getString(R.string.cont)) { _, _ ->
                    handler.cancel()
                }
                // After cancelling, this button also ends the activity.
                builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    handler.cancel()
                    finish()
                }
                val dialog = builder.create()
                dialog.show()

                val drawable =
                    ContextCompat.getDrawable(
                        this@CommunityWebClient.applicationContext,
                        R.drawable.rounded_dialog_corners
                    )
                dialog.window?.setBackgroundDrawable(drawable)
                // The rounded background and the bounce animation are applied to the dialog after
                // it is shown.
                BounceView.addAnimTo(dialog)
            }

            // Each URL string is used as a regex. The community one must start the URL; the others
            // match anywhere in it.
            // Community and news pages load here (false). A sign-in URL reloads the current page
            // instead. Anything else goes to an ACTION_VIEW intent, which is dropped if no app
            // handles it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val NEW_ING_SITE = "https://community.ingress.com"
                // Pattern.quote makes the site root literal, and the ([/?#]|$) tail demands a
                // path, query, fragment or the end right after it: the root followed by
                // "/discussion" matches, but the root followed by ".other.host" does not.
                val communityMatcher =
                    Pattern.compile("^" + Pattern.quote(NEW_ING_SITE) + "([/?#]|$)").matcher(url)
                val signInMatcher = Pattern.compile("https://signin.nianticlabs.com").matcher(url)
                val newsMatcher = Pattern.compile("https://ingress.com/news").matcher(url)

                // find() searches the whole URL. A link to any other host fails all three
                // matchers, so it goes to an ACTION_VIEW intent and true stops the WebView from
                // loading it.
                return if (!communityMatcher.find() && !newsMatcher.find()) {
                    if (signInMatcher.find()) {
                        view.reload()
                    } else {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: ActivityNotFoundException) {
                            Log.d("Error", "No app to open $url")
                        }
                    }
                    true
                } else {
                    false
                }
            }
        }

        // A fresh start loads the community start page; a restored start keeps the history put
        // back at the top of this method.
        if (savedInstanceState == null) webView!!.loadUrl("https://community.ingress.com")

    }

    /**
     * Each press steps back while page history exists; only on the first page does it drop the
     * hardware layer, clear the memory cache and fall through to the default back handling.
     */
    override fun onBackPressed() {
        if (webView != null) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
                return
            }
        }
        if (webView != null) {
            webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
            webView!!.clearCache(false)
        }

        super.onBackPressed()
    }

    /**
     * Reapplies the WebView padding for landscape or portrait and ignores other orientation
     * values; webView must still be set because of the !!.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT -> {
                AppUtils.setWebViewPadding(this, webView!!, true)
            }
        }
    }

    /**
     * The order matters: the theme is set before setContentView so the layout inflates with it,
     * and setUpWebView comes last, after webView is bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppCompat's default night mode is forced off; the page's dark rendering is handled
        // separately below from the nightMode preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        dynamicColor = preferences.getBoolean("dynamic_color_palette", false)
        // The theme id is stored as a string. An id above getMaxThemeIndex is reset to "1" and
        // written back, so 9 with a maximum of 6 becomes 1 while 3 stays 3; a non-numeric value
        // makes toInt throw.
        val themeId = preferences.getString("ingress_faction", "1")!!
        val maxThemeIndex = ThemeLists().getMaxThemeIndex()
        val selectedThemeId = if (themeId.toInt() > maxThemeIndex) {
            editor.putString("ingress_faction", "1")
            editor.apply()
            "1"
        } else {
            themeId
        }

        val themeList = ThemeLists().getMapStyles()
        // Dynamic color needs both the preference and Android 12 (S) or later; otherwise the id
        // indexes the map style list.
        val theme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.style.MapTheme_DYNAMIC
        } else {
            themeList[selectedThemeId.toInt()]
        }
        setTheme(theme)

        setContentView(R.layout.community_layout)

        // With the wallpaper preference, the system wallpaper shows through a transparent window
        // background and both system bars get the same fixed color.
        if (preferences.getBoolean("wallpaper", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.statusBarColor = Color.parseColor("#20111111")
            window.navigationBarColor = Color.parseColor("#20111111")
        }

        val linearLayout = findViewById<LinearLayout>(R.id.linearLayout)!!
        // Insets go to applyWindowInsets, so linearLayout's parent must be a FrameLayout for that
        // cast to hold.
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, applyWindowInsets)

        // The content draws edge to edge, and the system bars stay hidden until a swipe shows them
        // for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, linearLayout)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)

        nightMode = preferences.getBoolean("nightMode", false)
        webView = findViewById<WebView>(R.id.fswebView)
            .apply {
                setInitialScale(1)
            }

        // Undoes a pauseTimers that an earlier destroyWebView in this process may have left in
        // place.
        webView!!.resumeTimers()
        // A hardware layer is used while the page is shown; back press, long press and onDestroy
        // set it back to NONE.
        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val spinKitView: SpinKitView = findViewById(R.id.spin_kit)

        // Dark rendering applies only with nightMode on Android 10 (Q) or later: algorithmic
        // darkening where supported, otherwise the older force-dark setting, and the spinner turns
        // black in both cases.
        if (nightMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView!!.settings, nightMode)
            } else if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                WebSettingsCompat.setForceDark(webView!!.settings, 2)
            }
            spinKitView.setBackgroundColor(resources.getColor(R.color.black, null))
        }

        val icon = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
        // The recents color follows the same dynamic-color rule as the theme, and the task label
        // is left null.
        val colorPrimary = ThemeLists().getPrimaryColorIds()[selectedThemeId.toInt()]
        val color = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.color.colorPrimary_DYNAMIC
        } else {
            colorPrimary
        }

        setTaskDescription(
            ActivityManager.TaskDescription(
                null,
                icon,
                ContextCompat.getColor(applicationContext, color)
            )
        )

        setUpWebView(savedInstanceState)

    }

    /**
     * Teardown runs only while webView is set, because a long back press may already have
     * destroyed it.
     */
    override fun onDestroy() {
        if (webView != null) {
            webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
            destroyWebView()
        }
        super.onDestroy()
    }

    /**
     * A long back press skips the history: it clears the cache, destroys the WebView and finishes
     * at once, while other keys or a null webView get the default handling.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                webView!!.clearCache(false)
                destroyWebView()
                finish()
                return true
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onPause() {
        if (webView != null) {
            if (savedState != null) webView!!.saveState(savedState!!)
        }
        super.onPause()
    }

    /**
     * onCreate has already passed this same bundle to setUpWebView, which restores from it too.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (webView != null) webView!!.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            if (savedState != null) webView!!.restoreState(savedState!!)
        }
    }

    /**
     * Writes the WebView's back and forward history into the bundle the system keeps when the
     * activity is recreated.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        if (webView != null) webView!!.saveState(savedInstanceState)
    }

}
