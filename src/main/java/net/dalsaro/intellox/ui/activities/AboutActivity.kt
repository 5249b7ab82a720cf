/*
 * Shows the library list screen from the aboutlibraries base activity, themed from stored
 * settings, with an inflated toolbar and an overflow menu. onCreate requests window features and
 * picks the style, primary color and task description from the "ingress_faction", "wallpaper" and
 * "dynamic_color_palette" settings. It then hands a LibsBuilder intent to the base activity before
 * calling super. onPostCreate inserts a themed toolbar above the library views and makes it the
 * action bar, reading the dynamicColorPalette flag that onCreate stored. Menu callbacks tint items
 * from a stored color and log selections to Firebase Analytics only while the "analytics" setting
 * is on.
 */
package net.dalsaro.intellox.ui.activities

import android.app.ActivityManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewParent
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowCompat
import androidx.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.LibsConfiguration
import com.mikepenz.aboutlibraries.ui.LibsActivity

import net.dalsaro.intellox.R

import app.backup.AppUtils
import app.theme.AnalyticsLogger
import app.theme.StatusBarHelper
import app.theme.ThemeLists

import com.mikepenz.aboutlibraries.entity.Library

class AboutActivity : LibsActivity() {

    /**
     * Stays null until the "analytics" setting is on; onCreate or onOptionsItemSelected creates
     * it, and the menu handlers dereference it only under that same setting.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Written in onCreate and read again in onPostCreate, which relies on onCreate having run
     * first; it only takes effect together with API level S or higher.
     */
    private var dynamicColorPalette = false
    /**
     * Both listeners are handed to LibsBuilder in onCreate, one as the UI listener and one as the
     * library listener.
     */
    private val viewAdapter = IdentityViewAdapter()
    private val libraryClickListener = LibraryClickListener()

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content view is set, so these calls come
        // ahead of setTheme and super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE) // hide title bar...
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY)
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS)

        // Settings are read once here, so changing them affects this screen only after it is
        // recreated; the menu handler is the exception and re-reads the analytics flag.
        val sharedInternalPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val analyticsPrefs = sharedInternalPrefs.getBoolean("analytics", false)
        val colorThemePrefs = sharedInternalPrefs.getString("ingress_faction", "1")
        val wallpaperThemePref = sharedInternalPrefs.getBoolean("wallpaper", false)
        dynamicColorPalette = sharedInternalPrefs.getBoolean("dynamic_color_palette", false)
        val brandLogoIcon =
            BitmapFactory.decodeResource(this.resources, R.mipmap.intellox)
        val aboutWindow = window
        // The stored faction string indexes the theme tables: for the default "1", toInt gives 1
        // and element 1 of aboutStyles is used. A value that is not a number throws
        // NumberFormatException, and a null entry fails the !! check.
        val aboutStyle: Int =
            ThemeLists().aboutStyles!![colorThemePrefs!!.toInt()]!!
        var aboutStyleDynamic = aboutStyle
        // The dynamic palette needs both the setting and API level S (31) or higher; on older
        // devices the table style stays even when the setting is on.
        if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aboutStyleDynamic = R.style.AboutTheme_dynamic
        }
        // Wallpaper mode replaces the day style with the night style at the same index, and its
        // dynamic variant wins when dynamic color also applies, so wallpaper takes priority over
        // the style chosen above.
        if (wallpaperThemePref) {
            aboutStyleDynamic =
                ThemeLists().aboutNightStyles!![colorThemePrefs.toInt()]!!
            if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                aboutStyleDynamic = R.style.AboutNightTheme_dynamic
            }
        }
        // Uses the same index rule as the styles; the resolved color resource feeds both the task
        // color in recents and the navigation bar.
        var aboutPrimaryID: Int =
            ThemeLists().primaryColorIds!![colorThemePrefs.toInt()]!!
        if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aboutPrimaryID = R.color.colorPrimary_DYNAMIC
        }
        // Uses a null label with the app logo bitmap and the primary color; it is applied only
        // after super.onCreate, further down.
        val taskdesc = ActivityManager.TaskDescription(
            null, brandLogoIcon, ContextCompat.getColor(applicationContext, aboutPrimaryID)
        )
        aboutWindow.setNavigationBarColor(ContextCompat.getColor(applicationContext, aboutPrimaryID))
        // Replaces the activity intent before super.onCreate, so the base activity gets this
        // configuration: the app's string resource fields, auto detection, two excluded libraries,
        // both listeners and licenses shown.
        intent = LibsBuilder()
            .withFields(R.string::class.java.fields)
            .withAutoDetect(true)
            .withExcludedLibraries("LeakCanary", "MaterialProgressBar")
            .withListener(libraryClickListener)
            .withUiListener(viewAdapter)
            .withLicenseShown(true)
            .intent(this)
        // setTheme has to come before super.onCreate so the chosen style applies when the base
        // activity builds its views.
        setTheme(aboutStyleDynamic)

        super.onCreate(savedInstanceState)

        setTaskDescription(taskdesc)
        aboutWindow.statusBarColor = Color.TRANSPARENT
        // Climbs three parents up from the library toolbar and casts the result to LinearLayout;
        // any other nesting throws ClassCastException.
        val toolbarParent: ViewParent =
            findViewById<View>(R.id.toolbar).parent.parent.parent
        val frameLayout = toolbarParent as LinearLayout
        val aboutView = LayoutInflater.from(this).inflate(R.layout.about_toolbar, frameLayout, false)
        val aboutToolbar = aboutView as Toolbar
        var statusBarHeight = 0
        // A height that is zero or negative leaves the top padding at 0, so the toolbar is not
        // offset.
        val id = StatusBarHelper.getStatusBarHeight(this)
        if (id > 0) {
            statusBarHeight = id
        }
        aboutToolbar.setPadding(0, statusBarHeight, 0, 0)
        // Wallpaper mode shows the system wallpaper behind a transparent window, draws content
        // behind the system bars and hides them; the else branch clears the flag so the wallpaper
        // stays hidden.
        if(wallpaperThemePref) {
            aboutWindow.statusBarColor = Color.TRANSPARENT
            aboutWindow.navigationBarColor = Color.TRANSPARENT
            aboutWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            aboutWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            aboutWindow.statusBarColor = Color.parseColor("#20111111") // statusBarColor
            aboutWindow.navigationBarColor = Color.parseColor("#20111111") // navigation bar color
            val relativeLayout = findViewById<RelativeLayout>(R.id.relativeLayout)
            // Lets content extend under the bars before the insets controller hides them.
            WindowCompat.setDecorFitsSystemWindows(aboutWindow, false)
            val windowInsetsController = WindowInsetsControllerCompat(aboutWindow, relativeLayout)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior = 2
            aboutWindow.statusBarColor = Color.TRANSPARENT
        } else {
            aboutWindow.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        }
        // The instance is created here only when the setting is on at start; otherwise the menu
        // handler creates it on demand.
        if(analyticsPrefs) {
            analytics = FirebaseAnalytics.getInstance(this)
        }
    }
    /**
     * MenuBuilder is AppCompat's menu class, and turning on optional icons shows item icons in the
     * overflow list. Returning true lets the menu be displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_overflow, menu)
        if (menu is MenuBuilder) {
            val m = menu
            m.setOptionalIconsVisible(true)
        }
        return true
    }

    /**
     * Re-reads the analytics setting on each selection, so turning it on after onCreate still
     * logs; the lazy creation means analytics is non-null whenever analyticsPrefs is true below.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val sharedInternalPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val analyticsPrefs = sharedInternalPrefs.getBoolean("analytics", false)
        if (analyticsPrefs && analytics == null) analytics = FirebaseAnalytics.getInstance(this)

        // Each branch logs the chosen action with the source "menu" before acting. Every path,
        // including unknown item ids, returns true and never reaches the superclass handler.
        when (item.itemId) {
            R.id.action_play_store -> {
                if(analyticsPrefs) AnalyticsLogger.logContentSelect(
                    analytics!!,
                    "Action",
                    "feedBack", "menu"
                )
                AppUtils.openPlayStore(this)
                return true
            }
            R.id.action_app_intro_wizard -> {
                if(analyticsPrefs) AnalyticsLogger.logContentSelect(
                    analytics!!,
                    "Action",
                    "app_intro_wizard", "menu"
                )
                // Opens the intro activity with every listed extra set to true.
                val introIntent = Intent(this, MainIntroActivity::class.java)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_FULLSCREEN", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_SCROLLABLE", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_PERMISSIONS", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_SKIP_ENABLED", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_SHOW_BACK", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_SHOW_NEXT", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_FINISH_ENABLED", true)
                introIntent.putExtra("net.dalsaro.intellox.EXTRA_GET_STARTED_ENABLED", true)
                startActivity(introIntent)
                return true
            }
            R.id.action_email -> {
                if(analyticsPrefs) AnalyticsLogger.logContentSelect(
                    analytics!!,
                    "Action",
                    "contactDeveloper", "menu"
                )
                AppUtils.sendFeedback(this)
                return true
            }
        }
        return true
    }


    /**
     * Runs after onCreate and the base activity's setup, so the library toolbar and its view tree
     * exist; a fresh toolbar is inflated here and placed at the top.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val sharedInternalPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val colorThemePrefs = sharedInternalPrefs.getString("ingress_faction", "1")
        val wallpaperThemePref = sharedInternalPrefs.getBoolean("wallpaper", false)
        val toolbarParent: ViewParent =
            findViewById<View>(R.id.toolbar).parent.parent.parent
        val frameLayout = toolbarParent as LinearLayout
        // Inflated against the LinearLayout to get its layout params but not attached; the addView
        // call at index 0 below puts it before the existing children.
        val aboutView = LayoutInflater.from(this).inflate(R.layout.about_toolbar, frameLayout, false)
        val aboutToolbar = aboutView as Toolbar
        val statusBarHeight = StatusBarHelper.getStatusBarHeight(this)
        aboutToolbar.setPadding(0, if (statusBarHeight > 0) statusBarHeight else 0, 0, 0)
        val animatedBackgroundPref = sharedInternalPrefs.getBoolean("animated_background", true)
        // Outside wallpaper mode the toolbar gets the theme's flowing drawable, or the dynamic
        // one. When "animated_background" is on (default true), AppUtils.animateBackground is
        // started on the LinearLayout with the matching flow drawable. In wallpaper mode the
        // toolbar is simply transparent.
        if (!wallpaperThemePref) {
            var toolbarDynamic: Int = ThemeLists().flowingDrawables!![colorThemePrefs!!.toInt()]!!
            if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                toolbarDynamic = R.drawable.flowing_dynamic
            }
            aboutToolbar.background = ContextCompat.getDrawable(applicationContext, toolbarDynamic)
            if (animatedBackgroundPref) {
                val flowingID: Int = ThemeLists().flowDrawables!![colorThemePrefs.toInt()]!!
                var flowingDynamic = flowingID
                if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flowingDynamic = R.drawable.flow_dynamic
                }
                AppUtils.animateBackground(
                    this,
                    flowingDynamic, frameLayout, null, null, 2000, "ll"
                )
            }
        } else {
            aboutToolbar.setBackgroundColor(Color.TRANSPARENT)
        }
        frameLayout.addView(aboutToolbar, 0)
        aboutToolbar.showOverflowMenu()
        // As the support action bar, this toolbar hosts the options menu handled by the callbacks
        // in this class; its navigation click finishes the activity.
        setSupportActionBar(aboutToolbar)

        aboutToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    /**
     * Runs each time the menu is about to show. The stored "colorPrimaryLight" int is used as a
     * color resource id (default R.color.white) and resolved with ContextCompat.getColor, so a
     * value that is not a resource id throws.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val sharedInternalPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val sharedThemePrefs =
            sharedInternalPrefs.getInt("colorPrimaryLight", R.color.white)
        for (i in 0 until menu.size()) {
            if (menu.getItem(i).icon != null) {
                val icon = menu.getItem(i).icon
                // mutate gives this item its own drawable state, so the color filter does not
                // change other users of the same icon resource.
                icon!!.mutate()
                icon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(
                        applicationContext,
                        sharedThemePrefs
                    ), BlendModeCompat.SRC_ATOP
                )
            }
            if (menu.getItem(i).title != null) {
                // The span runs from 0 to the title's length with no flags, so every character
                // takes the stored color.
                val SpanString = SpannableString(menu.getItem(i).title)
                SpanString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(
                        applicationContext,
                        sharedThemePrefs
                    )), 0, SpanString.length, 0
                )
                menu.getItem(i).title = SpanString
            }
        }
        return true
    }

    /**
     * Every callback returns false, and onIconClicked does nothing.
     */
    private class LibraryClickListener : LibsConfiguration.LibsListener {
        override fun onLibraryAuthorClicked(v: View, library: Library): Boolean {
            return false
        }
        override fun onLibraryAuthorLongClicked(v: View, library: Library): Boolean {
            return false
        }
        override fun onLibraryBottomClicked(v: View, library: Library): Boolean {
            return false
        }
        override fun onLibraryBottomLongClicked(v: View, library: Library): Boolean {
            return false
        }
        override fun onLibraryContentClicked(v: View, library: Library): Boolean {
            return false
        }
        override fun onLibraryContentLongClicked(v: View, library: Library): Boolean {
            return false
        }

        override fun onIconClicked(v: View) {
        }

        override fun onIconLongClicked(v: View): Boolean {
            return false
        }

        override fun onExtraClicked(
            v: View,
            specialButton: com.mikepenz.aboutlibraries.Libs.SpecialButton
        ): Boolean {
            return false
        }
    }


    /**
     * Both hooks hand back the view they receive, so the library's views are used unchanged.
     */
    private class IdentityViewAdapter : LibsConfiguration.LibsUIListener {
        override fun preOnCreateView(view: View): View {
            return view
        }

        override fun postOnCreateView(view: View): View {
            return view
        }
    }
}
