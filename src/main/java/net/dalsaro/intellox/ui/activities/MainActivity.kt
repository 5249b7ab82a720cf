/*
 * Builds the app's main screen. It first picks the theme from stored settings, before the layout
 * is inflated. It then wires the navigation drawer, a three-page pager with its tabs, and the
 * backup and restore document pickers. Last it runs the start-up migration and, when allowed, the
 * settings analytics. The tab listener keeps currentTab, which onPrepareOptionsMenu reads to show
 * only the menu groups of the page on screen; re-selecting a tab posts a sticky TabSelectedEvent.
 * Drawer rows map by list position to screens or to the navigation settings sheet, whose view
 * comes back through getView, where each choice is bound to a preference key.
 */
package net.dalsaro.intellox.ui.activities

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.DrawerAdapter
import app.backup.AppUpgrader
import app.backup.AppUtils
import app.favorites.FavoritesFragment
import app.favorites.HistoryFragment
import app.favorites.NaviSettingsSheet
import app.kml.BackupHelper
import app.kml.LocationDatabase
import app.kml.SensorState
import app.peek.ItemViewBinder
import app.peek.ListItem
import app.peek.SpacerItem
import app.theme.ThemeLists
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.fragments.PrimaryFragment
import org.greenrobot.eventbus.EventBus

/**
 * The launcher: a drawer, the toolbar and the tabs Search, Favorites and History. The drawer opens
 * the screens no other screen starts, and the navigation settings sheet.
 */
class MainActivity : LeakPreventingActivity(), NaviSettingsSheet.DismissListener,
    NaviSettingsSheet.SheetViewListener {

    /**
     * Also stored on the shared SensorState instance in onCreate, and shown only while the Search
     * tab (position 0) is selected.
     */
    lateinit var extendedFab: ExtendedFloatingActionButton
    var analytics: FirebaseAnalytics? = null
    /**
     * Read once in onCreate from "flag_image", and "random" when the key is absent.
     */
    var flagImage: String? = null
    /**
     * The navigation settings sheet's view as last passed to getView; clearSettingsView drops it
     * again.
     */
    private var settingsView: View? = null
    /**
     * Position of the selected tab. It starts at 0 to match the pager's first page, and
     * onPrepareOptionsMenu reads it.
     */
    private var currentTab = 0
    /**
     * Both launchers are assigned in onCreate, before the activity starts, as the Activity Result
     * API requires; touching them before onCreate would throw because they are lateinit.
     */
    private lateinit var backupLauncher: ActivityResultLauncher<Intent>
    private lateinit var restoreLauncher: ActivityResultLauncher<Intent>

    /**
     * Posted (sticky) when a tab is selected again; FavoritesFragment opens its labels dialog for
     * tab 1.
     */
    class TabSelectedEvent(private val tab: Int) {
        // Tab position as TabLayout reports it: 0 Search, 1 Favorites, 2 History.
        fun getTab(): Int = tab
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A first start stores the settings' defaults and the faction that the screens read without one.
        PreferenceManager.setDefaultValues(this, R.xml.pref_categories, false)
        if (!preferences.contains("ingress_faction")) preferences.edit().putString("ingress_faction", "1").apply()
        // A random theme draws a new faction at each start, as IntentReceived does.
        if (preferences.getBoolean("random_theme", false)) {
            // Written before the theme is read below, so this very start already uses the newly
            // drawn faction.
            preferences.edit().putString("ingress_faction", AppUtils.randomOneToThree().toString()).apply()
        }
        val dynamicPalette = preferences.getBoolean("dynamic_color_palette", false)
        // The faction is stored as a string and used as an index into the ThemeLists arrays, so a
        // non-numeric value throws NumberFormatException here. For example "2" selects
        // getAppStyles()[2], and the same index picks both colours stored below.
        val faction = preferences.getString("ingress_faction", "1")!!.toInt()
        // setTheme must run before the layout is inflated, as in ThemeActivity.
        setTheme(
            if (dynamicPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.style.AppTheme_DYNAMIC
            else ThemeLists().getAppStyles()[faction]
        )
        // super.onCreate runs after setTheme, so restored fragments and the layout inflated next
        // both get the chosen theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The colour resource other screens tint their menus and lists with, and the accent colour
        // the navigation settings sheet uses for its zoom title.
        preferences.edit()
            .putInt("colorPrimaryLight", ThemeLists().getPrimaryLightColorIds()[faction])
            .putInt("colorAccent", ContextCompat.getColor(this, ThemeLists().getAccentColorIds()[faction]))
            .apply()
        flagImage = preferences.getString("flag_image", "random")

        extendedFab = findViewById(R.id.main_search_fab)
        // Replaced on every onCreate, so after a recreation the shared instance points at this
        // activity's button.
        SensorState.companion.getInstance().fab = extendedFab

        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Both description strings are app_name; the toggle puts the drawer icon on the toolbar
        // and opens or closes the drawer when it is tapped.
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(toggle)
        // syncState matches the icon to whether the drawer is open, which after a restore may not
        // be the default.
        toggle.syncState()
        setupDrawer(drawer)
        // Label 1 shows the label_all string; any other id is narrowed to Int and its name is
        // looked up in the database.
        val label = preferences.getLong("label", 1)
        setupF(
            drawer,
            if (label == 1L) getString(R.string.label_all)
            else LocationDatabase.getInstance(this).getLabelName(label.toInt())
        )

        // The three tabs. A tab two steps away from the one on screen loses its view, so the History
        // list is built anew, with the rows a search added, when its view is made again.
        val pager = findViewById<ViewPager>(R.id.main_viewpager)
        val titles = arrayOf(getString(R.string.search), getString(R.string.layout_tab_favorites),
            getString(R.string.layout_tab_history))
        // With this behaviour only the fragment on screen reaches RESUMED; the others stop at
        // STARTED.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Must agree with the length of titles and with the cases of getItem.
            override fun getCount(): Int = 3
            // Called only when the fragment manager holds no fragment for the position yet; any
            // position above 1 gives HistoryFragment.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> PrimaryFragment()
                1 -> FavoritesFragment()
                else -> HistoryFragment()
            }
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        val tabs = findViewById<TabLayout>(R.id.main_tabs)
        tabs.setupWithViewPager(pager)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // currentTab is set before invalidateOptionsMenu, because the menu rebuild reads
                // it to choose the visible groups.
                currentTab = tab.position
                if (currentTab == 0) extendedFab.show() else extendedFab.hide()
                invalidateOptionsMenu()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Sticky, so a subscriber that registers later still gets the last event until it
                // is removed; re-tapping Favorites, for example, posts TabSelectedEvent(1).
                EventBus.getDefault().postSticky(TabSelectedEvent(tab.position))
            }
        })

        // Backup and restore: the document picker's answer goes to BackupHelper with the progress views.
        val progressBar = findViewById<MaterialProgressBar>(R.id.main_progress_bar)
        val progressText = findViewById<TextView>(R.id.main_progress_text)
        // Acts only when the picker returns RESULT_OK with a document URI; a cancelled picker does
        // nothing.
        backupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK && it.data?.data != null) BackupHelper.backup(this, this, it.data, progressBar, progressText)
        }
        restoreLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK && it.data?.data != null) BackupHelper.restore(this, this, it.data, progressBar, progressText)
        }

        // Start duties: settings and rows fixed by version, then the changelog; settings analytics.
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Runs on every start, after setContentView; night is true only when the configuration's
        // night bits equal UI_MODE_NIGHT_YES.
        AppUpgrader.migrate(this, this, night, dynamicPalette, true)
        // Runs only when "analytics" was turned on, which is off by default. The faction is read
        // again here, so with a random theme the value drawn above is the one logged.
        if (preferences.getBoolean("analytics", false)) {
            MainActivityPrefsLogger(
                preferences, this, preferences.getString("base_theme", "system")!!,
                preferences.getBoolean("random_theme", false), preferences.getString("ingress_faction", "1")!!
            ).run()
        }
    }

    private fun setupDrawer(drawer: DrawerLayout) {
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // White text at night and black by day, matching the white or black icon that row picks
        // below.
        val textColor = ContextCompat.getColor(this, if (night) R.color.white else R.color.black)
        // The same colour for selected and unselected rows, so selecting a row never changes its
        // text colour.
        fun row(white: Int, black: Int, title: Int): ItemViewBinder<*> =
            ListItem(this, ContextCompat.getDrawable(this, if (night) white else black), getString(title))
                .setSelectedColor(textColor).setUnselectedColor(textColor)
        // onItemSelected switches on these list positions. The two SpacerItems sit at 3 and 7, so
        // adding or moving a row shifts every later case.
        val items: List<ItemViewBinder<*>> = listOf(
            row(R.drawable.ic_settings_white_48dp, R.drawable.ic_settings_black_48dp, R.string.action_settings),
            row(R.drawable.ic_style_white_48dp, R.drawable.ic_style_black_48dp, R.string.themes),
            row(R.drawable.ic_navigation_white_48dp, R.drawable.ic_navigation_black_48dp, R.string.layout_drawer_navigation),
            SpacerItem(16),
            row(R.drawable.ic_update_white_48dp, R.drawable.ic_update_black_48dp, R.string.layout_drawer_news),
            row(R.drawable.ic_share_white_48dp, R.drawable.ic_share_black_48dp, R.string.layout_drawer_community),
            row(R.drawable.ic_location_on_white_48dp, R.drawable.ic_location_on_black_48dp, R.string.layout_drawer_wayfarer),
            SpacerItem(16),
            row(R.drawable.ic_speaker_notes_white_48dp, R.drawable.ic_speaker_notes_black_48dp, R.string.layout_drawer_about)
        )
        val adapter = DrawerAdapter(items)
        adapter.setSelectionListener(object : DrawerAdapter.SelectionListener {
            override fun onItemSelected(position: Int) {
                // The drawer closes for any position, including the spacers at 3 and 7, which have
                // no case and do nothing else.
                drawer.closeDrawers()
                when (position) {
                    0 -> startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                    1 -> startActivity(Intent(this@MainActivity, ThemeActivity::class.java))
                    // The sheet is built with the shared SensorState instance and stored back on
                    // it as repository before show; this needs getInstance to be non-null, or the
                    // !! throws.
                    2 -> NaviSettingsSheet.create(this@MainActivity, getThemeHelper()!!)
                        .also { getThemeHelper()!!.repository = it }
                        .show(supportFragmentManager, "navi_settings")
                    4 -> startActivity(Intent(this@MainActivity, NewsWebClient::class.java))
                    5 -> startActivity(Intent(this@MainActivity, CommunityWebClient::class.java))
                    6 -> startActivity(Intent(this@MainActivity, WayfarerWebClient::class.java))
                    8 -> startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                }
            }
        })
        val list = findViewById<RecyclerView>(R.id.drawer_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // CREATE_DOCUMENT asks where to write a new zip and suggests IntelloX.zip; the chosen
            // URI reaches backupLauncher's callback.
            R.id.action_backup -> backupLauncher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip").putExtra(Intent.EXTRA_TITLE, "IntelloX.zip"))
            // OPEN_DOCUMENT lets the user pick an existing zip to restore from.
            R.id.action_restore -> restoreLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"))
            else -> return super.onOptionsItemSelected(item)
        }
        // Returns true only for the two handled items; every other item falls through to super.
        return true
    }

    /**
     * Shows only the group of the tab on screen; both sort groups stay in the menu, as
     * FavoritesFragment looks up the history items.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // On tab 0 none of the four groups is shown.
        menu.setGroupVisible(R.id.group_favorites, currentTab == 1)
        menu.setGroupVisible(R.id.group_favorites_actions, currentTab == 1)
        menu.setGroupVisible(R.id.group_history, currentTab == 2)
        menu.setGroupVisible(R.id.group_history_actions, currentTab == 2)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The same process-wide SensorState instance that onCreate stored the FAB on.
     */
    fun getThemeHelper(): SensorState? = SensorState.companion.getInstance()

    fun clearSettingsView() {
        settingsView = null
    }

    override fun onSheetDismissed() {
        // Nothing to restore: the sheet's choices are saved as they are made.
    }

    /**
     * The sheet shows its options but attaches no listeners; they are wired here and save each
     * choice under the keys the sheet reads.
     */
    override fun getView(view: View) {
        // Kept past this call until clearSettingsView.
        settingsView = view
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The navigation app is stored as "0", "1" or "2"; tapping Waze, for example, writes "1"
        // under "navigation".
        bindChoice(view, preferences, "navigation", listOf(
            R.id.NaviSettings_google_maps to "0", R.id.NaviSettings_waze to "1", R.id.NaviSettings_uber to "2"))
        // The transport mode is stored as the paired code string under "transport".
        bindChoice(view, preferences, "transport", listOf(
            R.id.NaviSettings_driving to "d", R.id.NaviSettings_bicycling to "b",
            R.id.NaviSettings_public_transport to "transit", R.id.NaviSettings_walking to "w"))
        for ((id, key) in listOf(R.id.NaviSettings_screenshot to "auto_add_screenshot",
            R.id.NaviSettings_zoom to "override_ingress_url_zoom_level",
            R.id.NaviSettings_current to "auto_add_current_location")) {
            // Each box writes its own boolean key on every change, whether it was checked or
            // unchecked.
            view.findViewById<CheckBox>(id).setOnCheckedChangeListener { _, checked ->
                preferences.edit().putBoolean(key, checked).apply()
            }
        }
    }

    private fun bindChoice(view: View, preferences: SharedPreferences, key: String, choices: List<Pair<Int, String>>) {
        for ((id, value) in choices) {
            // CheckBoxes act as a single choice here: a click stores the value and then checks
            // only the clicked box.
            view.findViewById<CheckBox>(id).setOnClickListener {
                preferences.edit().putString(key, value).apply()
                // other == id re-checks the clicked box even if the click itself unchecked it, so
                // tapping the current choice keeps it selected and writes the same value again.
                for ((other, _) in choices) view.findViewById<CheckBox>(other).isChecked = other == id
            }
        }
    }

    companion object {
        /**
         * Shows the name of the favourites label on screen in the drawer.
         */
        fun setupF(drawer: DrawerLayout?, label: String) {
            // Does nothing when the drawer is null or holds no drawer_label view, because of the
            // safe calls.
            drawer?.findViewById<TextView>(R.id.drawer_label)?.text = label
        }
    }
}
