/*
 * Looks up the what3words address for the search position, stores it in ss[0] and in preferences,
 * then posts a subtitle update to the main thread through one of the retry label functions. ss is
 * shared with the caller, and the launched coroutine reads ss[0] when it runs.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences

import app.backup.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.IOException

import org.json.JSONException

suspend fun fetchWhat3WordsAddressRetry(
    ss: Array<String?>,
    fragment: PrimaryFragment,
    setting: String,
    editor: SharedPreferences.Editor,
    what3WordsApiKey: String?
) {
    // On failure ss[0] keeps its old value and the label below is not rendered.
    try {
        // A null searchState or context throws NullPointerException here, outside both catch
        // clauses.
        ss[0] = AppUtils.convertToWords(
            fragment.searchState!!.searchLatitude,
            fragment.searchState!!.searchLongitude,
            setting,
            fragment.context!!
        )
        editor.putString("what3words", ss[0])
        editor.apply()
    } catch (e: IOException) {
        e.printStackTrace()
        return
    } catch (e: JSONException) {
        e.printStackTrace()
        return
    }

    // Either branch renders the same "///" label; only the function called depends on whether a
    // key was passed.
    if (what3WordsApiKey != null) {
        CoroutineScope(Dispatchers.Main).launch {
            showWhat3WordsLabelRetry(ss, fragment)
        }
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            showWhat3WordsLabelRetryFallback(ss, fragment)
        }
    }
}
