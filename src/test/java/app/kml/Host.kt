package app.kml

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import net.dalsaro.intellox.ui.activities.NotificationActivity
import net.dalsaro.intellox.ui.activities.SettingsActivity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import com.afollestad.materialdialogs.MaterialDialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import com.google.android.material.tabs.TabLayout
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.location.Address
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import net.dalsaro.intellox.ui.fragments.PrimaryFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.services.GeocoderShadow
import net.dalsaro.intellox.ui.activities.LocationDetailActivity
import net.dalsaro.intellox.ui.activities.online
import org.robolectric.shadows.ShadowDialog
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** What the tests of the database, KML, backup and upgrade jobs share: the app's start and waits on its background work. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh start of the app: the database file of this test, MainActivity on the given tab. */
    fun start(tab: Int = 0): MainActivity {
        // An install already at this version (no changelog at start), unless the test stored an older one
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putInt("app_version", prefs.getInt("app_version", AppUtils.getAppVersionCode(app))).commit()
        return show(fresh(), tab)
    }

    lateinit var controller: ActivityController<MainActivity>

    fun show(activity: MainActivity, tab: Int): MainActivity {
        activity.findViewById<TabLayout>(R.id.main_tabs).getTabAt(tab)!!.select()
        idle()
        return activity
    }

    /** The version code the start's upgrade step compares with, whatever the manifest says. */
    fun versionCode(code: Long) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = code
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's IO coroutines run, posting to the main thread, until the condition holds. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
        assertTrue("waited for $what", cond())
    }

    inline fun <reified T : Fragment> fragment(a: MainActivity): T =
        a.supportFragmentManager.fragments.first { it is T } as T

    /** The text of the snackbar on screen, if any. */
    fun snackbar(a: Activity): String? = find(a.window.decorView) { it.id == com.google.android.material.R.id.snackbar_text }
        ?.let { (it as TextView).text.toString() }

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** A document as the picker hands it back: what the app writes to it or reads from it is kept in the file. */
    fun document(file: File): Uri {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.name)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /**
     * A search for the name, which the device's geocoder (GeocoderShadow) finds at lat,lng; by default in a fresh
     * install with auto-add to history turned on in the navigation sheet. MainActivity stays on the Search tab.
     */
    fun searched(name: String, lat: Double, lng: Double, main: MainActivity = autoAdd(fresh())): MainActivity {
        GeocoderShadow.addresses = listOf(Address(Locale.FRANCE).apply {
            featureName = name; setAddressLine(0, name); latitude = lat; longitude = lng; countryCode = "FR"
        })
        main.findViewById<AutoCompleteTextView>(R.id.search_box).setText(name)
        main.findViewById<View>(R.id.main_search_fab).performClick()
        var request: Intent? = null // other services started meanwhile (analytics) are passed over
        waitUntil("the geocoding request") {
            request = request ?: generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == GeocodeAddressIntentService::class.java.name }
            request != null
        }
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, request).handleIntent()
        waitUntil("the result card") { main.findViewById<TextView>(R.id.addressText).text.toString() == name }
        return main
    }

    /** A fresh install's first start, online. */
    fun fresh(): MainActivity {
        online()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** Turns on auto-add to history in the navigation sheet, opened from the drawer. */
    fun autoAdd(main: MainActivity): MainActivity {
        drawerRow(main, 2)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).apply { findViewById<CheckBox>(R.id.NaviSettings_current)!!.performClick(); dismiss() }
        return main
    }

    /** Types [text] into the Settings entry [key], opened from the drawer, and comes back. */
    fun typedInSettings(main: MainActivity, key: String, text: String) {
        drawerRow(main, 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat)
            .findPreference<Preference>(key)!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            findViewById<EditText>(android.R.id.edit)!!.setText(text); getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        settings.finish()
    }

    /**
     * The device's location, stored by the app from a fix: the shortcut hub (by default as the launcher's compass
     * shortcut starts it) takes one, with location on. The hub, whose next screen is left unopened.
     */
    fun located(lat: Double, lng: Double, hub: Intent = Intent(app, NotificationActivity::class.java)
            .putExtra("bundle", Bundle().apply { putBoolean("compass_shortcut", true) })): NotificationActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, hub).setup().get()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
        })
        idle()
        return activity
    }

    /** The screen a fresh install's drawer row opens: the intent it started. */
    fun fromDrawer(row: Int): Intent = fresh().let { main -> drawerRow(main, row); shadowOf(main).nextStartedActivity }

    /** Taps the row of MainActivity's drawer. */
    fun drawerRow(main: MainActivity, row: Int) {
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        val drawer = main.findViewById<RecyclerView>(R.id.drawer_list)
        drawer.measure(0, 0); drawer.layout(0, 0, 600, 2000)
        drawer.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    /** The list of the Favorites (1) or History (2) tab, laid out. */
    fun list(main: MainActivity, tab: Int): RecyclerView {
        val page = show(main, tab).supportFragmentManager.fragments.first { it.isResumed && it !is PrimaryFragment }
        val list = page.requireView().findViewById<RecyclerView>(R.id.location_list_recyclerview)
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        idle() // the cards' listeners are set from the main thread's queue
        return list
    }

    /** Opens the only row of the Favorites (1) or History (2) tab: its detail screen. */
    fun open(main: MainActivity, tab: Int): LocationDetailActivity {
        val list = list(main, tab)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.card_relativeLayout).performClick()
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == LocationDetailActivity::class.java.name }
        val detail = Robolectric.buildActivity(LocationDetailActivity::class.java, intent).setup().get()
        repeat(10) { Thread.sleep(100); idle() }
        return detail
    }

    fun openFromHistory(main: MainActivity) = open(main, 2)

    /**
     * A picture taken with the camera from the detail screen's menu, as the camera app hands it back; the
     * intent the screen started for it.
     */
    fun takePicture(detail: LocationDetailActivity): Intent {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        shadowOf(detail).clickMenuItem(R.id.menu_image)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        idle()
        val shot = shadowOf(detail).nextStartedActivityForResult.intent
        shadowOf(detail).receiveResult(shot, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        return shot
    }

    /** A fresh instance per test, since the test's database file is new. */
    fun db(): LocationDatabase { return LocationDatabase.getInstance(app) }
}
