package app.theme

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.backup.FormatUtils
import app.backup.SpeedUnits
import app.backup.WeatherService
import app.kml.LocationDatabase
import java.io.IOException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.dalsaro.intellox.R
import org.json.JSONException

// Displays weather temperature and degree of cloudiness, its icon, wind speed and direction
object WeatherUpdater {

    // Weather icon (sun, rain, storm, clouds, ...)
    private fun applyWeatherIcon(
        cloudiness: String?, theme: Boolean, weatherIcon: ImageButton
    ) {
        // A null condition leaves the button's current image untouched.
        if (cloudiness != null) {
            // Only these nine condition strings change the image, and the match is exact and
            // case-sensitive. Any other value, such as "Clouds", keeps whatever image the button
            // already showed. Several conditions share one drawable: Fog, Haze, Mist and Smoke all
            // use the fog icon, and Drizzle and Rain both use the rainy icon.
            when (cloudiness) {
                "Thunderstorm" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_lightning_white_18dp else R.drawable.ic_weather_lightning_black_18dp)
                "Drizzle" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_rainy_white_18dp else R.drawable.ic_weather_rainy_black_18dp)
                "Fog" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_fog_white_18dp else R.drawable.ic_weather_fog_black_18dp)
                "Haze" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_fog_white_18dp else R.drawable.ic_weather_fog_black_18dp)
                "Mist" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_fog_white_18dp else R.drawable.ic_weather_fog_black_18dp)
                "Rain" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_rainy_white_18dp else R.drawable.ic_weather_rainy_black_18dp)
                "Snow" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_snowy_white_18dp else R.drawable.ic_weather_snowy_black_18dp)
                "Clear" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_sunny_white_18dp else R.drawable.ic_weather_sunny_black_18dp)
                "Smoke" -> weatherIcon.setImageResource(
                    if (theme) R.drawable.ic_weather_fog_white_18dp else R.drawable.ic_weather_fog_black_18dp)
            }
        }
    }

    // Wind direction arrow icon (arrow up, top right, right, bottom right, down, bottom left, left, top left)
    private fun getWindArrowIcon(direction: Int, theme: Boolean): Int {
        // The eight entries run clockwise from up, so index 0 is up, 2 is right, 4 is down and 6
        // is left. The white array must keep the same order so that one index means the same
        // direction in both themes.
        val resourceIdsBlack = arrayOf(
            R.drawable.ic_arrow_up_black_18dp,
            R.drawable.ic_arrow_top_right_black_18dp,
            R.drawable.ic_arrow_right_black_18dp,
            R.drawable.ic_arrow_bottom_right_black_18dp,
            R.drawable.ic_arrow_down_black_18dp,
            R.drawable.ic_arrow_bottom_left_black_18dp,
            R.drawable.ic_arrow_left_black_18dp,
            R.drawable.ic_arrow_top_left_black_18dp
        )
        val resourceIdsWhite = arrayOf(
            R.drawable.ic_arrow_up_white_18dp,
            R.drawable.ic_arrow_top_right_white_18dp,
            R.drawable.ic_arrow_right_white_18dp,
            R.drawable.ic_arrow_bottom_right_white_18dp,
            R.drawable.ic_arrow_down_white_18dp,
            R.drawable.ic_arrow_bottom_left_white_18dp,
            R.drawable.ic_arrow_left_white_18dp,
            R.drawable.ic_arrow_top_left_white_18dp
        )
        // direction must be in 0..7; any other value throws ArrayIndexOutOfBoundsException. For
        // example, 3 gives the bottom-right arrow, white when theme is true.
        return if (theme) resourceIdsWhite[direction] else resourceIdsBlack[direction]
    }

    @JvmStatic
    fun updateWeather(
        activity: Activity, db: LocationDatabase, number: Long, name: String?,
        latitude: DoubleArray, longitude: DoubleArray, openWeatherMapApiKey: String?, weather_temperature: String,
        windSpeedUnit: String?, streetviewImageButtonWeather: ImageButton, streetviewTextViewWeather: TextView, theme: Boolean,
        progressBar: MaterialProgressBar, streetviewImageButtonWindSpeed: ImageButton, streetviewTextViewWindSpeed: TextView,
        streetviewImageButtonWindDegree: ImageButton
    ) {
        // The outer coroutine runs on Dispatchers.Default, which keeps database reads, timestamp
        // parsing and the network fetch off the main thread. Every view change is wrapped in a
        // child launch on Dispatchers.Main, because Android views may only be touched from the
        // main thread. The scope is created fresh here and is not tied to the activity's
        // lifecycle.
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Default) {
            // Hides all five weather views and shows the spinner while loading. This child is
            // launched before any later view update, so the views are cleared before results
            // arrive.
            launch(Dispatchers.Main) {
                streetviewImageButtonWeather.visibility = View.GONE
                streetviewTextViewWeather.visibility = View.GONE
                streetviewImageButtonWindSpeed.visibility = View.GONE
                streetviewTextViewWindSpeed.visibility = View.GONE
                streetviewImageButtonWindDegree.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }

            // Getting the time of the last weather update of the current location
            val weatherTimestamp = db.getWeatherTimestamp(number.toInt(), name!!)
            // Read once here. The first-fetch branch saves this same value, while the refresh
            // branch reads a new timestamp when it saves.
            val currentTimestamp = FormatUtils.Companion.currentTimestamp()
            // A null timestamp means nothing has been stored for this location yet, so the else
            // branch fetches at once without an age check.
            if (weatherTimestamp != null) {

                // The pattern has minute resolution, so the age computed below is whole minutes.
                // Both the stored and the current timestamp must use this exact pattern to parse.
                val format = "yyyy-MM-dd-HH:mm"
                val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
                var date1: Date? = null
                try {
                    date1 = simpleDateFormat.parse(currentTimestamp!!)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                var date2: Date? = null
                try {
                    date2 = simpleDateFormat.parse(weatherTimestamp)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                // Both strings must parse. If either parse fails its Date stays null, and the !!
                // throws NullPointerException inside the background coroutine.
                val difference = date1!!.time - date2!!.time
                // Integer division truncates. For example, a gap of 95 minutes is 5,700,000 ms,
                // which gives hours = 1.
                val hours = (difference / (1000 * 60 * 60)).toInt()
                // Minutes within the current hour. For the 95-minute gap this gives 5700000 /
                // 60000 = 95, and 95 % 60 = 35. This value appears only in the cached-data text.
                val minutes = (difference / (1000 * 60)).toInt() % 60
                // Data is refetched only once at least one full hour has passed. A gap of 45
                // minutes gives hours = 0 and shows the cached values with "45" as their age. A
                // negative gap, where the stored time is ahead of the clock, also counts as fresh.
                if (hours > 0) {
                    try {

                        // Fetching weather data
                        // 0 = Temperature
                        // 1 = Clouds
                        // 2 = Icon
                        // 3 = Wind speed
                        // 4 = Wind degree
                        // 5 = Sunrise
                        // 6 = SunSet
                        val weather = WeatherService.fetchWeather(
                            activity, latitude[0], longitude[0], openWeatherMapApiKey!!
                        )
                        val temperature = weather[0]
                        val cloudiness = weather[1]
                        val icon = weather[2]
                        val windSpeed = weather[3]
                        val windDegree = weather[4]
                        val sunrise = weather[5]
                        val sunset = weather[6]

                        // Decimal comma and minus sign normalized for parsing
                        val cleanTemperature = temperature!!.replace(",", ".").replace("−", "-")
                        // Dividing by 10.0 and then multiplying by 10 returns the same value, so
                        // Math.round simply rounds to the nearest whole degree. For example,
                        // "21.6" in Celsius becomes 22, and DecimalFormat("###") prints "22°C"
                        // followed by the cloudiness. The age is written as 0 because the data was
                        // just fetched.
                        val temperatureText = if (weather_temperature == "imperial") "${
                            DecimalFormat("###").format(Math.round(WeatherService.celsiusToFahrenheit(
                                cleanTemperature.replace(",", ".").replace("−", "-").toDouble()) / 10.0 * 10))}°F " +
                                "$cloudiness (0 ${activity.getString(R.string.minutes_ago)})"
                        else "${DecimalFormat("###").format(Math.round(
                            cleanTemperature.toDouble() / 10.0 * 10))}°C " +
                                "$cloudiness (0 ${activity.getString(R.string.minutes_ago)})"

                        // Updating view and internal database
                        launch(Dispatchers.Main) {
                            // GONE here removes the spinner from the layout, while the other
                            // branches use INVISIBLE, which keeps its space.
                            progressBar.visibility = View.GONE
                            streetviewImageButtonWeather.visibility = View.VISIBLE
                            streetviewTextViewWeather.visibility = View.VISIBLE

                            // Setting the new icon for the current weather condition/clouds
                            applyWeatherIcon(cloudiness, theme, streetviewImageButtonWeather)
                            streetviewTextViewWeather.text = temperatureText
                            streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.visibility = View.VISIBLE
                            // The fetched speed is treated as metres per second; mph and knots are
                            // converted first. Math.round on a Float returns an Int, and dividing
                            // by 10.0 then multiplying by 10 gives the same whole number as a
                            // Double for DecimalFormat. For example, "3,4" becomes "3.4", and "ms"
                            // prints "3 m/s". An unknown unit yields null, which leaves the
                            // TextView empty.
                            streetviewTextViewWindSpeed.text = when (windSpeedUnit) {
                                "mph" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(
                                        SpeedUnits.Converter.metersPerSecondToMilesPerHour(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } mph"
                                "knots" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(
                                        SpeedUnits.metersPerSecondToKnots(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } knots"
                                "ms" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(Math.round(windSpeed!!.replace(",", ".").toDouble() / 10.0 * 10))} m/s"
                                else -> null
                            }
                            streetviewImageButtonWindDegree.visibility = View.VISIBLE
                            // bearingToSector's result indexes the eight-entry arrays in
                            // getWindArrowIcon, so it must fall in 0..7. windDegree must hold a
                            // plain integer string, because toInt() throws NumberFormatException
                            // otherwise, and the catch clauses below handle only IOException and
                            // JSONException.
                            val windArrowIcon = getWindArrowIcon(FormatUtils.Companion.bearingToSector(windDegree.toInt()), theme)
                            val imageDrawable = ContextCompat.getDrawable(activity, windArrowIcon)
                            streetviewImageButtonWindDegree.setImageDrawable(imageDrawable)
                        }

                        // Saving data in database
                        db.setWeatherTimestamp(number.toInt(), FormatUtils.Companion.currentTimestamp()!!, name)
                        db.setWeatherTemperature(number.toInt(), cleanTemperature, name)
                        db.setWeatherClouds(number.toInt(), cloudiness, name)
                        db.setWeatherIcon(number.toInt(), icon, name)
                        db.setWeatherWindSpeed(number.toInt(), windSpeed!!, name)
                        db.setWeatherWindDegree(number.toInt(), windDegree, name)
                        db.setWeatherSunrise(number.toInt(), sunrise, name)
                        db.setWeatherSunset(number.toInt(), sunset, name)
                    } catch (e: IOException) {
                        launch(Dispatchers.Main) {
                            progressBar.visibility = View.INVISIBLE
                            streetviewTextViewWeather.text = activity.resources.getString(R.string.weather_api_key_missing)
                            streetviewTextViewWindSpeed.text = activity.resources.getString(R.string.weather_api_key_get)
                            streetviewImageButtonWeather.visibility = View.VISIBLE
                            streetviewTextViewWeather.visibility = View.VISIBLE
                            streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.visibility = View.VISIBLE
                        }
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        launch(Dispatchers.Main) {
                            progressBar.visibility = View.INVISIBLE
                            streetviewTextViewWeather.text = activity.resources.getString(R.string.weather_api_key_missing)
                            streetviewTextViewWindSpeed.text = activity.resources.getString(R.string.weather_api_key_get)
                            streetviewImageButtonWeather.visibility = View.VISIBLE
                            streetviewTextViewWeather.visibility = View.VISIBLE
                            streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.visibility = View.VISIBLE
                        }
                        e.printStackTrace()
                    }
                } else {
                    // Cached values written by an earlier successful fetch. A null cloudiness
                    // leaves the weather icon unchanged.
                    val temperature = db.getWeatherTemperature(number.toInt(), name)
                    val cloudiness = db.getWeatherClouds(number.toInt(), name)
                    val windSpeed = db.getWeatherWindSpeed(number.toInt(), name)
                    val windDegree = db.getWeatherWindDegree(number.toInt(), name)
                    // A missing temperature is treated as no usable cache and leads to the error
                    // state below.
                    if (temperature != null) {
                        // Decimal comma and minus sign normalized for parsing
                        val cleanTemperature = temperature.replace(",", ".").replace("−", "-")
                        // Same rounding as the fetch path, but the age shown is the real minutes
                        // value computed above rather than 0.
                        val temperatureText = if (weather_temperature == "imperial") "${
                            DecimalFormat("###").format(
                            Math.round(WeatherService.celsiusToFahrenheit(
                                cleanTemperature.replace(",", ".").replace("−", "-").toDouble()) / 10.0 * 10))}°F " +
                                "$cloudiness ($minutes ${activity.getString(R.string.minutes_ago)})"
                        else "${DecimalFormat("###").format(Math.round(
                            cleanTemperature.toDouble() / 10.0 * 10))}°C " +
                                "$cloudiness ($minutes ${activity.getString(R.string.minutes_ago)})"
                        launch(Dispatchers.Main) {
                            progressBar.visibility = View.INVISIBLE
                            streetviewImageButtonWeather.visibility = View.VISIBLE
                            streetviewTextViewWeather.visibility = View.VISIBLE

                            // Setting the new icon for the current weather condition/clouds
                            applyWeatherIcon(cloudiness, theme, streetviewImageButtonWeather)
                            streetviewTextViewWeather.text = temperatureText
                            streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.text = when (windSpeedUnit) {
                                "mph" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(
                                        SpeedUnits.Converter.metersPerSecondToMilesPerHour(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } mph"
                                "knots" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(
                                        SpeedUnits.metersPerSecondToKnots(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } knots"
                                "ms" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                    DecimalFormat("###").format(Math.round(windSpeed!!.replace(",", ".").toDouble() / 10.0 * 10))} m/s"
                                else -> null
                            }
                            streetviewImageButtonWindDegree.visibility = View.VISIBLE
                            // Once a temperature is cached, the wind degree must be cached as
                            // well, or the !! throws on the main thread.
                            val windArrowIcon = getWindArrowIcon(FormatUtils.Companion.bearingToSector(windDegree!!.toInt()), theme)
                            val imageDrawable = ContextCompat.getDrawable(activity, windArrowIcon)
                            streetviewImageButtonWindDegree.setImageDrawable(imageDrawable)
                        }
                    } else {
                        // Shows the error and no-data strings and hides the direction arrow
                        // explicitly, since no bearing is available.
                        launch(Dispatchers.Main) {
                            progressBar.visibility = View.INVISIBLE
                            streetviewTextViewWeather.text = activity.resources.getString(R.string.error)
                            streetviewTextViewWindSpeed.text = activity.resources.getString(R.string.weather_api_key_no_data)
                            streetviewImageButtonWeather.visibility = View.VISIBLE
                            streetviewTextViewWeather.visibility = View.VISIBLE
                            streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                            streetviewTextViewWindSpeed.visibility = View.VISIBLE
                            streetviewImageButtonWindDegree.visibility = View.GONE
                        }
                    }
                }
            } else {
                // First fetch for this location. It follows the same steps as the refresh path,
                // except that it saves the timestamp read at the start.
                try {

                    // Fetching weather data
                    // 0 = Temperature
                    // 1 = Clouds
                    // 2 = Icon
                    // 3 = Wind speed
                    // 4 = Wind degree
                    // 5 = Sunrise
                    // 6 = SunSet
                    val weather = WeatherService.fetchWeather(activity, latitude[0], longitude[0], openWeatherMapApiKey!!)
                    val temperature = weather[0]
                    val cloudiness = weather[1]
                    val icon = weather[2]
                    val windSpeed = weather[3]
                    val windDegree = weather[4]
                    val sunrise = weather[5]
                    val sunset = weather[6]

                    // Decimal comma and minus sign normalized for parsing
                    val cleanTemperature = temperature!!.replace(",", ".").replace("−", "-")
                    val temperatureText = if (weather_temperature == "imperial") "${
                        DecimalFormat("###").format(
                            Math.round(WeatherService.celsiusToFahrenheit(
                                cleanTemperature.replace(",", ".").replace("−", "-").toDouble()) / 10.0 * 10))}°F " +
                            "$cloudiness (0 ${activity.getString(R.string.minutes_ago)})"
                    else "${DecimalFormat("###").format(Math.round(
                        cleanTemperature.toDouble() / 10.0 * 10))}°C " +
                            "$cloudiness (0 ${activity.getString(R.string.minutes_ago)})"

                    // Updating view and internal database
                    launch(Dispatchers.Main) {
                        // INVISIBLE keeps the spinner's layout space, unlike the GONE used in the
                        // refresh path.
                        progressBar.visibility = View.INVISIBLE
                        streetviewImageButtonWeather.visibility = View.VISIBLE
                        streetviewTextViewWeather.visibility = View.VISIBLE

                        // Setting the new icon for the current weather condition/clouds
                        applyWeatherIcon(cloudiness, theme, streetviewImageButtonWeather)
                        streetviewTextViewWeather.text = temperatureText
                        streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                        streetviewTextViewWindSpeed.visibility = View.VISIBLE
                        streetviewTextViewWindSpeed.text = when (windSpeedUnit) {
                            "mph" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                DecimalFormat("###").format(
                                    SpeedUnits.Converter.metersPerSecondToMilesPerHour(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } mph"
                            "knots" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                DecimalFormat("###").format(
                                    SpeedUnits.metersPerSecondToKnots(windSpeed!!.replace(",", ".").toFloat()).let { Math.round(it) } / 10.0 * 10) } knots"
                            "ms" -> "${activity.resources.getString(R.string.wind_speed)} ${
                                DecimalFormat("###").format(Math.round(windSpeed!!.replace(",", ".").toDouble() / 10.0 * 10))} m/s"
                            else -> null
                        }
                        streetviewImageButtonWindDegree.visibility = View.VISIBLE
                        val windArrowIcon = getWindArrowIcon(FormatUtils.Companion.bearingToSector(windDegree.toInt()), theme)
                        val imageDrawable = ContextCompat.getDrawable(activity, windArrowIcon)
                        streetviewImageButtonWindDegree.setImageDrawable(imageDrawable)
                    }

                    // Saving data in database
                    db.setWeatherTimestamp(number.toInt(), currentTimestamp!!, name)
                    db.setWeatherTemperature(number.toInt(), cleanTemperature, name)
                    db.setWeatherClouds(number.toInt(), cloudiness, name)
                    db.setWeatherIcon(number.toInt(), icon, name)
                    db.setWeatherWindSpeed(number.toInt(), windSpeed!!, name)
                    db.setWeatherWindDegree(number.toInt(), windDegree, name)
                    db.setWeatherSunrise(number.toInt(), sunrise, name)
                    db.setWeatherSunset(number.toInt(), sunset, name)
                } catch (e: IOException) {
                    // Same failure display as the refresh path. Nothing is saved, so the timestamp
                    // stays null and every later call fetches again until one succeeds.
                    launch(Dispatchers.Main) {
                        progressBar.visibility = View.INVISIBLE
                        streetviewTextViewWeather.text = activity.resources.getString(R.string.weather_api_key_missing)
                        streetviewTextViewWindSpeed.text = activity.resources.getString(R.string.weather_api_key_get)
                        streetviewImageButtonWeather.visibility = View.VISIBLE
                        streetviewTextViewWeather.visibility = View.VISIBLE
                        streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                        streetviewTextViewWindSpeed.visibility = View.VISIBLE
                    }
                    e.printStackTrace()
                } catch (e: JSONException) {
                    // A parsing failure on first fetch is shown with the same API-key messages as
                    // a network failure.
                    launch(Dispatchers.Main) {
                        progressBar.visibility = View.INVISIBLE
                        streetviewTextViewWeather.text = activity.resources.getString(R.string.weather_api_key_missing)
                        streetviewTextViewWindSpeed.text = activity.resources.getString(R.string.weather_api_key_get)
                        streetviewImageButtonWeather.visibility = View.VISIBLE
                        streetviewTextViewWeather.visibility = View.VISIBLE
                        streetviewImageButtonWindSpeed.visibility = View.VISIBLE
                        streetviewTextViewWindSpeed.visibility = View.VISIBLE
                    }
                    e.printStackTrace()
                }
            }
        }
    }
}
