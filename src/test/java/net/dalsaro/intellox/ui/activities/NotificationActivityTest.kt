/*
 * Checks that NotificationActivity, started with an optional shortcut key, waits for a position
 * and then opens the screen that key names before finishing. Each run grants both location
 * permissions and enables GPS. It builds the activity from an intent that may carry a bundle
 * holding one boolean key, feeds one GPS reading at 59.91,10.75 and drains the main looper. The
 * test then reads the next started activity, the stored preferences and the started service.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val lm = app.getSystemService(LocationManager::class.java)

    @Before
    fun locationOn() {
        online()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Returns the activity and the intent it started next. A null key sends no bundle at all,
     * which is the case that opens the web client. Otherwise the bundle holds only the given key,
     * set to true.
     */
    private fun shortcut(extra: String?): Pair<NotificationActivity, Intent?> {
        val intent = Intent(app, NotificationActivity::class.java)
        extra?.let { intent.putExtra("bundle", Bundle().apply { putBoolean(it, true) }) }
        val a = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
        // The reading arrives only after setup has run the activity's start-up. Idling the looper
        // then delivers it, and the activity must be finishing once that is done.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.91; longitude = 10.75; accuracy = 8f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        return a to shadowOf(a).nextStartedActivity
    }

    @Test
    fun eachShortcutOpensItsScreenAtTheLocationFix() {
        val map = shortcut("map_shortcut").second!!
        assertEquals(Map::class.java.name, map.component!!.className)
        // The map intent carries the position as a LatLng under location in its bundle, with the
        // same numbers as the simulated Location.
        assertEquals(LatLng(59.91, 10.75), map.getBundleExtra("bundle")!!.getParcelable<LatLng>("location"))

        val compass = shortcut("compass_shortcut").second!!
        assertEquals(Map::class.java.name, compass.component!!.className)
        assertTrue(compass.hasExtra("compass"))

        val street = shortcut("streetview_shortcut").second!!
        assertEquals(SplitStreetViewPanoramaAndMapActivity::class.java.name, street.component!!.className)

        // the lite build's defaults, reset on every start, keep the current location out of history
        prefs.edit().putBoolean("auto_add_current_location", true).commit()
        // With no shortcut key, the position is written to coords as lat,lng text and a geocoding
        // request for it is started.
        val (a, web) = shortcut(null)
        assertEquals("none", prefs.getString("type", null))
        assertEquals(IntelWebClient::class.java.name, web!!.component!!.className)
        assertEquals("59.91,10.75", prefs.getString("coords", null))
        assertEquals(GeocodeAddressIntentService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
    }
}
