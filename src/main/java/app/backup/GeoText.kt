/*
 * Recognizes geographic coordinates in free text, either as degrees-minutes-seconds with
 * hemisphere letters or as two comma-separated decimal numbers, and checks whether a string is a
 * three-word dot-separated address. The extract functions return the first matching substring of
 * the trimmed text, while the is-checks require the whole trimmed string to match. fetchElevation
 * asks an elevation web service over HTTPS for one coordinate pair and returns the first result's
 * elevation as text. It throws IOException on any HTTP, status or empty-result failure. The
 * functions share no state and can be called in any order.
 */
package app.backup

import android.app.Activity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt
import net.dalsaro.intellox.R
import org.json.JSONObject

/**
 * Functions for parsing and confirming geo-coordinates
 * in DMS (degrees, minutes, seconds) or DD (decimal degrees) format
 */

// Regex for extracting geo-coordinates from text
fun extractDmsCoordinates(text: String): String? {
    // Each part needs a seconds mark (" or ″), and exactly one whitespace must separate the
    // latitude and longitude halves, so 51°30'26"N 7°28'0"E matches but a comma separator does
    // not; latitude degrees allow one or two digits, longitude degrees up to three.
    val pattern = Pattern.compile("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S])\\s(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?")
    // The trim predicate strips every leading and trailing character at or below the space code,
    // control characters included, not only blanks.
    val matcher = pattern.matcher(text.trim { it <= ' ' })
    return if (matcher.find()) matcher.group() else null
}

fun extractDecimalCoordinates(text: String): String? {
    // Two decimal numbers, e.g. "51.5, 7.25" or "51.5, 0.12"; the first such pair in the text
    // is returned.
    val pattern = Pattern.compile("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?")
    val matcher = pattern.matcher(text.trim { it <= ' ' })
    return if (matcher.find()) matcher.group() else null
}

/**
 * Fetch Google elevation data
 * @param activity
 * @param lat
 * @param lon
 *
 * @return String
 */
fun fetchElevation(activity: Activity, lat: Double, lon: Double): String {
    // The key comes from the app's string resources, and the coordinates are inserted through
    // Double.toString, so lat 51.5 and lon -0.12 give locations=51.5,-0.12.
    val conn = URL("https://maps.googleapis.com/maps/api/elevation/json?locations=${lat},${lon}&key=${activity.getString(R.string.google_elevation_key)}").openConnection() as HttpsURLConnection
    conn.connectTimeout = 30000
    conn.readTimeout = 30000
    conn.setRequestProperty("Accept", "application/json")
    conn.requestMethod = "GET"
    conn.doOutput = false
    conn.doInput = true
    try {
        // A non-200 response skips reading the body and ends in the IOException below, while the
        // finally block still disconnects.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val br = BufferedReader(InputStreamReader(conn.inputStream))
            val sb = StringBuilder()
            var s: String?
            while (br.readLine().also { s = it } != null) {
                sb.append(s)
            }
            val jso = JSONObject(sb.toString())
            val result = jso.getString("status")
            return if ("OK" == result) {
                val jsa = jso.getJSONArray("results")
                if (jsa.length() > 0) {
                    // The elevation is rounded to a whole number before formatting, so 123.6
                    // becomes "124".
                    val elevation = jsa.getJSONObject(0).getDouble("elevation").roundToInt()
                    DecimalFormat("###.#").format(elevation)
                } else {
                    throw IOException("JSON no results")
                }
            } else {
                throw IOException("JSON status $result")
            }
        } else {
            throw IOException("HTTP error " + conn.responseCode)
        }
    } finally {
        conn.disconnect()
    }
}

// Normalizes prime marks and removes whitespace before matching the DMS formats
fun isDmsCoordinate(input: String?): Boolean {
    if (input == null) return false
    // Curly prime marks become ASCII ' and ", and all whitespace is removed, so "51°30′26″N
    // 7°28′0″E" becomes 51°30'26"N7°28'0"E, which the first pattern accepts because its separating
    // space is optional.
    val coord: String = input.trim { it <= ' ' }.replace("′".toRegex(), "'").replace("″".toRegex(), "\\\"").replace("\\s".toRegex(), "")
    return if (coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S])\\s?(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())) {
        coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S])\\s?(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())
    } else if (coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S]),(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())) {
        coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S]),(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())
    } else if (coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S]),\\s(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())) {
        coord.matches("-?(\\d{1,2})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([N|S]),\\s(\\d{1,3})[:|°](\\d{1,2})[:|'′]?(\\d{1,2}(?:\\.\\d+)?)?[\"|″]([E|W])?".toRegex())
    } else false
}
fun isDecimalCoordinate(input: String?): Boolean {
    if (input == null) return false
    val coord: String = input.trim { it <= ' ' }
    // two decimal numbers separated by a comma
    return coord.matches("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?".toRegex())
}
/**
 * This method returns true if the passed in address conforms to the three word address format
 * (three dot-separated words, optionally prefixed with ///)
 */
fun isThreeWordAddress(text: String): Boolean {
    val string = text.trim { it <= ' ' }
    // \p{L} accepts letters from any script, so "///alpha.beta.gamma" and "alpha.beta.gamma" pass,
    // while "alpha.beta" or words containing digits or hyphens fail.
    val pattern ="^(///)?\\p{L}+\\.\\p{L}+\\.\\p{L}+\$"
    return string.matches(pattern.toRegex())
}
