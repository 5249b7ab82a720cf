/*
 * Tests the main screen's search card end to end. Typed, spoken or refreshed input becomes a
 * request to GeocodeAddressIntentService. The test runs that service by hand with a geocoder
 * answer it sets, then reads the card's text views, the stored preferences and the location
 * history. FedGeocoder stands in for the platform Geocoder, so both lookups return whatever list
 * the test sets. Network state is faked through ConnectivityManager capabilities, and service
 * starts are found by draining the application's started-service queue. Real sleeps are mixed with
 * looper idling because results come from work off the main thread, while idling only runs
 * main-thread callbacks.
 */
package net.dalsaro.intellox.ui.fragments

import org.junit.Before
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.backup.AppUtils
import app.kml.Host
import app.kml.LocationDatabase
import app.kml.SearchScreenState
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.activities.IntelWebClient
import net.dalsaro.intellox.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import stubs.server.ReplacementServerRule
import java.time.Duration
import java.util.Locale

/** The host's geocoder, answering what the test sets. */
@Implements(Geocoder::class)
class FedGeocoder {
    /**
     * Kept in the companion, so a value set by one test stays for later ones; tests that run the
     * service set it first.
     */
    companion object { var answer: List<Address> = emptyList() }
    /**
     * Name and reverse lookups both ignore their arguments, max included, and return the whole
     * list.
     */
    @Implementation fun getFromLocationName(name: String, max: Int): List<Address> = answer
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = answer
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedGeocoder::class])
class PrimaryFragmentTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    /**
     * One rule instance for the whole class, applied around all its tests together rather than
     * around each one.
     */
    companion object { @ClassRule @JvmField val server = ReplacementServerRule() }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Advances the main looper by 300 ms of virtual time, so delayed main-thread posts run as
     * well.
     */
    private val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

    /**
     * The search screen state is a singleton, cleaned after each test so one test's result does
     * not reach the next.
     */
    @After fun reset() { SearchScreenState.getInstance().cleanup() }

    /**
     * Offline is an active network with empty capabilities; online adds INTERNET and VALIDATED.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Kept so a test can recreate the same activity partway through.
     */
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * The network is set online before setup, so the screen starts connected.
     */
    private fun start(): MainActivity {
        online(true)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen.get().also { idle() }
    }

    /**
     * Returns the geocoding request the search started, or null if it started none.
     */
    private fun search(a: MainActivity, text: String): Intent? {
        a.findViewById<AutoCompleteTextView>(R.id.search_box).setText(text)
        a.findViewById<View>(R.id.main_search_fab).performClick()
        return geocodeRequest()
    }

    /** The next request to the geocoding service, waiting a little for background starts. */
    private fun geocodeRequest(): Intent? {
        // Runs ten rounds of idle, drain and a 100 ms real sleep, about a second in all, to catch
        // starts made off the main thread. Draining also discards any other services started in
        // the meantime.
        repeat(10) {
            idle()
            while (true) {
                val next = shadowOf(app).nextStartedService ?: break
                // Only a request to the geocoding service counts; other started services are
                // skipped.
                if (next.component?.className == GeocodeAddressIntentService::class.java.name) return next
            }
            Thread.sleep(100)
        }
        return null
    }

    /**
     * A French address whose first line is also its feature name, with country code FR.
     */
    private fun address(line: String, lat: Double, lng: Double) = Address(Locale.FRANCE).apply {
        setAddressLine(0, line); latitude = lat; longitude = lng; countryCode = "FR"; featureName = line
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Null when no snackbar has been shown, since its text view is then absent.
     */
    private fun snackbar(a: Activity) = a.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    @Test
    fun searchByNameShowsTheResultCardAndAddsItToHistory() {
        val a = start()
        Host.located(48.8566, 2.3522) // its start resets auto-add, so that comes after
        Host.autoAdd(a)
        val service = search(a, "Tour Eiffel")!!
        // Fetch type 1 is a lookup by name, and the name travels as its own extra.
        assertEquals(1, service.getIntExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 0))
        assertEquals("Tour Eiffel", service.getStringExtra("net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA"))

        FedGeocoder.answer = listOf(address("Champ de Mars, Paris", 48.8584, 2.2945))
        // The service runs synchronously here; the sleep and idle let its result reach the screen.
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, service).handleIntent()
        Thread.sleep(500); idle()
        assertEquals("Champ de Mars, Paris", text(a, R.id.addressText))
        assertEquals(AppUtils.formatCoordinates(48.8584, 2.2945), text(a, R.id.coordText))
        // From the position at 48.8566,2.3522, the result lies 0.0577° of longitude away. At about
        // 73 km per degree at this latitude, that is roughly 4.2 km, shown as 4 km.
        assertEquals("17", text(a, R.id.zoom_level))
        assertEquals("4 km", text(a, R.id.distance_level))
        // The country code is stored in lower case.
        assertEquals("fr", prefs.getString("country_code", null))
        val history = LocationDatabase.getInstance(a)!!.getSortedLocations("_id", "ASC")
        // With auto-add on, the result goes into history, its url the coordinates as lat,lng.
        assertEquals(listOf("48.8584,2.2945"), history.map { it.url })
        // the answer to a search made before the screen turned does not crash the app
        val late = search(a, "Louvre")!!
        screen.recreate(); idle()
        // There is no assertion: the test passes if handling the request after recreate does not
        // throw.
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, late).handleIntent()
        Thread.sleep(500); idle()
    }

    @Test
    fun eachInputKindGoesToItsLookup() {
        val a = start()
        // "lat,lng" and DMS: a reverse lookup at the decimal coordinates
        val dec = search(a, "51.5,7.25")!!
        // Fetch type 2 is a reverse lookup at the given coordinates.
        assertEquals(2, dec.getIntExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 0))
        assertEquals(7.25, dec.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0), 1e-9)
        val dms = search(a, "51°30'26\"N, 0°7'39\"E")!!
        // 51°30'26" is 51 + 30/60 + 26/3600 = 51.507222, and 0°7'39" is 7/60 + 39/3600 = 0.1275;
        // coords keeps six decimals.
        assertEquals(51.507222, dms.getDoubleExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", 0.0), 1e-6)
        assertEquals("51.507222,0.127500", prefs.getString("coords", null))
        // a zero integer part, and DMS halves parted by a space, are coordinates as well
        assertEquals(-0.12, search(a, "51.5,-0.12")!!.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0), 1e-9)
        assertEquals(0.1275, search(a, "51°30'26\"N 0°7'39\"E")!!.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0), 1e-6)
        // S and W, or a minus, make the whole half negative; a DMS half without a number starts nothing
        val south = search(a, "33°52'10\"S, 70°40'12\"W")!!
        // 33 + 52/60 + 10/3600 = 33.869444 and 70 + 40/60 + 12/3600 = 70.67, both negated by S and
        // W.
        assertEquals(-33.869444, south.getDoubleExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", 0.0), 1e-6)
        assertEquals(-70.67, south.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0), 1e-6)
        // A leading minus negates the whole value even with N: -33.869444, not -33 + 0.869444.
        assertEquals(-33.869444, search(a, "-33°52'10\"N, 151°12'30\"E")!!.getDoubleExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", 0.0), 1e-6)
        // Minutes without a seconds number do not make a coordinate, so no request starts.
        assertNull(search(a, "51°30'\"N, 0°7'\"E"))
        // a web-map link: no lookup, the link (without its zoom) is the result
        assertNull(search(a, "https://intel.ingress.com/intel?ll=51.5,-0.12&z=3"))
        assertEquals(a.getString(R.string.ingress_adr_found), text(a, R.id.addressText))
        assertEquals("https://intel.ingress.com/intel?ll=51.5,-0.12", prefs.getString("use_url", null))
        // a three-word address: resolved to coordinates, then a reverse lookup
        val words = search(a, "apple.banana.cherry")!!
        assertEquals(2, words.getIntExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 0))
        // The resolved coordinates are stored in coords in the same text form as the two extras
        // joined by a comma.
        assertEquals(prefs.getString("coords", null),
            "${words.getDoubleExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", 0.0)},${words.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0)}")
    }

    @Test
    fun emptyInputStartsNothingAndOfflineShowsTheSnackbar() {
        val a = start()
        // Empty input neither starts a request nor shows a snackbar.
        assertNull(search(a, ""))
        assertNull(snackbar(a))
        online(false)
        a.findViewById<AutoCompleteTextView>(R.id.search_box).setText("Paris")
        a.findViewById<View>(R.id.main_search_fab).performClick()
        // A plain idle here, since geocodeRequest would drain the queue that the next line checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(a.getString(R.string.no_network), snackbar(a))
    }

    @Test
    fun aFailedLookupClearsTheCard() {
        val a = start()
        val service = search(a, "nowhere at all")!!
        FedGeocoder.answer = emptyList()
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, service).handleIntent()
        Thread.sleep(300); idle()
        // An empty answer replaces the card's address with the not-found text.
        assertEquals(a.getString(R.string.not_found), text(a, R.id.addressText))
    }

    @Test
    fun typingShowsPlacePredictions() {
        // a fresh install: the key comes from Remote Config
        val a = start()
        val box = a.findViewById<AutoCompleteTextView>(R.id.search_box)
        // Each step types one more letter and sleeps for real, giving the prediction fetch off the
        // main thread time to run.
        for (n in 1..5) { box.setText("Paris".take(n)); Thread.sleep(200); idle() }
        // Waits up to 20 more rounds of 200 ms for an adapter to be set.
        repeat(20) { if (box.adapter == null) { Thread.sleep(200); idle() } }
        assertTrue(box.adapter.count > 0)
        // Each prediction is a map with a non-empty description.
        assertTrue((0 until box.adapter.count).all { (box.adapter.getItem(it) as Map<*, *>)["description"].toString().isNotEmpty() })
    }

    @Test
    fun aSpokenPhraseBecomesTheSearch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recognition service is registered and bindable, so the screen finds a recognizer and
        // the speak button asks for speech input.
        val recogniser = ComponentName("com.google.android.googlequicksearchbox", "com.example.Recogniser")
        shadowOf(app.packageManager).addServiceIfNotPresent(recogniser)
        shadowOf(app.packageManager).addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(recogniser, Binder())
        val a = start()
        a.findViewById<View>(R.id.btnSpeak).performClick()
        idle()
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("apple. banana. cherry")))
        // The spaces after the dots are dropped, giving a three-word address that then goes to a
        // reverse lookup.
        assertEquals("apple.banana.cherry", text(a, R.id.search_box))
        assertEquals(2, geocodeRequest()!!.getIntExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 0))
    }

    @Test
    fun swipeRefreshLooksUpTheCurrentLocationOrAsksForPermission() {
        val a = start()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.main_swipe_refresh_layout)
        // The refresh listener is read from SwipeRefreshLayout's private field, so a refresh can
        // be fired without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // Without location permission, the refresh shows a snackbar and starts no lookup.
        assertEquals(a.getString(R.string.no_permission), snackbar(a))
        assertNull(geocodeRequest())

        Host.located(45.0, 7.5) // permission granted, and a fix
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val service = geocodeRequest()!!
        // With permission and a position, the refresh starts a reverse lookup there.
        assertEquals(7.5, service.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0), 1e-9)
        FedGeocoder.answer = listOf(address("Via Roma, Torino", 45.0, 7.5))
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, service).handleIntent()
        Thread.sleep(300); idle()
        assertEquals("Via Roma, Torino", text(a, R.id.addressText))
    }

    @Test
    fun resultCardActions() {
        val a = start()
        val service = search(a, "45.0,7.5")!!
        FedGeocoder.answer = listOf(address("Via Roma, Torino", 45.0, 7.5))
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, service).handleIntent()
        Thread.sleep(300); idle()
        // place menu: navigate hands the place to the navigation app; street view is the upsell
        a.findViewById<View>(R.id.menu_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with each menu item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.card_action_navigate))
        // Navigate starts an activity whose data holds the result's coordinates.
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.contains("45.0,7.5"))
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.card_action_streetview))
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // the card opens the web map at the result
        a.findViewById<View>(R.id.cardView).performClick()
        assertEquals(IntelWebClient::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Opening the card writes the result's coordinates to coords for the web map.
        assertEquals("45.0,7.5", prefs.getString("coords", null))
        // the clear button empties the card and the stored result
        a.findViewById<View>(R.id.imageView1).performClick()
        idle()
        // Clearing restores the placeholder text and removes address and coords from the
        // preferences.
        assertEquals(a.getString(R.string.address_tag), text(a, R.id.addressText))
        assertNull(prefs.getString("address", null))
        assertNull(prefs.getString("coords", null))
    }
}
