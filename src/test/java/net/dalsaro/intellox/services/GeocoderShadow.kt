package net.dalsaro.intellox.services

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

/**
 * The device's geocoder backend for tests: Robolectric's ShadowGeocoder keeps its answers per instance, and the
 * services make their own Geocoder, so the answers here are shared by every instance.
 */
@Implements(Geocoder::class)
class GeocoderShadow {
    companion object {
        var addresses: List<Address> = emptyList()
        var failure: String? = null

        @JvmStatic fun reset() { addresses = emptyList(); failure = null }
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "latitude/longitude out of range" }
        failure?.let { throw IOException(it) }
        return addresses.take(maxResults)
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        failure?.let { throw IOException(it) }
        return addresses.filter { it.featureName == locationName }.take(maxResults)
    }
}
