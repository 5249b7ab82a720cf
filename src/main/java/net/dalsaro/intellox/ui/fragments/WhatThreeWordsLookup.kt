/*
 * Converts a "lat,lng" string into a three-word address in the user's default language. It saves
 * the address under "what3words" and then invokes a ShowWordsLabel on the main thread. The result
 * also goes back through the one-element array w3WAddress, which ShowWordsLabel receives. An
 * IOException or JSONException is only printed.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences
import app.backup.AppUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

internal suspend fun whatThreeWordsLookup(
    sharedPreferences: SharedPreferences,
    string: String,
    w3WAddress: Array<String?>,
    primaryFragment: PrimaryFragment,
    editor: SharedPreferences.Editor
) {
    try {
        // The language falls back to "en" when no preference is stored.
        val defLanguage =
            sharedPreferences.getString("default_w3w_language", "en")
        // For example, "51.5,-0.12" gives latitude 51.5 and longitude -0.12; a string with fewer
        // than two pieces cannot be read here.
        val split =
            string.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        w3WAddress[0] = AppUtils.convertToWords(
            split[0].toDouble(),
            split[1].toDouble(), defLanguage, primaryFragment.requireContext()
        )
        // The preference is written only after convertToWords returns, so a thrown exception
        // leaves it unchanged.
        editor.putString("what3words", w3WAddress[0])
        editor.apply()
        // For a one-line value, trimIndent removes the raw string's blank first and last lines and
        // its indentation, which leaves the same words.
        w3WAddress[0] = """
                            ${w3WAddress[0]}
                            """.trimIndent()
        CoroutineScope(Dispatchers.Main)
            .launch {
                // A ShowWordsLabel is built with the fragment and the array that now holds the
                // address, and is then invoked.
                ShowWordsLabel(
                    primaryFragment,
                    w3WAddress
                )()
            }
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
