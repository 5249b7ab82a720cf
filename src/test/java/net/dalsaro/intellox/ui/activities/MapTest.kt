/*
 * Exercises the Map activity from a fresh install. startMap sets a Mapbox key, searches a place
 * and opens the map from the result card's menu. It then starts LocationService and feeds it a GPS
 * fix so the map has a device position. Tests tap or long-press the map, and geocode answers the
 * address lookup by running GeocodeAddressIntentService against a canned GeocoderShadow result.
 * await then waits for the bottom-sheet text, which also depends on background route work. State
 * is shared through the default SharedPreferences, the LocationDatabase singleton and the
 * MapScreenState singleton, each cleared before a test.
 */
package net.dalsaro.intellox.ui.activities

import org.junit.Before
import android.Manifest
import android.location.Address
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.kml.Host
import app.kml.MapScreenState
import net.dalsaro.intellox.services.LocationService
import org.robolectric.shadows.ShadowPopupMenu
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.kml.LocationDatabase
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import net.dalsaro.intellox.services.GeocoderShadow
import stubs.server.ReplacementServerRule
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderShadow::class])
class MapTest {
    @Before fun fresh() {
        // Clears the database singleton and GeocoderShadow so no rows or canned addresses carry
        // over.
        LocationDatabase.setInstance(null); GeocoderShadow.reset()
        // a new process: no map screen state (tracking mode) left from another test
        MapScreenState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        @get:ClassRule @JvmStatic val server = ReplacementServerRule()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by 300 ms, which runs delayed posts as well as ready ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Waits for background work (Directions call, coroutines) while running the main looper. */
    private fun await(what: () -> Boolean) {
        // Checks up to 100 times, each round sleeping 50 ms and advancing the looper 300 ms, then
        // fails with "timed out".
        repeat(100) { if (what()) return; Thread.sleep(50); idle() }
        throw AssertionError("timed out")
    }

    /**
     * From a fresh install: the Mapbox key typed in Settings, a search, the result card's map item; then the
     * location feed the map starts takes a fix at 51.5,-0.12.
     */
    private fun startMap(): Map {
        // Both location permissions are granted up front so the map and the service can read
        // location without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = Host.fresh()
        Host.typedInSettings(main, "mapbox_api_key", "pk.test-key")
        Host.searched("Somewhere", 51.51, -0.1, main)
        main.findViewById<View>(R.id.menu_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.card_action_compass))
        // Drains started activities until it reaches the Map one, skipping any started earlier;
        // first throws NoSuchElementException if no Map intent was started.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == Map::class.java.name }
        val map = Robolectric.buildActivity(Map::class.java, intent).setup().get()
        repeat(3) { idle() }
        val feed = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == LocationService::class.java.name }
        // The service is created and started by hand with the intent the map sent, because started
        // services are not run automatically here.
        Robolectric.buildService(LocationService::class.java, feed).create().startCommand(0, 1)
        // The fix reaches the service's listener through the shadow LocationManager, placing the
        // device at 51.5,-0.12.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 20f; time = System.currentTimeMillis()
        })
        idle()
        return map
    }

    private fun mapboxMap(map: Map): MapboxMap {
        var m: MapboxMap? = null
        // Relies on getMapAsync delivering the map before it returns, which holds once the map is
        // ready; otherwise m stays null and !! fails.
        map.findViewById<MapView>(R.id.map)!!.getMapAsync { m = it }
        return m!!
    }

    /**
     * Sends a down and an up at the view's centre. For a long press the looper runs a full second
     * between them, so the long-press timeout passes.
     */
    private fun press(view: View, longPress: Boolean) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f; val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun geocode(lat: Double, lng: Double) {
        // Gives GeocoderShadow one address for the point, so the sheet's first line becomes this
        // address line.
        val address = Address(Locale.UK).apply { latitude = lat; longitude = lng; countryCode = "GB"; setAddressLine(0, "1 Test Street, London") }
        GeocoderShadow.addresses = listOf(address)
        // Runs the GeocodeAddressIntentService intent the map started, handling it synchronously
        // on the test thread.
        val service = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == GeocodeAddressIntentService::class.java.name }
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, service).handleIntent()
    }

    @Test
    fun tapShowsDistanceRouteAndAddressThenNavigatesAndBackClosesTheSheet() {
        val map = startMap()
        val mapboxMap = mapboxMap(map)
        // The camera starts on the searched place rather than the device fix.
        assertEquals(51.51, mapboxMap.cameraPosition.target.latitude, 1e-9)
        assertEquals(17.0, mapboxMap.cameraPosition.zoom, 1e-9) // the settings' zoom

        // A short tap at the centre picks the point under the camera, the searched place that
        // geocode then answers for.
        press(map.findViewById(R.id.map)!!, false)
        geocode(51.51, -0.1)
        val title = map.findViewById<TextView>(R.id.navigate_location_text)!!
        // The walking line arrives only after the background route call, hence the wait.
        await { title.text.contains("Walking") }
        // 51.5,-0.12 to 51.51,-0.1 is about 1.76 km of great circle: whole km; walking at 5 km/h: 21 min
        assertEquals("1 Test Street, London\nDistance in the air: 1 km\nWalking: 21 minutes  (1 km)", title.text.toString())
        // Switching to driving fetches the route again and stores d as the transport preference.
        map.findViewById<View>(R.id.navigateSettings_driving)!!.performClick()
        await { title.text.contains("Driving") }
        assertEquals("d", PreferenceManager.getDefaultSharedPreferences(app).getString("transport", null))

        map.findViewById<View>(R.id.navigate_bottomsheet_icon)!!.performClick()
        // The navigate icon hands off to another app with the destination in the data URI.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("51.51,-0.1"))

        val sheet = BottomSheetBehavior.from(map.findViewById<View>(R.id.navigate_bottom_sheet)!!)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        // The first back only hides the open sheet and keeps the map; the second back finishes it.
        map.onBackPressed(); idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        assertFalse(map.isFinishing)
        map.onBackPressed(); idle()
        assertTrue(map.isFinishing)
    }

    @Test
    fun longPressInImperialUnitsSavesThePointWithItsAddress() {
        // Imperial is set before the map starts, so distances come out in miles or feet.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("imperial", true).apply()
        val map = startMap()
        press(map.findViewById(R.id.map)!!, true)
        geocode(51.51, -0.1)
        val title = map.findViewById<TextView>(R.id.navigate_location_text)!!
        await { title.text.isNotEmpty() }
        // 1.76 km = 5780 ft, over a mile: whole miles; no route on a long press
        assertEquals("1 Test Street, London\nDistance in the air: 1 miles", title.text.toString())
        val save = map.findViewById<TextView>(R.id.navigate_bottomsheet_icon)!!
        // After a long press the sheet's icon reads Save instead of offering navigation.
        assertEquals(map.getString(R.string.save), save.text.toString())
        save.performClick(); idle()
        // The saved point takes the geocoded address line as its name and becomes history row 1.
        assertEquals("1 Test Street, London", LocationDatabase.getInstance(app).getLocationName("his", 1))
    }

    @Test
    fun infoSheetShowsTheGnssFeedAndTheCompassHeading() {
        val sensors = app.getSystemService(SensorManager::class.java)
        // Accelerometer and magnetometer are registered before the map starts, so the compass
        // finds both sensors.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // With true_north off the heading stays magnetic, so no declination moves it off 270.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("true_north", false).apply()
        val map = startMap()
        map.findViewById<View>(R.id.multiple_actions_map_info)!!.performClick(); idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(map.findViewById<View>(R.id.bottom_sheet_v2)!!).state)

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateGnssStatus(GnssStatus.Builder().apply {
            // Five GPS satellites, with usedInFix set by i != 5, so four are in the fix, giving 4
            // / 5.
            for (i in 1..5) addSatellite(GnssStatus.CONSTELLATION_GPS, i, 20f + i * 2, 45f, i * 60f, true, true, i != 5, false, 0f, false, 0f)
        }.build())
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 3f; altitude = 12.34; speed = 2f; time = System.currentTimeMillis()
        })
        idle()
        assertEquals(" 4 / 5", map.findViewById<TextView>(R.id.bottom_sheet_SatCountTV)!!.text.toString())
        assertEquals(5, map.findViewById<RecyclerView>(R.id.sats_list)!!.adapter!!.itemCount)
        // An accuracy of 3 shows as a whole number, and an altitude of 12.34 shows to one decimal
        // as 12.3.
        assertEquals(" 3 m", map.findViewById<TextView>(R.id.bottom_sheet_GpsAccuracy)!!.text.toString())
        assertEquals(" 12.3 m", map.findViewById<TextView>(R.id.bottom_sheet_AltitudeTV)!!.text.toString())

        // lying flat, the top of the device to the west: magnetic north lies along its x axis
        // (the readings are low-pass filtered from zero, so a steady stream of them settles the heading)
        repeat(300) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, 0f, 9.81f)).build())
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(floatArrayOf(20f, 0f, -40f)).build())
        }
        idle()
        // The expected readout is 270 degrees followed by the string for west.
        assertEquals("270\u00b0 ${map.getString(R.string.sotw_west)}", map.findViewById<TextView>(R.id.compassTopDegreeTV)!!.text.toString())
    }

    @Test
    fun styleTrackingAndSettingsButtons() {
        val map = startMap()
        val mapboxMap = mapboxMap(map)
        map.findViewById<View>(R.id.multiple_actions_map_satellite)!!.performClick(); idle()
        // getStyle calls back with the current style, whose URI shows which button was applied
        // last.
        mapboxMap.getStyle { assertEquals("mapbox://styles/mapbox/satellite-streets-v11", it.uri) }
        map.findViewById<View>(R.id.multiple_actions_map_terrain)!!.performClick(); idle()
        mapboxMap.getStyle { assertEquals("mapbox://styles/mapbox/outdoors-v11", it.uri) }

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        map.findViewById<View>(R.id.multiple_actions_map_tracking_mode)!!.performClick(); idle()
        // The tracking button turns tracking_mode on from its default of off.
        assertTrue(prefs.getBoolean("tracking_mode", false))

        map.findViewById<View>(R.id.multiple_actions_map_settings)!!.performClick(); idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Ticking imperial and confirming stores it along with fav_added, and switches the speed
        // readout to mph at once.
        dialog.findViewById<CheckBox>(R.id.imperialCheckBox)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(prefs.getBoolean("imperial", false))
        assertTrue(prefs.getBoolean("fav_added", false))
        // The fix from startMap set no speed, so it reads 0.0 mph.
        assertEquals(" 0.0 mph", map.findViewById<TextView>(R.id.GpsTV)!!.text.toString())
    }
}
