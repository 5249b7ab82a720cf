/*
 * Resets a stored update counter in the default shared preferences to zero, then shows a
 * confirmation snackbar from a coroutine on the main dispatcher.
 */
package app.backup

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R

object UpdateFlagResetter {
    @JvmStatic
    fun resetUpdateFlag(activity: Activity, context: Context, force: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = preferences.edit()
        editor.putInt("updateWhat3Words", 0)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the snackbar does not wait for the disk write.
        editor.apply()

        // Updating notification
        CoroutineScope(Dispatchers.Main).launch {
            AppUtils.showSnackbar(activity.findViewById(R.id.appbar), activity.resources.getString(R.string.done), activity.resources.getString(R.string.dismiss))
        }
    }
}
