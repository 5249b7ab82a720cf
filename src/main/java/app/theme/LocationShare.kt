/*
 * Builds a plain-text location share and opens the system chooser for it. A non-empty share_text
 * preference switches from a name-only message to one carrying an Intel map link. For plain
 * "lat,lng" input, the message can also get the formatCoordinates output and a what3words line
 * from AppUtils.convertToWords. The what3words lookup runs in a Default-dispatcher coroutine that
 * opens the chooser itself, so that path returns early. The other paths build sendIntent and start
 * it at the end, and every path uses the same subject and chooser title.
 */
package app.theme

import android.app.Activity
import android.content.Intent
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import net.dalsaro.intellox.R
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

object LocationShare {
    @JvmStatic
    fun shareLocation(activity: Activity, locationName: String, loc_list1: String, zoom: String?) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // This value is only tested for emptiness; its content never reaches the message, because
        // the other branch overwrites it.
        var share_text = sharedPref.getString("share_text", "")
        // Defaults: coordinates and what3words on, what3words shown as a /// line rather than a
        // w3w.co link, language en.
        val share_dms = sharedPref.getBoolean("share_dms_coordinates", true)
        val share_w3w = sharedPref.getBoolean("share_what3words", true)
        val share_w3w_lang = sharedPref.getString("default_w3w_language", "en")
        val share_w3w_link = sharedPref.getBoolean("share_what3words_link", false)
        val loc_list: Array<String>
        // A one-element array holding the message body as it grows; the what3words coroutine
        // rewrites this same slot before sharing.
        val pResults = arrayOf("")
        val sendIntent: Intent
        
        if (share_text == "") {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // Each chooser on every path gets this subject: app_name, a dash, then the share
            // string.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.getString(net.dalsaro.intellox.R.string.share)
            )
            // share_text is empty here, so the body holds only locationName plus whitespace that
            // trimIndent keeps.
            share_text = "\n$locationName\n     $share_text\n     ".trimIndent()
            intent.putExtra(Intent.EXTRA_TEXT, share_text)
            intent.type = "text/plain"
            sendIntent = Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
            
        } else {
            // A loc_list1 containing either Intel URL is passed through as a link; anything else
            // is taken as "lat,lng" and wrapped in an Intel URL.
            val pat = Pattern.compile("https://intel.ingress.com/intel")
            val m = pat.matcher(loc_list1)
            val pat1 = Pattern.compile("https://ingress.com/intel")
            val m1 = pat1.matcher(loc_list1)
            
            val isLink = m.find() || m1.find()
            if (!isLink) {
                pResults[0] = "https://intel.ingress.com/intel?ll=$loc_list1&z=$zoom${'\n'}"
            } else {
                // trimIndent drops the blank first and last lines, leaving loc_list1 plus one
                // newline, the same ending as the built URL.
                pResults[0] = "\n                    $loc_list1\n\n                    ".trimIndent()
            }
            
            // Links get no extra lines. Here loc_list1 must hold at least two comma-separated
            // numbers, or parsing throws before any chooser opens.
            if (!isLink && (share_dms || share_w3w)) {
                loc_list = loc_list1.split(",").toTypedArray()
                val lat = java.lang.Double.parseDouble(loc_list[0])
                val lng = java.lang.Double.parseDouble(loc_list[1])
                
                if (share_dms) {
                    val coordinates = arrayOf(AppUtils.formatCoordinates(lat, lng))
                    // Once trimIndent strips the shared indent, the URL's trailing newline becomes
                    // a blank line before the formatted coordinates.
                    pResults[0] = "\n                        ${pResults[0]}\n                        ${coordinates[0]}\n                        ".trimIndent()
                }
                
                if (share_w3w) {
                    // convertToWords runs off the main thread; the chooser is then started on Main
                    // inside withContext.
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            val words = AppUtils.convertToWords(lat, lng, share_w3w_lang, activity)
                            if (share_w3w_link) {
                                pResults[0] = "\n                                ${pResults[0]}\n                                http://w3w.co/$words\n\n                                ".trimIndent()
                            } else {
                                pResults[0] = "\n                                ${pResults[0]}\n                                ///$words\n\n                                ".trimIndent()
                            }
                            
                            withContext(Dispatchers.Main) {
                                val intent = Intent()
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.applicationContext.getString(net.dalsaro.intellox.R.string.share)
                                )
                                intent.putExtra(Intent.EXTRA_TEXT, "\n$locationName\n     ${pResults[0]}\n     ".trimIndent())
                                intent.type = "text/plain"
                                activity.startActivity(
                                    Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
                                )
                            }
                        } catch (e: IOException) {
                            // On an IOException or JSONException the chooser still opens, with the
                            // text built before the what3words step.
                            e.printStackTrace()
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.getString(net.dalsaro.intellox.R.string.share)
                            )
                            intent.putExtra(Intent.EXTRA_TEXT, "\n$locationName\n     ${pResults[0]}\n     ".trimIndent())
                            intent.type = "text/plain"
                            activity.startActivity(
                                Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.getString(net.dalsaro.intellox.R.string.share)
                            )
                            intent.putExtra(Intent.EXTRA_TEXT, "\n$locationName\n     ${pResults[0]}\n     ".trimIndent())
                            intent.type = "text/plain"
                            activity.startActivity(
                                Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
                            )
                        }
                    }
                    // Return early: the coroutine opens its own chooser, and sendIntent is never
                    // assigned on this path.
                    return
                } else {
                    // Coordinates without what3words: the chooser is built right away, and the
                    // body ends with one more newline than on the link path.
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.getString(net.dalsaro.intellox.R.string.share)
                    )
                    share_text = "\n$locationName\n     ${pResults[0]}\n\n     ".trimIndent()
                    intent.putExtra(Intent.EXTRA_TEXT, share_text)
                    intent.type = "text/plain"
                    sendIntent = Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
                }
            } else {
                // Reached for Intel links, and for coordinates when both extras are off; the body
                // is locationName with the link or URL below it.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    activity.applicationContext.resources.getString(R.string.app_name) + " - " + activity.applicationContext.getString(net.dalsaro.intellox.R.string.share)
                )
                
                share_text = "\n$locationName\n     ${pResults[0]}\n     ".trimIndent()
                
                intent.putExtra(Intent.EXTRA_TEXT, share_text)
                intent.type = "text/plain"
                sendIntent = Intent.createChooser(intent, activity.applicationContext.resources.getText(net.dalsaro.intellox.R.string.share_location_to))
            }
        }
        
        // Starts the chooser on every path except the what3words one, which returned early.
        activity.startActivity(sendIntent)
    }
}
