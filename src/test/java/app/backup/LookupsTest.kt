/*
 * Calls the app's lookups for elevation, plus codes, three-word addresses and place predictions
 * against a local server that runs for the whole class. It compares each answer with the server's
 * own values or with the library's result.
 */
package app.backup

import android.app.Activity
import com.google.openlocationcode.OpenLocationCode
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ReplacementServer
import utils.PlacesJsonParser

/** The app's web lookups against the replacement server (and the what3words stand-in), as their callers make them. */
@RunWith(RobolectricTestRunner::class)
class LookupsTest {
    companion object {
        /**
         * A class rule, so the server starts once before all tests and stops after them.
         */
        @get:ClassRule @JvmStatic val server = stubs.server.ReplacementServerRule()
    }

    /**
     * Built but not created; it serves only as the Context the lookups take.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun elevationIsTheServersInWholeMetres() {
        // The server's elevation rounded to whole metres, as a string.
        assertEquals(ReplacementServer.elevation(46.5475, 7.9817).roundToLong().toString(), fetchElevation(activity, 46.5475, 7.9817))
    }

    @Test
    fun plusCodeIsTheOpenLocationCode() {
        assertEquals(OpenLocationCode.encode(-33.8568, 151.2153), AppUtils.fetchPlusCode(-33.8568, 151.2153))
    }

    @Test
    fun threeWordAddressLeadsBackToItsSquareAndRefusalsThrow() {
        val words = AppUtils.convertToWords(52.3676, 4.9041, "en", activity)
        // Three lowercase words joined by dots; the words themselves are the failure message.
        assertTrue(words, words.matches(Regex("[a-z]+\\.[a-z]+\\.[a-z]+")))
        val (lat, lng) = AppUtils.convertFromWords(words, activity).split(",").map { it.toDouble() }
        assertEquals(52.3676, lat, 0.001) // the square's centre
        assertEquals(4.9041, lng, 0.001)
        // An unknown language code and unknown words both end in a JSONException.
        assertThrows(JSONException::class.java) { AppUtils.convertToWords(52.3676, 4.9041, "xx", activity) }
        assertThrows(JSONException::class.java) { AppUtils.convertFromWords("not.three.words", activity) }
    }

    @Test
    fun placePredictionsNearestFirstAndNoneWithoutKey() {
        // the URL as PrimaryFragment.fetchPlacesRaw builds it (search types "everything")
        val url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=London&location=48.8566,2.3522&radius=50000&sensor=false&"
        val places = PlacesJsonParser().parse(JSONObject(AppUtils.downloadString(url + "key=k"))).map { it["description"] }
        assertEquals(listOf("London Bridge, London, UK", "London, UK", "London, ON, Canada"), places)
        // With an empty key the reply holds no predictions, so the parser returns an empty list.
        assertEquals(emptyList<Any>(), PlacesJsonParser().parse(JSONObject(AppUtils.downloadString(url + "key="))))
    }
}
