/*
 * Checks two services. LocationService gets simulated GPS fixes through Robolectric's
 * LocationManager shadow, and the test reads the outcome from default preferences, a sticky
 * EventBus event and a count of local broadcasts. GeocodeAddressIntentService gets its answers
 * from GeocoderShadow; the geocode helper sends it an intent carrying a ResultReceiver and returns
 * the code and Bundle it receives, code 0 for an address and code 1 for an error message.
 * GeocoderShadow keeps its answers in its companion, shared by all instances, so they are reset
 * after each test.
 */
package net.dalsaro.intellox.services

import org.junit.Before
import app.kml.LocationDatabase
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import net.dalsaro.intellox.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class LocationServicesTest {
    /**
     * Runs before each test so no database object from an earlier test is reused.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    private val app = RuntimeEnvironment.getApplication()

    @After fun resetGeocoder() = GeocoderShadow.reset()

    /**
     * A GPS fix timestamped now; accuracy is a radius in metres, so the smaller value is the
     * better fix.
     */
    private fun fix(lat: Double, lng: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis()
    }

    @Test
    fun locationServiceStoresTheMostAccurateFixAndPostsIt() {
        // Granted before the service starts, so it can ask for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var broadcasts = 0
        // Counts every local broadcast of the favourites dataset action sent while the test runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts++ }
        }, IntentFilter("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"))
        // create then startCommand with flags 0 and start id 1, as a started service would be
        // driven.
        val service = Robolectric.buildService(LocationService::class.java, Intent(app, LocationService::class.java)).create().startCommand(0, 1)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix(52.37, 4.89, 20f))
        locations.simulateLocation(fix(52.38, 4.90, 50f))   // less accurate: the first one stays
        // Runs the work the two fixes posted to the main looper before the checks read the
        // results.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("52.37,4.89", PreferenceManager.getDefaultSharedPreferences(app).getString("current_location", null))
        // The sticky event holds the first fix's latitude exactly, hence the zero tolerance.
        assertEquals(52.37, EventBus.getDefault().getStickyEvent(LocationService.LocationEvent::class.java).location.latitude, 0.0)
        assertEquals(1, broadcasts)   // only the first fix tells the lists
        // started again, it takes the newest cached fix at once
        service.destroy()
        // Only created this time, not started.
        Robolectric.buildService(LocationService::class.java, Intent(app, LocationService::class.java)).create()
        shadowOf(Looper.getMainLooper()).idle()
        // The newer fix 52.38,4.90 is stored, and 4.90 as a Double prints as "4.9".
        assertEquals("52.38,4.9", PreferenceManager.getDefaultSharedPreferences(app).getString("current_location", null))
    }

    private fun geocode(extras: Bundle): Pair<Int, Bundle> {
        var result: Pair<Int, Bundle>? = null
        // With a null Handler, send calls onReceiveResult directly on the sending thread, so
        // result is set before handleIntent returns.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) { result = resultCode to resultData }
        }
        val intent = Intent(app, GeocodeAddressIntentService::class.java).putExtras(extras)
            .putExtra("net.dalsaro.intellox.RECEIVER", receiver)
        // handleIntent runs the service's work synchronously on this thread.
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, intent).handleIntent()
        // The !! fails the test if the service sent no result.
        return result!!
    }

    private fun byCoordinates(lat: Double, lng: Double) = Bundle().apply {
        putInt("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
        putDouble("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", lat)
        putDouble("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", lng)
    }

    @Test
    fun geocodingServiceAnswersNamesAndCoordinatesWithTheAddress() {
        // The shadow's name lookup matches on featureName, so the name "Dam" finds this one
        // address.
        GeocoderShadow.addresses = listOf(Address(Locale.UK).apply {
            featureName = "Dam"; latitude = 52.373; longitude = 4.893; setAddressLine(0, "Dam 1"); setAddressLine(1, "Amsterdam")
        })
        val (code, data) = geocode(Bundle().apply {
            putInt("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 1); putString("net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA", "Dam")
        })
        assertEquals(0, code)
        // The two address lines are joined with the platform line separator.
        assertEquals("Dam 1${System.lineSeparator()}Amsterdam", data.getString("net.dalsaro.intellox.RESULT_DATA_KEY"))
        assertEquals(52.373, data.getParcelable<Address>("net.dalsaro.intellox.RESULT_ADDRESS")!!.latitude, 0.0)
        // In range, the shadow's coordinate lookup returns the set addresses whatever the
        // coordinates, so this finds the same one.
        assertEquals(0, geocode(byCoordinates(52.373, 4.893)).first)
    }

    @Test
    fun geocodingErrorsComeBackAsCodeOneWithTheirMessage() {
        fun message(extras: Bundle) = geocode(extras).let { assertEquals(1, it.first); it.second.getString("net.dalsaro.intellox.RESULT_DATA_KEY") }
        // No addresses are set, so the lookup returns an empty list and the service answers
        // not_found.
        assertEquals(app.getString(R.string.not_found), message(byCoordinates(10.0, 10.0)))
        // Latitude 91 fails the shadow's range check before any lookup; the expected text is the
        // service's own message, not the shadow's.
        assertEquals("Invalid Latitude or Longitude Used", message(byCoordinates(91.0, 10.0)))
        // An empty Bundle has no fetch type, which the service answers with unknown_type.
        assertEquals(app.getString(R.string.unknown_type), message(Bundle()))
        GeocoderShadow.failure = "offline"
        // From here every shadow call throws IOException("offline").
        assertEquals(app.getString(R.string.service_not_available), message(byCoordinates(10.0, 10.0)))
    }
}
