/*
 * Shows an intel map page in a WebView, with a menu of floating buttons whose actions are handed
 * to the shared IntelMapManager instance. onCreate reads preferences for fullscreen, navigation
 * bar, theme and night mode, binds the views, applies the theme and then builds the WebView. The
 * WebView clients redirect "intel?state" URLs back to the stored URL, toggle the spinner and menu
 * around each load, and keep map and some social links out of the WebView. Flags travel between
 * these steps through the manager's fields and the "nightMode" preference. onStart and onStop tie
 * the activity to EventBus and a location service, onDestroy tears the WebView down, and
 * AddressResultReceiver writes address lookups back into preferences.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.app.UiModeManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.location.Address
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import app.backup.AppUtils
import app.kml.IntelMapManager
import app.peek.NavigationLauncher
import app.peek.ScreenshotHelper
import app.theme.AnalyticsLogger
import app.theme.FabThemeUpdater
import app.theme.ThemeApplier
import app.theme.ThemeLists

import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.github.hariprasanths.bounceview.BounceView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.LocationService

import java.math.BigDecimal
import java.util.Locale
import java.util.regex.Pattern

import kotlin.coroutines.suspendCoroutine

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Intel Activity  */
class IntelWebClient : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    /**
     * Optional bundle for WebView state; onPause, onResume and onStop act on it only when it is
     * non-null, and clearWebView empties it and sets it back to null.
     */
    private var webViewState: Bundle? = null
    /**
     * View mode appended as the vp query parameter, read from "intel_view" with default "m";
     * onPageStarted rewrites that preference to "m" or "f" from each loaded URL.
     */
    private lateinit var intelView: String
    private lateinit var webview: WebView
    private lateinit var spinKitView: SpinKitView
    private lateinit var menuMultipleActions: FloatingActionsMenu
    private lateinit var floatingActionRefreshButton: FloatingActionButton
    private lateinit var floatingActionSaveButton: FloatingActionButton
    private lateinit var floatingActionNavigateButton: FloatingActionButton
    private lateinit var floatingActionShareButton: FloatingActionButton
    private lateinit var floatingActionButton: FloatingActionButton
    private lateinit var floatingMapsActionButton: FloatingActionButton
    private lateinit var floatingStreetViewActionButton: FloatingActionButton
    private lateinit var floatingIntelViewButton: FloatingActionButton
    /**
     * Process-wide IntelMapManager instance; its fields carry flags between onCreate, the WebView
     * callbacks and the button handlers, and GeolocationGrantChromeClient reads the same instance.
     */
    private lateinit var intelDataHandler: IntelMapManager
    
    /**
     * Answers page geolocation prompts: access is granted only when the asking origin matches the
     * manager's current URL, and the false retain flag means the answer is not remembered, so each
     * prompt comes back here. The class is open so the client installed after the first load can
     * add progress updates.
     */
    private open class GeolocationGrantChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            callback.invoke(origin, isPageOrigin(origin), false)
        }

        private fun isPageOrigin(origin: String): Boolean {
            val pageUrl = IntelMapManager.getInstance().currentUrl ?: return false
            val requested = Uri.parse(origin)
            val page = Uri.parse(pageUrl)
            return requested.host != null &&
                requested.scheme.equals(page.scheme, ignoreCase = true) &&
                requested.host.equals(page.host, ignoreCase = true) &&
                requested.port == page.port
        }
    }

    /**
     * Order matters here: window flags and setTheme run before setContentView, setupViews must
     * bind the lateinit views before the toolbar or buttons are touched, and the address receiver
     * is created before the WebView and the button handlers that pass it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intelDataHandler = IntelMapManager.getInstance()
        // isStreetView records whether fine location permission is already granted; it is passed
        // later to the maps, street view and navigate handlers.
        intelDataHandler.isStreetView =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val analyticsEnabled = prefs.getBoolean("analytics", false)
        val isSentFullscreen = prefs.getBoolean("intel_in_fullscreen", true)
        // isMapsVisible holds the transparent navigation bar preference, which decides the window
        // flags below.
        intelDataHandler.isMapsVisible = prefs.getBoolean("transparent_navbar_intel", false)
        intelView = prefs.getString("intel_view", "m")!!
        // test for fullscreen
        if (isSentFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // test for transparent NavigationBar
        if (intelDataHandler.isMapsVisible) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
        }

        // test for material you
        intelDataHandler.isLinkOpen = prefs.getBoolean("dynamic_color_palette", false)

        // Set the theme before setContentView
        var theme = prefs.getString("ingress_faction", "1")!!
        // A stored faction index above the highest known theme is reset to "1" and written back,
        // so the intelStyles lookup below gets an index the list offers.
        if (theme.toInt() > ThemeLists().maxThemeIndex) {
            editor.putString("ingress_faction", "1")
            editor.apply()
            theme = "1"
        }
        val intelStyles = ThemeLists().intelStyles
        // Dynamic colors apply only when the preference is on and the device runs Android 12 (API
        // 31) or later; otherwise the faction index picks the style from intelStyles.
        val styleResId = if (intelDataHandler.isLinkOpen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.style.IntelTheme_DYNAMIC
        } else {
            intelStyles[theme.toInt()]
        }
        setTheme(styleResId)
        setContentView(R.layout.sent_layout)

        // test for dark mode
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED,
            Configuration.UI_MODE_NIGHT_NO -> {
                intelDataHandler.isRefreshing = false
            }

            Configuration.UI_MODE_NIGHT_YES -> {
                intelDataHandler.isRefreshing = true
            }
        }
        // isRefreshing ends up true only in night mode, since undefined counts as day; it is saved
        // as "nightMode" so onPageFinished can read it back after each load.
        editor.putBoolean("nightMode", intelDataHandler.isRefreshing)
        editor.apply()

        if (analyticsEnabled) {
            // Firebase is initialized on demand, only when analytics is enabled and no FirebaseApp
            // exists yet.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
            intelDataHandler.analytics = FirebaseAnalytics.getInstance(this)
            // The token fetch suspends on the IO dispatcher until FcmTokenCallback resumes it; a
            // failed task resumes with its exception and a null token fails the !!, and both end
            // in the warning log.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val token = getFcmToken()
                    Log.d("newToken", token!!)
                } catch (e: Exception) {
                    Log.w("newToken", "Fetching FCM registration token failed", e)
                }
            }
        }
        setupViews()
        // Fullscreen mode hides the toolbar, which needs setupViews to have bound it first.
        if (isSentFullscreen) {
            toolbar.visibility = View.GONE
        }
        // The receiver must exist before the save and share buttons are used, because their
        // handlers pass it with !!.
        intelDataHandler.addressReceiver =
            AddressResultReceiver()
        ThemeApplier.INSTANCE.applyTheme(
            this,
            toolbar,
            webview,
            spinKitView,
            intelDataHandler,
            menuMultipleActions,
            floatingActionRefreshButton,
            floatingActionSaveButton,
            floatingActionNavigateButton,
            floatingActionShareButton,
            floatingActionButton,
            floatingIntelViewButton,
            floatingMapsActionButton,
            floatingStreetViewActionButton,
            theme
        )
        setupWebView(savedInstanceState)
        intelDataHandler.setupFloatingMenu(
            prefs,
            this,
            menuMultipleActions,
            floatingActionButton,
            floatingIntelViewButton,
            floatingMapsActionButton,
            floatingStreetViewActionButton
        )
    }

    /**
     * Binds every lateinit view from sent_layout; reading any of these fields before this call
     * throws UninitializedPropertyAccessException.
     */
    private fun setupViews() {
        toolbar = findViewById(R.id.intel_toolbar)
        webview = findViewById(R.id.fswebView)
        spinKitView = findViewById(R.id.spin_kit)
        menuMultipleActions = findViewById(R.id.multiple_actions_down)
        floatingActionRefreshButton = findViewById(R.id.multiple_actions_refresh)
        floatingActionSaveButton = findViewById(R.id.multiple_actions_save)
        floatingActionNavigateButton = findViewById(R.id.multiple_actions_navigate)
        floatingActionShareButton = findViewById(R.id.multiple_actions_share)
        floatingActionButton = findViewById(R.id.multiple_actions_screenshot)
        floatingMapsActionButton = findViewById(R.id.multiple_actions_maps)
        floatingStreetViewActionButton = findViewById(R.id.multiple_actions_streetview)
        floatingIntelViewButton = findViewById(R.id.multiple_actions_intel_view)
    }

    /** Shows the spinner while a page loads and moves it to [progress]. */
    private fun showProgress(progress: Int) {
        // The spinner is made visible only for an unfinished load (below 100) and only if
        // onPageFinished had hidden it; the progress value itself is updated on every call.
        if (progress < 100 && spinKitView.visibility == View.GONE) {
            spinKitView.visibility = View.VISIBLE
        }
        spinKitView.setProgress(progress, true)
    }

    /**
     * With a saved bundle only the WebView history is restored; the URL, settings, clients and
     * first load below happen only on a fresh start.
     */
    private fun setupWebView(savedInstanceState: Bundle?) {
        // pauseTimers in clearWebView pauses JavaScript timers for all WebViews in the process, so
        // they are resumed here before anything loads.
        webview.resumeTimers()
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        } else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = prefs.edit()
            val intelurl: String
            val fcoords = prefs.getString("coords", null)
            val useUrl = prefs.getString("use_url", null)
            val fzoom = prefs.getString("zoom", null)
            val globalZoom = prefs.getString("global_zoom", "17")
            // An explicit "use_url" wins, then stored coordinates, else only a zoom is sent. For
            // example coords "51.5,-0.1" with no "zoom", global zoom default "17" and view "m"
            // give the query ll=51.5,-0.1&z=17&vp=m.
            intelurl = if (useUrl != null) {
                "$useUrl&vp=$intelView"
            } else if (fcoords == null) {
                "https://intel.ingress.com/intel?z=$globalZoom&vp=$intelView"
            } else {
                if (fzoom == null) {
                    "https://intel.ingress.com/intel?ll=$fcoords&z=$globalZoom&vp=$intelView"
                } else {
                    "https://intel.ingress.com/intel?ll=$fcoords&z=$fzoom&vp=$intelView"
                }
            }
            // currentUrl is what onPageStarted reloads, what the geolocation check compares
            // against and what the button handlers read.
            intelDataHandler.currentUrl = intelurl
            // The user agent sent by the WebView becomes the app name string.
            webview.settings.userAgentString = getString(R.string.app_name)
            webview.settings.javaScriptEnabled = true
            webview.settings.setSupportMultipleWindows(false)
            webview.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false
            webview.settings.builtInZoomControls = false
            webview.settings.setSupportZoom(true)
            webview.settings.loadWithOverviewMode = true
            webview.settings.useWideViewPort = true
            webview.settings.cacheMode = WebSettings.LOAD_DEFAULT
            webview.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            webview.isScrollbarFadingEnabled = true
            webview.settings.domStorageEnabled = true
            webview.settings.setGeolocationEnabled(true)
            webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            // darken the web content in dark mode, using whichever feature the WebView supports
            if (intelDataHandler.isRefreshing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Algorithmic darkening is tried first and force-dark is the fallback; with
                // neither feature only the spinner background turns black.
                when {
                    WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING") -> {
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(
                            webview.settings,
                            intelDataHandler.isRefreshing
                        )
                    }

                    WebViewFeature.isFeatureSupported("FORCE_DARK") -> {
                        WebSettingsCompat.setForceDark(
                            webview.settings,
                            WebSettingsCompat.FORCE_DARK_ON
                        )
                    }
                }
                spinKitView.setBackgroundColor(resources.getColor(R.color.black, null))
            }
            // This first chrome client only forwards progress; geolocation answers are added once
            // the first page has finished.
            webview.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) = showProgress(progress)
            }
            webview.webViewClient = object : WebViewClient() {
                override fun onLoadResource(view: WebView, url: String) {
                    super.onLoadResource(view, url)
                }

                override fun onPageCommitVisible(view: WebView, url: String) {
                    super.onPageCommitVisible(view, url)
                }

                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    icon: Bitmap?
                ) {
                    super.onPageStarted(view, url, icon)
                    // A URL containing "intel?state" makes the WebView load the stored URL
                    // instead, adding "&vp=" and the current view mode when the stored URL has
                    // neither vp=m nor vp=f; for example a stored "...intel?z=17" with view "f"
                    // loads "...intel?z=17&vp=f".
                    val locationInfo = Pattern.compile("intel\\?state").matcher(url)
                    if (locationInfo.find()) {
                        val static = Pattern.compile("vp=m").matcher(intelDataHandler.currentUrl!!)
                        val full = Pattern.compile("vp=f").matcher(intelDataHandler.currentUrl!!)
                        if (static.find() || full.find()) {
                            webview.loadUrl(intelDataHandler.currentUrl!!)
                        } else {
                            webview.loadUrl(intelDataHandler.currentUrl + "&vp=" + intelView)
                        }
                    }
                    // While a page loads, the WebView and menu are hidden and the background set
                    // to black with alpha 1 of 255; onPageFinished shows them again.
                    webview.visibility = View.GONE
                    webview.setBackgroundColor(Color.argb(1, 0, 0, 0))
                    menuMultipleActions.visibility = View.GONE
                    // The view mode in the URL picks the toggle icon and is saved as "intel_view":
                    // vp=m gives the fullscreen icon, vp=f the phone icon, and a URL with neither
                    // leaves icon and preference as they were.
                    var checkurl = Pattern.compile("vp=m").matcher(url)
                    if (checkurl.find()) {
                        val drawable = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.ic_fullscreen_white_24dp
                        )!!
                        floatingIntelViewButton.setIconDrawable(drawable)
                        editor.putString("intel_view", "m")
                    }
                    checkurl = Pattern.compile("vp=f").matcher(url)
                    if (checkurl.find()) {
                        val drawable = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.ic_phone_android_white_24dp
                        )!!
                        floatingIntelViewButton.setIconDrawable(drawable)
                        editor.putString("intel_view", "f")
                    }
                    // A single apply commits whichever of the two view-mode writes happened.
                    editor.apply()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Measuring with UNSPECIFIED lets the WebView report its own content size, and
                    // layout then places it at that size from the top-left corner before it is
                    // shown.
                    webview.measure(
                        MeasureSpec.makeMeasureSpec(
                            0,
                            MeasureSpec.UNSPECIFIED
                        ), MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.UNSPECIFIED
                        )
                    )
                    webview.layout(0, 0, webview.measuredWidth, webview.measuredHeight)
                    webview.visibility = View.VISIBLE
                    menuMultipleActions.visibility = View.VISIBLE
                    spinKitView.visibility = View.GONE
                    // Replacing the chrome client here turns on geolocation answers after the
                    // first finished load. The replacement keeps the same progress callback, so
                    // the spinner still gets updates.
                    webview.webChromeClient =
                        object : GeolocationGrantChromeClient() {
                            override fun onProgressChanged(view: WebView, progress: Int) = showProgress(progress)
                        }
                    // start when loading is finished
                    CoroutineScope(Dispatchers.IO).launch {
                        val fraction = prefs.getString("type", null)
                        val backFromSavedLaunch = prefs.getBoolean("saved_launch", false)
                        val autoAddScreenshot = prefs.getBoolean("auto_add_screenshot", false)
                        // A screenshot is taken only when a "type" is set, automatic screenshots
                        // are on and the launch did not come from a saved entry; the stored Long
                        // "id" is cut to Int for the capture.
                        if (fraction != null && autoAddScreenshot && !backFromSavedLaunch) {
                            val imagePath = prefs.getString("image", null)
                            val id = prefs.getLong("id", 0).toInt()
                            try {
                                // wait a while before taking the screenshot
                                delay(5000L)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            // The floating buttons are hidden on the main thread so they stay out
                            // of the capture, and the menu is shown again once the capture call
                            // returns.
                            withContext(Dispatchers.Main) {
                                menuMultipleActions.visibility = View.GONE
                                floatingIntelViewButton.visibility = View.GONE
                                floatingMapsActionButton.visibility = View.GONE
                                floatingStreetViewActionButton.visibility = View.GONE
                                floatingActionButton.visibility = View.GONE
                            }
                            ScreenshotHelper.captureWebViewAfterDelay(
                                this@IntelWebClient,
                                webview,
                                id,
                                imagePath
                            )
                            // new_screenshot marks that a capture was made.
                            editor.putBoolean("new_screenshot", true)
                            editor.apply()
                            withContext(Dispatchers.Main) {
                                menuMultipleActions.visibility = View.VISIBLE
                            }
                        }
                    }
                    // A stored "cookie" preference is kept as it is; only when it is missing are
                    // the cookies of the finished page URL read and saved.
                    val url2 = prefs.getString("cookie", null)
                    val cookiemanager = CookieManager.getInstance()
                    cookiemanager.setAcceptThirdPartyCookies(webview, true)
                    if (url2 != null) {
                        val cookies = CookieManager.getInstance().getCookie(url2)
                    } else {
                        val cookies = CookieManager.getInstance().getCookie(url)
                        editor.putString("cookie", cookies)
                        editor.apply()
                    }
                    // apply the saved dark mode preference
                    intelDataHandler.isRefreshing = prefs.getBoolean("nightMode", false)
                    // The night mode found in onCreate is pushed to UiModeManager after every
                    // finished load.
                    val uiManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
                    if (intelDataHandler.isRefreshing) {
                        uiManager.setNightMode(UiModeManager.MODE_NIGHT_YES)
                    } else {
                        uiManager.setNightMode(UiModeManager.MODE_NIGHT_NO)
                    }
                }

                // Every SSL error shows a dialog naming its primary error; both buttons cancel the
                // request and the negative one also closes the activity. On Android 12 and later
                // the WebView is blurred behind the dialog and the blur is removed on cancel or
                // dismiss.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    val builder = AlertDialog.Builder(this@IntelWebClient)
                    // Known SslError codes map to their own message; any other code falls back to
                    // the generic invalid certificate text.
                    val errorStringId = when (error.primaryError) {
                        SslError.SSL_DATE_INVALID -> R.string.notification_error_ssl_date_invalid
                        SslError.SSL_EXPIRED -> R.string.notification_error_ssl_expired
                        SslError.SSL_IDMISMATCH -> R.string.notification_error_ssl_id_mismatch
                        SslError.SSL_INVALID -> R.string.notification_error_ssl_invalid
                        SslError.SSL_NOTYETVALID -> R.string.notification_error_ssl_not_yet_valid
                        SslError.SSL_UNTRUSTED -> R.string.notification_error_ssl_untrusted
                        else -> R.string.notification_error_ssl_cert_invalid
                    }
                    Log.d("Error", "OnReceivedSslError - $errorStringId")
                    builder.setTitle(getString(R.string.ssl_error_title))
                    builder.setMessage("""
    ${getString(errorStringId)}
    ${getString(R.string.ssl_error_message)}
    """.trimIndent())
                    builder.setPositiveButton(getString(R.string.cont)) { _, _ ->
                        handler.cancel()
                    }
                    builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                        handler.cancel()
                        finish()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        webview.setRenderEffect(
                            RenderEffect.createBlurEffect(10.0f, 10.0f, Shader.TileMode.CLAMP)
                        )
                    }
                    val dialog = builder.create()
                    dialog.show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        dialog.setOnCancelListener { webview.setRenderEffect(null) }
                        dialog.setOnDismissListener { webview.setRenderEffect(null) }
                    }
                    // The rounded background and the bounce animation are applied to the dialog
                    // after it is shown.
                    val drawable = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.rounded_dialog_corners
                    )
                    dialog.window?.setBackgroundDrawable(drawable)
                    BounceView.addAnimTo(dialog)
                }

                // Returning true keeps the URL out of the WebView and false lets it load: Google
                // Maps links go to navigation or an external app, https URLs on an alphanumeric
                // subdomain of facebook.com are dropped, and everything else loads in place.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val matcher = Pattern.compile("https://www.google.com/maps").matcher(url)
                    val facebookmatcher = Pattern.compile("https://[a-zA-Z\\d]+\\.facebook\\.com").matcher(url)
                    if (matcher.find()) {
                        // extract the destination coordinates from the maps link
                        val latlongpattern = Pattern.compile("daddr=([-0-9.]+),([-0-9.]+)").matcher(url)
                        if (latlongpattern.find()) {
                            val lat = latlongpattern.group(1)
                            val lon = latlongpattern.group(2)
                            if (lat != null && lon != null) {
                                // write the coordinates in plain notation, without exponent
                                val coords = lat + "," + lon
                                val plainCoords = BigDecimal(lat).toPlainString() + "," + BigDecimal(lon).toPlainString()
                                NavigationLauncher.navigate(this@IntelWebClient, plainCoords, coords)
                            }
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        return true
                    } else if (facebookmatcher.find()) return true
                    return false
                }
            }
            // Loading starts only after both clients are attached, so the first page already
            // reports progress and passes through the URL rules above.
            webview.loadUrl(intelDataHandler.currentUrl!!)
        }
    }

    /**
     * Bridges the Task callback API to a coroutine: the caller stays suspended until
     * FcmTokenCallback resumes it once with the token or with the task's exception.
     */
    private suspend fun getFcmToken(): String? = suspendCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            FcmTokenCallback(continuation)
        )
    }

    /**
     * Backs the snackbar's "don't show again" action; writing false turns the double-press exit
     * off for later back presses.
     */
    private fun disableDoubleBackPress(editor: SharedPreferences.Editor, view: View) {
        editor.putBoolean("double_back_press_intel", false)
        editor.apply()
    }

    @Suppress("deprecation")
    override fun onBackPressed() {
        // An expanded floating menu is collapsed first, and the back press ends there.
        val isActive = menuMultipleActions.isExpanded
        if (isActive) {
            menuMultipleActions.collapse()
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val analyticsEnabled = prefs.getBoolean("analytics", false)
        val doubleBackPress = prefs.getBoolean("double_back_press_intel", false)
        // The exit event is logged off the main thread, with the double-press setting as its
        // value.
        CoroutineScope(Dispatchers.IO).launch {
            if (analyticsEnabled) {
                AnalyticsLogger.logContentSelect(intelDataHandler.analytics!!,
                "Action",
                    "exit_Intel", doubleBackPress.toString())
            }
        }
        // With double press on, the first press sets isLoaded, shows the snackbar and clears the
        // flag after 2000 ms; a second press inside that window exits. For example presses at 0 s
        // and 1.5 s exit, while presses at 0 s and 2.5 s show the snackbar twice.
        if (doubleBackPress) {
            if (!intelDataHandler.isLoaded) {
                intelDataHandler.isLoaded = true
                Snackbar.make(webview, R.string.press_back_again_intel, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.dont_show_again) { view -> disableDoubleBackPress(editor, view) }
                    .setActionTextColor(Color.WHITE)
                    .apply {
                        val snackbarView = view
                        snackbarView.background = ContextCompat.getDrawable(
                            webview.context,
                            R.drawable.snackbar_rounded
                        )
                        val textView =
                            snackbarView.findViewById<TextView>(R.id.snackbar_text)
                        textView.setTextColor(Color.WHITE)
                    }
                    .show()
                // reset after 2 seconds
                CoroutineScope(Dispatchers.IO).launch {
                    delay(2000)
                    intelDataHandler.isLoaded = false
                }
            } else {
                // Before leaving, hardware layering is dropped, the in-memory cache is cleared
                // (false keeps disk files) and the default night mode is forced to day.
                webview.setLayerType(View.LAYER_TYPE_NONE, null)
                webview.clearCache(false)
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
                super.onBackPressed()
            }
        } else {
            webview.setLayerType(View.LAYER_TYPE_NONE, null)
            webview.clearCache(false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation changes are passed to FabThemeUpdater together with the WebView and the
        // floating buttons.
        FabThemeUpdater.INSTANCE.updateFabsForMode(
            this,
            webview,
            menuMultipleActions,
            floatingActionButton,
            floatingIntelViewButton,
            floatingMapsActionButton,
            floatingStreetViewActionButton,
            newConfig.orientation
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's back and forward state goes into the activity bundle, which setupWebView
        // and onRestoreInstanceState read back.
        webview.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webview.restoreState(savedInstanceState)
    }

    override fun onPause() {
        if (webViewState != null) {
            webview.saveState(webViewState!!)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (webViewState != null) {
            webview.restoreState(webViewState!!)
        }
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first; onStop unregisters, giving one registration per visible period.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        startLocationService()
    }

    override fun onStop() {
        if (webViewState != null) {
            webview.saveState(webViewState!!)
        }
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Teardown order: the WebView is destroyed first, then the location service stops and the
        // sticky location event is removed so a later subscriber does not receive an old location,
        // and finally the manager resets its preferences.
        clearWebView()
        // Stop Service
        stopLocationService()
        // remove the sticky location event
        val event = EventBus.getDefault().getStickyEvent(LocationService.LocationEvent::class.java)
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event)
        }
        EventBus.getDefault().unregister(this)
        intelDataHandler.resetPreferences(this)
        super.onDestroy()
    }

    /**
     * Empties the WebView before destroy: loading about:blank and pausing drop the page, the
     * chrome client is detached and child views removed, and destroy comes last because the
     * WebView must not be used after it.
     */
    private fun clearWebView() {
        webview.stopLoading()
        webview.clearHistory();
        webview.clearCache(false)
        webview.loadUrl("about:blank")
        webview.onPause()
        webview.pauseTimers()
        webview.webChromeClient = null
        webview.removeAllViews()
        webview.destroy()
        if (webViewState != null) {
            webViewState!!.clear()
            webViewState = null
        }
    }

    fun onMapsButtonClicked(view: View) {
        val analyticsEvent = intelDataHandler.analytics

        // Each button handler hands the views, analytics and flags to IntelMapManager and reads
        // currentUrl with !!, which setupWebView sets on a fresh start.
        val mylocationcookie = intelDataHandler.currentUrl!!

        intelDataHandler.openWithCookie(
            view,
            this,
            webview,
            menuMultipleActions,
            analyticsEvent,
            mylocationcookie,
            intelDataHandler.isStreetView
        )
    }

    fun onStreetViewButtonClicked(view: View) {
        val analyticsEvent = intelDataHandler.analytics

        val mylocationcookie = intelDataHandler.currentUrl!!

        intelDataHandler.openIntelFromUrl(
            view,
            this,
            webview,
            menuMultipleActions,
            analyticsEvent,
            mylocationcookie,
            intelDataHandler.isRefreshing,
            intelDataHandler.isStreetView
        )
    }

    fun onIntelViewButtonClicked(view: View) {
        intelDataHandler.loadIntelView(
            this,
            webview,
            menuMultipleActions,
            intelDataHandler.analytics
        )
    }

    fun onSaveScreenshotButtonClicked(view: View) {
        intelDataHandler.openStreetView(
            view, this, webview, menuMultipleActions, floatingIntelViewButton,
            floatingMapsActionButton,
            floatingStreetViewActionButton,
            floatingActionButton,
            intelDataHandler.analytics
        )
    }

    fun onSaveLocationButtonClicked(view: View) {
        // The address receiver is passed with !!; onCreate creates it before the WebView is set
        // up.
        intelDataHandler.openWithReceiver(
            view,
            this,
            webview,
            menuMultipleActions,
            floatingIntelViewButton,
            floatingActionButton,
            intelDataHandler.analytics,
            intelDataHandler.isRefreshing,
            intelDataHandler.currentUrl!!,
            intelDataHandler.addressReceiver!!
        )
    }

    fun onRefreshLocationButtonClicked(view: View) {
        intelDataHandler.reloadIntelView(
            this,
            webview,
            menuMultipleActions,
            intelDataHandler.analytics
        )
    }

    fun onNavigateLocationButtonClicked(view: View) {
        intelDataHandler.openWithCookieAndFlags(
            view,
            this,
            webview,
            menuMultipleActions,
            intelDataHandler.analytics,
            intelDataHandler.currentUrl!!,
            intelDataHandler.isRefreshing,
            intelDataHandler.isStreetView
        )
    }

    fun onShareLocationButtonClicked(view: View) {
        intelDataHandler.openAddressSearch(
            view,
            this,
            webview,
            menuMultipleActions,
            intelDataHandler.analytics,
            intelDataHandler.isRefreshing,
            intelDataHandler.currentUrl!!,
            intelDataHandler.addressReceiver!!
        )
    }

    private fun startLocationService() {
        val appUtils = AppUtils
        // The service is started only when AppUtils.checkPlayServices returns false; startService
        // throws IllegalStateException when the app may not start a background service, which is
        // caught and printed.
        if (appUtils.checkPlayServices(this)) return

        try {
            startService(Intent(this, LocationService::class.java))
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun stopLocationService() {
        val appUtils = AppUtils
        // Same checkPlayServices gate as startLocationService, and the service is stopped only
        // when AppUtils reports it running.
        if (appUtils.checkPlayServices(this)) return

        if (appUtils.isServiceRunning(this, LocationService::class.java)) {
            try {
                stopService(Intent(this, LocationService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Receives the result of the address lookup
     *
     */
    inner class AddressResultReceiver : ResultReceiver(null) {
        /**
         * A ResultReceiver built with a null handler runs onReceiveResult on the sending thread,
         * which is why each result is handled in a Main coroutine; these are the activity's
         * default preferences.
         */
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@IntelWebClient)!!

        /**
         * Stores the name, country code and address of the looked up location.
         * @param resultCode 0 if an address was found
         * @param resultData Data holding the found address
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // One editor is shared by all writes below, and each apply commits what has been put
            // so far.
            val filter = preferences.edit()
            // test if an address was found
            if (resultCode == 0) {
                // Result code 0 means an address was found; any other code stores the not-found
                // string as the address instead.
                val data: Address? = resultData.getParcelable("net.dalsaro.intellox.RESULT_ADDRESS")
                CoroutineScope(Dispatchers.Main).launch {
                    val fraction = preferences.getString("type", null)
                    // only when a type is selected
                    if (fraction != null && fraction != "none") {
                        // The name grows with the parts present and each putString replaces the
                        // one before: featureName "Plaza", thoroughfare "Main St" and subLocality
                        // "Old Town" give "Plaza, Main St, Old Town", and without the thoroughfare
                        // "Plaza, Old Town". Names are written only when a type other than "none"
                        // is selected.
                        if (data!!.featureName != null) {
                            filter.putString("name", data.featureName)
                            if (data.thoroughfare != null) {
                                filter.putString(
                                    "name",
                                    data.featureName + ", " + data.thoroughfare
                                )
                                if (data.subLocality != null) {
                                    filter.putString(
                                        "name",
                                        data.featureName + ", " + data.thoroughfare + ", " + data.subLocality
                                    )
                                }
                            } else if (data.subLocality != null) {
                                filter.putString(
                                    "name",
                                    data.featureName + ", " + data.subLocality
                                )
                            }
                            filter.apply()
                        }
                    }
                    if (data!!.countryCode != null) {
                        // The country code is stored in lower case using the root locale. For
                        // example, "NO" becomes "no".
                        filter.putString("country_code", data.countryCode.lowercase(Locale.ROOT))
                        filter.apply()
                    }
                    // countryCode on the manager receives the first address line, which is also
                    // stored as "address".
                    intelDataHandler.countryCode = data.getAddressLine(0)
                    filter.putString("address", intelDataHandler.countryCode)
                    filter.apply()
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    intelDataHandler.countryCode = baseContext.getString(R.string.no_adr_found)
                    filter.putString("address", intelDataHandler.countryCode)
                    filter.apply()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationEvent(event: LocationService.LocationEvent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putString(
            "current_location",
            event.location!!.latitude.toString() + "," + event.location.longitude
        )
        editor.apply()
    }
}
