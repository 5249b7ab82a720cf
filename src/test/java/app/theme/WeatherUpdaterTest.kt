/*
 * Drives a favourite's detail screen against ReplacementServer's weather and checks what the
 * screen shows and what the database keeps. Each test resets the database, writes an API key into
 * the default preferences, inserts one favourite and builds the activity for it through open,
 * which also keeps the row id in id for later database reads. Expected values come from
 * ReplacementServer functions of latitude, longitude and UTC day of year, so the assertions hold
 * on any day. Replies arrive off the main thread, so idleUntil alternates real sleeps with
 * main-looper time until the view shows a result.
 */
package app.theme

import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.backup.FormatUtils
import app.kml.LocationDatabase
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.LocationDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ReplacementServer

/** The detail screen's weather: WeatherUpdater → WeatherService → the replacement server's OpenWeatherMap. */
@RunWith(RobolectricTestRunner::class)
class WeatherUpdaterTest {
    companion object {
        /**
         * Held as a JUnit class rule, so it wraps the whole class once rather than each test.
         */
        @get:ClassRule @JvmStatic val server = stubs.server.ReplacementServerRule()
        const val LAT = 1.2903 // warm all year: no snow in place of rain
        const val LNG = 103.852
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Row id of the favourite inserted by the latest open call; the database getters take it as an
     * Int.
     */
    private var id = 0L

    /**
     * Runs before each test so getInstance does not hand back the database object of an earlier
     * test.
     */
    @Before fun fresh() = LocationDatabase.setInstance(null)

    private fun open(key: String?): LocationDetailActivity {
        // A null key removes the preference, because Editor.putString with null acts as remove;
        // the second test starts with no key this way.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weather_api_key", key).apply()
        // The coordinates are stored as one "lat,lng" string, here "1.2903,103.852".
        id = LocationDatabase.getInstance(app)!!.insertFavourite("Merlion", "$LAT,$LNG", "17", 1)
        val intent = Intent(app, LocationDetailActivity::class.java).putExtra("id", id).putExtra("type", "fav")
        return Robolectric.buildActivity(LocationDetailActivity::class.java, intent).setup().get()
    }

    private fun idleUntil(done: () -> Boolean) {
        // Up to 30 rounds: each sleeps 200 ms of real time so background requests can finish, then
        // runs 300 ms of main-looper time to deliver their results, about 6 s of wall time at
        // most. It returns either way, so a timeout shows up as a failing assertion after it.
        repeat(30) { if (!done()) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) } }
    }

    private fun text(a: LocationDetailActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun theDetailScreenShowsAndStoresTheWeatherOfItsLocation() {
        val a = open("k")
        idleUntil { text(a, R.id.weather_level).contains("°C") }
        // Taken in UTC, the same day argument that every ReplacementServer call below receives.
        val day = LocalDate.now(ZoneOffset.UTC).dayOfYear
        val celsius = ReplacementServer.temperature(LAT, LNG, day)
        // The order of this list must match the server's condition indices, or the expected word
        // is wrong.
        val condition = listOf("Clear", "Clouds", "Rain", "Drizzle", "Mist", "Thunderstorm")[ReplacementServer.conditionIndex(LAT, LNG, day)]
        // Expects whole degrees, a single word and then " (0"; if the text does not match, the !!
        // fails the test.
        val shown = Regex("(-?\\d+)°C (\\w+) \\(0 ").find(text(a, R.id.weather_level))!!.groupValues
        // The tolerance covers rounding to whole degrees: a server value of 27.4 shown as 27 is
        // off by 0.4, inside 0.6.
        assertEquals(celsius, shown[1].toDouble(), 0.6) // whole degrees
        assertEquals(condition, shown[2])
        val wind = Regex("(\\d+) m/s").find(text(a, R.id.wind_speed_level))!!.groupValues[1].toDouble()
        assertEquals(ReplacementServer.windSpeed(LAT, LNG, day), wind, 0.6)
        // The resource id the arrow drawable was created from, which names its direction and
        // colour.
        val arrow = shadowOf(a.findViewById<ImageButton>(R.id.wind_degree_button).drawable).createdFromResId
        val sector = FormatUtils.Companion.bearingToSector(ReplacementServer.windDegrees(LAT, LNG, day))
        // Eight arrow names, so the sector from bearingToSector must lie in 0..7; index 0 is the
        // upward arrow.
        val pointing = listOf("up", "top_right", "right", "bottom_right", "down", "bottom_left", "left", "top_left")[sector]
        // Either the black or the white variant of the arrow passes.
        assertTrue(a.resources.getResourceEntryName(arrow).matches(Regex("ic_arrow_${pointing}_(black|white)_18dp")))
        val db = LocationDatabase.getInstance(app)!!
        // The stored value need only be within 0.06: a server value of 27.43 stored as 27.4
        // passes.
        assertEquals(celsius, db.getWeatherTemperature(id.toInt(), "fav").toDouble(), 0.06)
        // The wind direction is kept as text, equal to the server's Double printed with toString.
        assertEquals(ReplacementServer.windDegrees(LAT, LNG, day).toString(), db.getWeatherWindDegree(id.toInt(), "fav"))
    }

    @Test
    fun noKeyAsksForOneAndARefusedKeyShowsTheSnackbar() {
        val a = open(null)
        assertEquals(a.getString(R.string.weather_api_key_missing), text(a, R.id.weather_level))
        assertEquals(a.getString(R.string.weather_api_key_get), text(a, R.id.wind_speed_level))
        // the screen passes any key it has; the server refuses an empty one, as OpenWeatherMap refuses a wrong one
        a.findViewById<TextView>(R.id.weather_level).text = ""
        WeatherUpdater.updateWeather(a, LocationDatabase.getInstance(app)!!, id, "fav", doubleArrayOf(LAT), doubleArrayOf(LNG), "",
            "metric", "ms", a.findViewById(R.id.weather_button), a.findViewById(R.id.weather_level), false, a.findViewById(R.id.progressBar),
            a.findViewById(R.id.wind_speed_button), a.findViewById(R.id.wind_speed_level), a.findViewById(R.id.wind_degree_button))
        // Looked up on every call, because the snackbar view does not exist until it is shown.
        val snackbar = { a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        idleUntil { snackbar() != null && text(a, R.id.weather_level).isNotEmpty() }
        assertEquals(a.getString(R.string.weather_api_key_error), snackbar().text.toString())
        assertEquals(a.getString(R.string.weather_api_key_missing), text(a, R.id.weather_level))
        // A refused key leaves no temperature stored for the favourite.
        assertEquals(null, LocationDatabase.getInstance(app)!!.getWeatherTemperature(id.toInt(), "fav"))
    }
}
