/*
 * Builds a plain-text description of a location, shows it in a TextView and keeps it in default
 * shared preferences under "share_text", then sends text through the Android share chooser.
 * shareLocation accepts either an Intel map URL carrying an "ll" query value or a bare "lat,lng"
 * pair. It adds a DMS line, a what3words line and, for bare pairs, a plus-codes link, according to
 * three sharing preferences. startShare reads "share_text" back and rebuilds a text itself only
 * when nothing is stored, so shareLocation has to run first for its stored text to be used.
 */
package app.peek

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import java.io.IOException
import java.util.regex.Pattern
import org.json.JSONException

/**
 * Builds the text used to share a location and starts the share flow.
 */
object LocationShareHelper {

    /**
     * Fills [text] with the location details and stores the resulting share text
     * under "share_text".
     */
    @JvmStatic
    fun shareLocation(
        context: Context?,
        text: TextView,
        coords: String,
        zoom: String,
        what3words: String?,
        location_name: String,
        real_address: String,
        w3wFormatted: String?
    ) {
        // context is asserted non-null here, so a null context throws before any preference is
        // read. This one editor is used for every write of share_text below, including the writes
        // made inside the coroutines.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context!!)
        val editor = sharedPref.edit()

        // By default the DMS line and the what3words line are on and the what3words link form is
        // off, so a fresh install shares "///words" rather than a w3w.co URL.
        val dmscoord = sharedPref.getBoolean("share_dms_coordinates", true)
        val w3wbol = sharedPref.getBoolean("share_what3words", true)
        val w3wlinkbool = sharedPref.getBoolean("share_what3words_link", false)

        var shareText: String? = null
        // Either Intel prefix found anywhere in coords selects the URL branch; otherwise coords is
        // treated as a bare "lat,lng" pair.
        val pmatcher = Pattern.compile("https://intel.ingress.com/intel")
        val matcher = pmatcher.matcher(coords)
        val pmatcher1 = Pattern.compile("https://ingress.com/intel")
        val matcher1 = pmatcher1.matcher(coords)

        if (matcher.find() || matcher1.find()) {
            // The name is written once when it equals the address. trimIndent drops the leading
            // and trailing blank lines and the five-space indent, so name "Cafe", address "Main
            // St" and coords U give "Cafe\nMain St\n\nU\n".
            val locationText = (if (location_name == real_address)
                "\n     " + real_address + "\n\n     " + coords + "\n\n     "
            else
                "\n     " + location_name + "\n     " + real_address + "\n\n     " + coords + "\n\n     ").trimIndent()
            text.text = locationText
            shareText = locationText

            // The same two prefixes are tested again, so inside this branch this test always
            // succeeds and only the "ll" extraction decides whether locationarray is null.
            val pmatcher2 = Pattern.compile("https://intel.ingress.com/intel")
            val matcher2 = pmatcher2.matcher(coords)
            val pmatcher3 = Pattern.compile("https://ingress.com/intel")
            val matcher3 = pmatcher3.matcher(coords)

            val locationarray = if (matcher2.find() || matcher3.find()) {
                // Take the value of the "ll" query parameter
                val pattern = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                // The lazy match stops before the next '&', '?' or the end of the string; for
                // "...intel?ll=51.5,-0.12&z=17" the group is "?ll=51.5,-0.12".
                val matcherqmark = pattern.matcher(coords)

                // substring(4) then yields "51.5,-0.12". With no "ll" parameter, locationarray is
                // null and only the base text is stored.
                if (matcherqmark.find()) {
                    // Skip the "?ll=" / "&ll=" prefix
                    matcherqmark.group(0)?.substring(4)
                } else null
            } else null

            if (locationarray != null && (dmscoord || w3wbol)) {
                val parts = locationarray.split(",").toTypedArray()
                val latitude: Double = parts[0].toDouble()
                val longitude: Double = parts[1].toDouble()
                if (dmscoord) {
                    // The AppUtils DMS text goes to both the TextView and shareText. trimIndent
                    // reduces the appended piece to "\n" plus the DMS string, which follows the
                    // base text's trailing newline and leaves a blank line before it.
                    val dmsago = AppUtils.formatCoordinates(latitude, longitude)

                    text.append("\n\n    $dmsago\n    ".trimIndent())

                    shareText = (
                        "\n                            " + shareText + "\n                            " + dmsago + "\n                            "
                    ).trimIndent()
                }

                if (w3wbol) {
                    // The passed words are used only when w3wFormatted is non-null and what3words
                    // is non-empty; otherwise the value stored under "what3words_details" is read.
                    val what3wordslink: String? =
                        if (w3wFormatted != null && !what3words.isNullOrEmpty()) what3words
                        else sharedPref.getString("what3words_details", "")

                    // The link form adds a w3w.co URL line, and the other form adds the words
                    // prefixed with "///".
                    if (w3wlinkbool) {
                        text.append("\nhttps://w3w.co/$what3wordslink\n")

                        shareText = (
                            "\n                                " + shareText + "\n                                https://w3w.co/" + what3wordslink + "\n\n                                "
                        ).trimIndent()
                    } else {
                        text.append("\n///$what3wordslink\n")

                        shareText = (
                            "\n                                " +
                                    shareText +
                                    "\n                                ///" +
                                    what3wordslink +
                                    "\n\n                                "
                        ).trimIndent()
                    }
                } else {
                    // With what3words off, only a trailing newline is added to the view and to
                    // shareText.
                    text.append("\n")
                    shareText = (
                        "\n                            " +
                                shareText +
                                "\n\n                            "
                    ).trimIndent()
                }
            }

            // In this branch share_text is written once, after all additions. apply() updates the
            // in-memory preferences at once and persists them in the background.
            editor.putString("share_text", shareText)
            editor.apply()
        } else {
            val cookiecoord = "https://intel.ingress.com/intel?ll=$coords&z=$zoom"
            val locationText = (if (location_name == real_address)
                "\n     " + real_address + "\n\n     " + cookiecoord + "\n\n     "
            else
                "\n     " + location_name + "\n     " + real_address + "\n\n     " + cookiecoord + "\n\n     ").trimIndent()
            text.text = locationText
            shareText = locationText
            editor.putString("share_text", shareText)
            editor.apply()

            // In this branch share_text is written with the base text first and again inside the
            // coroutines below once the extra lines are added.
            if (dmscoord || w3wbol) {
                // Here coords itself must be "lat,lng"; a missing comma or a non-numeric part
                // throws.
                val latlong = coords.split(",").toTypedArray()
                val latitude: Double = latlong[0].toDouble()
                val longitude: Double = latlong[1].toDouble()

                if (dmscoord) {
                    // The DMS line is added synchronously before either coroutine is launched, so
                    // it always comes before the plus-code and what3words lines.
                    val dmsago = AppUtils.formatCoordinates(latitude, longitude)

                    text.append("\n\n    $dmsago\n    ".trimIndent())

                    shareText = (
                        "\n                        " + shareText + "\n                        " + dmsago + "\n                        "
                    ).trimIndent()
                }

                // The plus code is resolved in the background and added on the main thread
                GlobalScope.launch(Dispatchers.IO) {
                    // On IOException or JSONException the stack trace is printed and no plus-code
                    // line is added to the view or to share_text.
                    try {
                        val plusago = AppUtils.fetchPlusCode(
                            latitude.toString().toDouble(),
                            longitude.toString().toDouble()
                        )
                        // The view update and this write of share_text run on the main thread,
                        // after the fetch has returned.
                        launch(Dispatchers.Main) {
                            text.append("https://plus.codes/$plusago")
                            shareText = (
                                "\n                            " + shareText + "\n                            https://plus.codes/" + plusago + "\n                            "
                            ).trimIndent()
                            editor.putString("share_text", shareText)
                            editor.apply()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // This block runs on Dispatchers.IO alongside the plus-code lookup, so the order
                // of the what3words and plus-code additions is not fixed. Each block stores
                // share_text after its own addition.
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    if (w3wbol) {
                        // Unlike the URL branch, this check also requires what3words to be
                        // non-blank after trimming characters up to ' ' before the passed words
                        // are used.
                        val what3wordslink: String? =
                            if (w3wFormatted != null && !what3words.isNullOrEmpty() &&
                                what3words.trim { it <= ' ' }.isNotEmpty()
                            ) what3words
                            else sharedPref.getString("what3words_details", "")

                        if (w3wlinkbool) {
                            text.append("\nhttps://w3w.co/$what3wordslink\n")

                            shareText = (
                                "\n                            " + shareText + "\n                            https://w3w.co/" + what3wordslink + "\n\n                            "
                            ).trimIndent()
                        } else {
                            text.append("\n///$what3wordslink\n")

                            shareText = (
                                "\n                            " + shareText + "\n                            ///" + what3wordslink + "\n\n                            "
                            ).trimIndent()
                        }
                    } else {
                        text.append("\n")
                        shareText = ("\n                        " + shareText + "\n\n                        ").trimIndent()
                    }
                    // This write holds the what3words or newline addition, plus the plus-code link
                    // only if that coroutine has already appended it to shareText.
                    editor.putString("share_text", shareText)
                    editor.apply()
                }
            }
        }
    }

    /**
     * Opens the system share chooser with the stored share text, or builds
     * the text from the given location when none is stored yet.
     */
    @JvmStatic
    fun startShare(
        context: Context,
        coords: String,
        zoom: String,
        what3words: String?,
        location_name: String,
        real_address: String,
        w3wFormatted: String?
    ) {
        // cookielocqmark starts as coords, so bare "lat,lng" input is parsed directly. For an
        // Intel URL it is replaced by the extracted "ll" value or by null.
        var cookielocqmark: String? = coords
        var what3wordslink: String? = what3words
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // A stored share_text, normally left by shareLocation, is sent unchanged, and the location
        // arguments are then not used for the text.
        val shareText = sharedPref.getString("share_text", null)
        val dmscoord = sharedPref.getBoolean("share_dms_coordinates", true)
        val w3wbol = sharedPref.getBoolean("share_what3words", true)
        val w3wlinkbool = sharedPref.getBoolean("share_what3words_link", false)

        val shareIntent = if (shareText == null) {
            var translatedShareText: String
            val pmatcher2 = Pattern.compile("https://intel.ingress.com/intel")
            val matcher2 = pmatcher2.matcher(coords)
            val pmatcher3 = Pattern.compile("https://ingress.com/intel")
            val matcher3 = pmatcher3.matcher(coords)

            if (!matcher2.find() && !matcher3.find()) {
                // Bare coordinates become an Intel URL ending in a newline.
                translatedShareText = "https://intel.ingress.com/intel?ll=$coords&z=$zoom\n"
            } else {
                translatedShareText = ("\n                    " + coords + "\n\n                    ").trimIndent()

                // Take the value of the "ll" query parameter
                val patternqmark = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                // The "ll" value is extracted from the trimmed URL as in shareLocation. Without
                // one, cookielocqmark is null and no DMS or what3words line is added.
                val matcher = patternqmark.matcher(translatedShareText)

                cookielocqmark = if (matcher.find()) {
                    // Skip the "?ll=" / "&ll=" prefix
                    matcher.group(0)?.substring(4)
                } else null
            }

            if (cookielocqmark != null && (dmscoord || w3wbol)) {
                val latlong = cookielocqmark.split(",").toTypedArray()
                val latitude = latlong[0].toDouble()
                val longitude = latlong[1].toDouble()

                if (dmscoord) {
                    val dms = AppUtils.formatCoordinates(latitude, longitude)
                    translatedShareText = (
                        "\n                            " + translatedShareText + "\n                            " + dms + "\n                            "
                    ).trimIndent()
                }

                if (w3wbol) {
                    // The passed words are kept only when w3wFormatted is non-null and what3words
                    // is non-blank; otherwise what3wordslink is read from "what3words_details".
                    if (!(w3wFormatted != null && !what3words.isNullOrEmpty() &&
                                what3words.trim { it <= ' ' }.isNotEmpty())
                    ) {
                        what3wordslink = sharedPref.getString("what3words_details", "")
                    }
                    // The link form appends an http w3w.co URL line. The other form adds the words
                    // on their own line with no "///" prefix.
                    translatedShareText = if (w3wlinkbool) {
                        translatedShareText + "\nhttp://w3w.co/" + what3wordslink + "\n"
                    } else {
                        ("\n     " + translatedShareText + "\n     " + what3wordslink + "\n\n     ").trimIndent()
                    }
                } else {
                    translatedShareText = ("\n                            " + translatedShareText + "\n\n                            ").trimIndent()
                }
            }

            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(net.dalsaro.intellox.R.string.app_name) + " - " + context.getString(
                    R.string.share
                )
            )
            // Name and address are placed before the rebuilt text, with the name left out when it
            // equals the address, in the same layout that shareLocation shows.
            intent.putExtra(
                Intent.EXTRA_TEXT,
                if (location_name == real_address)
                    ("\n     " + real_address + "\n\n     " + translatedShareText + "\n     ").trimIndent()
                else
                    ("\n     " + location_name + "\n     " + real_address + "\n\n     " + translatedShareText + "\n     ").trimIndent()
            )
            intent.setType("text/plain")
            // Both branches build the same plain-text send intent wrapped in a chooser titled
            // share_location_to; they differ only in EXTRA_TEXT.
            Intent.createChooser(
                intent,
                context.resources.getText(R.string.share_location_to)
            )
        } else {
            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(net.dalsaro.intellox.R.string.app_name) + " - " + context.getString(
                    R.string.share
                )
            )
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.setType("text/plain")
            Intent.createChooser(
                intent,
                context.resources.getText(R.string.share_location_to)
            )
        }
        context.startActivity(shareIntent)
    }
}
