/*
 * Copies a geocoded Address into the map's info sheet and then, on the main dispatcher, opens the
 * location sheet, or the save sheet in satellite view. The map is fetched through the receiver's
 * mapRef each time and throws if the reference has been cleared.
 */
package net.dalsaro.intellox.ui.activities

import android.location.Address
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MapAddressResultCoroutine(private val address: Address?, private val receiver: Map.Companion.AddressResultReceiver) {

    fun run(scope: CoroutineScope) {
        receiver.mapRef.get()!!.infoSheet!!.setHeightName(address!!.getAddressLine(0))
        receiver.mapRef.get()!!.infoSheet!!.setAddressName(address.countryCode)
        // The country code replaces the first address line, then is lowercased with Locale.ROOT so
        // the result does not depend on the device locale, for example "IT" becomes "it".
        receiver.mapRef.get()!!.infoSheet!!.setAddressName(receiver.mapRef.get()!!.infoSheet!!.addressName?.lowercase(
                Locale.ROOT))
        val lng = LatLng(address.latitude, address.longitude)
        scope.launch(Dispatchers.Main) {
            if (!receiver.mapRef.get()!!.infoSheet!!.isSatelliteView) {
                receiver.mapRef.get()!!.showLocationSheet(lng)
            } else {
                receiver.mapRef.get()!!.showSaveSheet(lng)
            }
        }
    }
}
