/*
 * Converts the search position to a what3words address with AppUtils.convertToWords, keeps it in
 * ss[0] and saves it under the "what3words" preference, then shows it as the subtitle on the main
 * thread. ss is a one-slot holder shared with the caller, and the label coroutine reads ss[0] only
 * when it runs.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences

import app.backup.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.IOException

import org.json.JSONException

suspend fun fetchWhat3WordsAddress(
    ss: Array<String?>,
    fragment: PrimaryFragment,
    setting: String,
    editor: SharedPreferences.Editor,
    what3WordsApiKey: String?
) {
    // On an IO or JSON failure nothing is saved and ss[0] keeps its previous value, and no label
    // is shown.
    try {
        // The fragment's search state and context are force-unwrapped, so a null throws
        // NullPointerException, which neither catch handles.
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

    if (what3WordsApiKey != null) {
        // A fresh scope per call means this launch is not cancelled along with the calling
        // coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            showWhat3WordsLabel(ss, fragment)
        }
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            showWhat3WordsLabelFallback(ss, fragment)
        }
    }
}
