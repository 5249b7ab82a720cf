/*
 * Spinner listener that clears three favourite-related preference flags whenever any item is
 * selected, and does nothing when the selection is cleared.
 */
package app.peek

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import app.kml.LocationDatabase
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics

class FavoritesSpinnerListener(
        private val favouriteId: Long,
        private val materialDialog: MaterialDialog,
        private val locationDatabase: LocationDatabase,
        private val position: Int,
        private val activity: Activity,
        private val locationId: Long,
        private val prefEditor: SharedPreferences.Editor,
        private val enabled: Boolean,
        private val firebaseAnal: FirebaseAnalytics
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(arg0: AdapterView<*>?, arg1: View, item_pos: Int, id: Long) {
        prefEditor.putBoolean("changes_in_effect_fav", false)
        prefEditor.putBoolean("delete_in_effect_fav", false)
        prefEditor.putBoolean("settings_in_effect_fav", false)
        // apply() writes the three false values in one asynchronous batch, together with any other
        // edits already pending on this shared editor; without it none of them would be stored.
        prefEditor.apply()
    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {}
}
