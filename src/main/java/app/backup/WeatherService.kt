/*
 * Fetches current weather for one coordinate pair from a weather web service in metric units and
 * flattens selected fields into a list of seven strings. The list is built in a fixed order:
 * temperature, condition, icon code, wind speed, wind direction, sunrise and sunset. Failures
 * surface as IOException, or as JSONException when an expected key is missing. An HTTP error also
 * shows a snackbar before throwing. celsiusToFahrenheit is a separate pure conversion.
 */
package app.backup

import android.app.Activity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.text.DecimalFormat
import javax.net.ssl.HttpsURLConnection
import net.dalsaro.intellox.R
import org.json.JSONException
import org.json.JSONObject

abstract class WeatherService {
    companion object {

        /**
         * Function to fetch weather data
         * <p>
         * @param activity
         * @param lat
         * @param lon
         * @param weather_api_key
         * <p>
         * @return  ArrayList
         */
        @Throws(IOException::class, JSONException::class)
        fun fetchWeather(activity: Activity, lat: Double, lon: Double, weather_api_key: String): ArrayList<String> {
            // The caller's key goes directly into the query string, and units=metric makes temp a
            // Celsius value and speed a metric one.
            var conn = URL("https://api.openweathermap.org/data/2.5/weather?lat=${lat}&lon=${lon}&units=metric&appid=$weather_api_key").openConnection() as HttpsURLConnection
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.setRequestProperty("Accept", "application/json")
            conn.requestMethod = "GET"
            conn.doOutput = false
            conn.doInput = true
            try {
                // Only a non-200 response shows the key-error snackbar, and it is shown before the
                // exception leaves the function.
                if (conn.responseCode == 200) {
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder()
                    var s: String?
                    while (br.readLine().also {
                            s = it
                        } != null) {
                        sb.append(s)
                    }
                    val jso = JSONObject(sb.toString())
                    // The JSON "cod" field is read as a string, so a numeric 200 in the body still
                    // compares equal to "200".
                    val result = jso.getString("cod")
                    if ("200" == result) {
                        val jsoMain = jso.getJSONObject("main")
                        val jsoWeather = jso.getJSONArray("weather")
                        val jsoWind = jso.getJSONObject("wind")
                        val jsoSys = jso.getJSONObject("sys")
                        // Only main and weather are checked for content; missing wind or sys
                        // objects already threw JSONException at getJSONObject above.
                        return if (jsoMain.length() > 0 && jsoWeather.length() > 0) {
                            // temperature
                            val temp = jsoMain.getDouble("temp")
                            // weather
                            val weather_main = jsoWeather.getJSONObject(0).getString("main")
                            val weather_icon = jsoWeather.getJSONObject(0).getString("icon")
                            // wind speed
                            val wind_speed = jsoWind.getDouble("speed")
                            // wind direction in degrees
                            val wind_direction = jsoWind.getString("deg")
                            // sunset and sunrise
                            val sunrise_time = jsoSys.getString("sunrise")
                            val sunset_time = jsoSys.getString("sunset")
                            // build info about the weather at this location
                            val decimalFormat = DecimalFormat("###.#")
                            // Callers read values by position, so the order of the add calls below
                            // defines index 0 as temperature through index 6 as sunset.
                            val weatherConditions = ArrayList<String>()
                            weatherConditions.add(decimalFormat.format(temp))
                            weatherConditions.add(weather_main)
                            weatherConditions.add(weather_icon)
                            weatherConditions.add(DecimalFormat("####.#").format(wind_speed))
                            weatherConditions.add(wind_direction)
                            weatherConditions.add(sunrise_time)
                            weatherConditions.add(sunset_time)
                            weatherConditions
                        } else {
                            throw IOException("JSON no results")
                        }
                    } else {
                        throw IOException("JSON status $result")
                    }
                } else {
                    AppUtils.showSnackbar(activity.findViewById(R.id.location_details_layout), activity.resources.getString(R.string.weather_api_key_error), activity.resources.getString(R.string.dismiss))
                    throw IOException("HTTP error " + conn.responseCode)
                }
            } finally {
                conn.disconnect()
            }
        }

        /*
        * Method to convert Celsius to Fahrenheit
        * @param celsius
        *
        * @return Double
        */
        fun celsiusToFahrenheit(celsius: Double): Double { return  celsius * 1.8 + 32} }
}
