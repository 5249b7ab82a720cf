/*
 * Copies the address's country code, lowercased, into the activity's address text. It then saves
 * that text to the preferences editor under "country_code" and to the location database for the
 * current location id and type. Because both saves read the text back, it must be set first.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.location.Address
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.kml.LocationDatabase
import app.theme.UiStyler
import java.util.Locale

suspend fun countryCodeCoroutine(scope: CoroutineScope, activity: LocationDetailActivity, address: Address, externalNav: Boolean, editor: SharedPreferences.Editor) {
    val database = LocationDatabase.getInstance(activity)
    if (address.countryCode != null) {
        LocationDetailActivity.setAddressText(activity, address.countryCode)
        // Reads back the value just set and lowercases it with the root locale, so "DE" is saved
        // as "de".
        LocationDetailActivity.setAddressText(activity,LocationDetailActivity.getAddressText(activity)!!.lowercase(Locale.ROOT))
        // Launched on the main dispatcher because the flag loader touches views. It is not
        // awaited, so the saves below run without waiting for the flag.
        scope.launch(Dispatchers.Main) { navIndicatorCoroutine(activity) }
    } else {
        // With no code, an empty string is what both stores below receive.
        LocationDetailActivity.setAddressText(activity,"")
        if (externalNav) {
            UiStyler.styleExternalNav(activity)
        }
    }
    editor.putString("country_code", LocationDetailActivity.getAddressText(activity))
    editor.apply()
    database!!.setCountryCode(
        LocationDetailActivity.getLocationId(activity).toInt(), LocationDetailActivity.getAddressText(activity)!!,
        LocationDetailActivity.getLocationType(activity)!!
    )
}
