/*
 * Shows a list of selectable app themes, styled with the saved theme's colours, and saves the
 * user's choice to default shared preferences before restarting the app. onCreate reads the
 * preferences to choose the style, backdrop tint, gradient drawables and an optional looping
 * background animation, then fills a RecyclerView from buildTheme. A tap on one of the first four
 * rows writes the theme keys and relaunches MainActivity in a fresh task, and any other row opens
 * the support dialog. The lifecycle methods pause and resume the background animation and switch
 * the backdrop's hardware layer on and off.
 */
package net.dalsaro.intellox.ui.activities

import android.app.ActivityManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics

import scrolling.RecyclerViewUtils

import app.kml.MessageText

import app.adapter.ThemeAdapter

import app.theme.AnalyticsLogger
import app.theme.ThemeLists

import app.backup.AppUtils

import net.dalsaro.intellox.R

class ThemeActivity : AppCompatActivity() {

    /**
     * Set in onCreate and cleared in onDestroy, which dereferences it with !!, so onDestroy
     * expects onCreate to have finished.
     */
    private var themeAdapter: ThemeAdapter? = null

    /**
     * Only counts when the device runs Android 12 (S) or later, which every check of it also
     * tests.
     */
    private var dynamicPalette = false
    /**
     * Stays null unless the "analytics" preference was true when onCreate ran.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Only non-null when the animated background is enabled; onPause stops it and onResume starts
     * it again.
     */
    private var backgroundAnimation: AnimationDrawable? = null


    /**
     * The range is inclusive, so with a maximum theme index of 5 the list holds 6 entries on S and
     * later and 5 below, dropping the last entry. themes_array must have at least that many items,
     * or theme[i] throws.
     */
    private fun buildTheme(): ArrayList<MessageText> {
        val theme = resources.getStringArray(R.array.themes_array)
        val myList = ArrayList<MessageText>()
        // The last entry (dynamic colours) is only offered on Android 12 and above
        val last = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ThemeLists().getMaxThemeIndex() else
            ThemeLists().getMaxThemeIndex() - 1
        for (i in 0..last) {
            myList.add(i, MessageText(theme[i]))
        }
        return myList
    }

    /**
     * Drops the top padding and pads the bottom by the system bar inset so the last rows can
     * scroll clear of the navigation bar.
     */
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val niceMan = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val navBarHeight = niceMan.bottom
        view.setPadding(
            view.paddingLeft,
            0,
            view.paddingRight,
            navBarHeight
        )
        // Returning CONSUMED stops the insets from reaching this view's children.
        return WindowInsetsCompat.CONSUMED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val isPrivacyMode = prefs.getBoolean("analytics", false)
        dynamicPalette = prefs.getBoolean("dynamic_color_palette", false)
        // Used as an index into every ThemeLists table below, so a stored value that is not a
        // number, or is outside those tables, throws.
        val factionNumber = prefs.getString("ingress_faction", "1")

        val appTheme =
            if (dynamicPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.style.AppTheme_DYNAMIC
            } else {
                ThemeLists().getAppStyles()[factionNumber!!.toInt()]
            }
        // setTheme runs before setContentView so the layout inflates with the chosen style.
        setTheme(appTheme)
        setContentView(R.layout.activity_themes)
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        val currentNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The result is only passed on to the support dialog.
        val themeDayNight = currentNightMode.toString()
        val isNotNight = themeDayNight != "16"

        if (isPrivacyMode) {
            analytics = FirebaseAnalytics.getInstance(this)
        }

        val toolbar = findViewById<Toolbar>(R.id.theme_toolbar)
        setSupportActionBar(toolbar)
        val bar = supportActionBar!!
        bar.setDisplayHomeAsUpEnabled(true)
        val collapsingToolbarLayout =
            findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        val backdrop = findViewById<ImageView>(R.id.backdrop)
        backdrop.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val toolbarTitle = getString(R.string.themes)
        collapsingToolbarLayout.title = toolbarTitle
        val context = applicationContext
        val llBg = findViewById<LinearLayout>(R.id.ll_bg)

        val appIcon = BitmapFactory.decodeResource(resources, R.mipmap.intellox)

        // Holds a colour resource id, not a colour value; it is resolved at 131 and again at 133.
        var color: Int = ThemeLists().getPrimaryColorIds()[factionNumber!!.toInt()]
        if (dynamicPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            color = R.color.colorPrimary_DYNAMIC
        }

        backdrop.setColorFilter(ContextCompat.getColor(context, color))

        val primary = ContextCompat.getColor(applicationContext, color)
        // Gives the recent-apps entry the app icon and the theme's primary colour.
        val overviews =
            ActivityManager.TaskDescription(null, appIcon, primary)

        val flowing: Int
        flowing = if (dynamicPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.drawable.flowing_dynamic
        } else {
            ThemeLists().getFlowingDrawables()[factionNumber.toInt()]
        }

        collapsingToolbarLayout.background = ContextCompat.getDrawable(applicationContext, flowing)
        collapsingToolbarLayout.contentScrim = ContextCompat.getDrawable(applicationContext, flowing)

        val isAnimatedBackground = prefs.getBoolean("animated_background", true)
        if (isAnimatedBackground) {
            val flow: Int
            flow = if (dynamicPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.drawable.flow_dynamic
            } else {
                ThemeLists().getFlowDrawables()[factionNumber.toInt()]
            }
            // The cast at 157 needs this call to leave llBg's background as an AnimationDrawable,
            // or it throws ClassCastException.
            AppUtils.animateBackground(this, flow, llBg, null, null, 2000, "ll")
            val background = llBg.background
            backgroundAnimation = background as AnimationDrawable
        }

        setTaskDescription(overviews)
        // The system bars are hidden only below Android 11 (R); from R on the decor just stops
        // fitting the system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val windowInsetsController =
                WindowInsetsControllerCompat(window, llBg)
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Set transparent because the decor no longer fits the system windows, so the content
        // draws behind the status bar.
        window.statusBarColor = Color.TRANSPARENT

        // Recycler View
        val mRecyclerView = findViewById<RecyclerView>(R.id.theme_recycler_view)
        // The insets arrive here because setDecorFitsSystemWindows(false) passes them to the
        // content.
        ViewCompat.setOnApplyWindowInsetsListener(mRecyclerView) { view: View, insets: WindowInsetsCompat ->
            applyWindowInsets(view, insets)
        }
        mRecyclerView.isNestedScrollingEnabled = false
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.setItemViewCacheSize(20)
        val mLayoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        RecyclerViewUtils.setOverScrollMode(mRecyclerView, 0)

        val appContext = applicationContext
        val theme = buildTheme()
        themeAdapter = ThemeAdapter(this, appContext, theme)
        mRecyclerView.adapter = themeAdapter

        // Rows 0 to 3 change the theme, and any later row opens the support dialog. The
        // "analytics" preference is read again at click time, while the analytics field was only
        // set if it was true in onCreate.
        themeAdapter!!.setItemClickListener { p, _ -> val position = p as Int
            if (position == 0 || position == 1 || position == 2 || position == 3) {
                if (position == 0 || position == 1 || position == 2 || position == 3) {
                    if (prefs.getBoolean("analytics", false)) {
                        // Logs the row as a 1-based number, so row 2 is sent as "3".
                        AnalyticsLogger.logContentSelect(analytics!!, "Action", "ChangeTheme", (position + 1).toString())
                    }
                    val edit = prefs.edit()
                    val theme = ThemeLists().getNumberStrings()
                    val intent: Intent =
                        if (position == 0) {
                            edit.putBoolean("random_theme", true)
                            edit.putBoolean("dynamic_color_palette", false)
                            // apply() writes to disk in the background but updates the in-memory
                            // preferences at once, so MainActivity reads the new values when it
                            // starts.
                            edit.apply()
                            Intent(applicationContext, MainActivity::class.java)
                        } else if (position == ThemeLists().getMaxThemeIndex()) {
                            edit.putString("ingress_faction", theme[position])
                            edit.putBoolean("random_theme", false)
                            edit.putBoolean("dynamic_color_palette", true)
                            edit.apply()
                            Intent(applicationContext, MainActivity::class.java)
                        } else {
                            edit.putString("ingress_faction", theme[position])
                            edit.putBoolean("random_theme", false)
                            edit.putBoolean("dynamic_color_palette", false)
                            edit.apply()
                            Intent(applicationContext, MainActivity::class.java)
                        }
                    // Clearing the task makes every screen start again with the new theme instead
                    // of keeping the old style.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    finish()
                    startActivity(intent)
                }
            } else {
                AppUtils.showSupportDialog(this, isNotNight, analytics, false)
            }
        }
        AppUtils.setRecyclerPadding(this, mRecyclerView)
    }

    override fun onDestroy() {
        analytics = null
        // Removes the listener so the adapter no longer holds the lambda that captures this
        // activity.
        themeAdapter!!.clearItemClickListener()
        themeAdapter = null
        val themeImage = findViewById<ImageView>(R.id.backdrop)
        themeImage.setLayerType(View.LAYER_TYPE_NONE, null)
        if (backgroundAnimation != null) {
            // Stopped and released so the animation's frame callbacks no longer point at a
            // destroyed activity.
            backgroundAnimation!!.stop()
            backgroundAnimation = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        val testing = findViewById<ImageView>(R.id.backdrop)
        // The backdrop's hardware layer is only kept while the activity is in the foreground;
        // onResume turns it back on.
        testing.setLayerType(View.LAYER_TYPE_NONE, null)
        if (backgroundAnimation != null) {
            if (backgroundAnimation!!.isRunning) backgroundAnimation!!.stop()
        }
        super.onPause()
    }

    // Dynamic themes
    override fun onResume() {
        super.onResume()
        if (backgroundAnimation != null) {
            // Restarts the animation that onPause stopped; it stays null when animated backgrounds
            // are off.
            if (!backgroundAnimation!!.isRunning) backgroundAnimation!!.start()
        }
        val testing = findViewById<ImageView>(R.id.backdrop)
        testing.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The dynamic_theme flag is cleared before recreate so that onResume of the new instance
        // reads false and does not recreate again.
        val dynamicTheme = prefs.getBoolean("dynamic_theme", false)
        if (dynamicTheme) {
            val edit = prefs.edit()
            edit.putBoolean("dynamic_theme", false)
            edit.apply()
            recreate()
        }
    }

    override fun onStop() {
        val testing = findViewById<ImageView>(R.id.backdrop)
        // Turns the layer off again in case onPause did not run first.
        testing.setLayerType(View.LAYER_TYPE_NONE, null)
        super.onStop()
    }
}
