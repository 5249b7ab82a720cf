/*
 * Turns GPS fixes and satellite status reports into sticky EventBus events, so a subscriber that
 * registers late still gets the latest reading. The listener and GNSS callback are created once as
 * fields, so stop removes the same instances that start registered. The listening flag guards
 * against registering twice. Both callbacks run on the main looper.
 */
package navigation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.gnss.SatelliteInfo
import gnss.Events
import org.greenrobot.eventbus.EventBus

/**
 * GNSS and location feed for the Map screen's info sheet. register() takes the location service,
 * start() listens to GPS fixes and the satellite status and posts each reading as a sticky
 * EventBus event (accuracy, altitude, position, speed, satellite list, counts, signal strengths),
 * stop() ends the listening and unregister() also drops the service.
 */
class NavigationListener {

    /** Horizontal accuracy of the last fix in metres. */
    class AccuracyEvent(val accuracy: Float)

    /** Altitude of the last fix in metres. */
    class AltitudeEvent(val altitude: Double)

    /**
     * Stays null until register, and is set back to null by unregister.
     */
    private var locationManager: LocationManager? = null
    /**
     * True only between a start that registered both callbacks and the next stop.
     */
    private var listening = false

    private val locationListener = LocationListener { location -> onLocation(location) }

    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            onStatus(status)
        }
    }

    /**
     * The service is fetched only once; later calls keep the first manager.
     */
    fun register(activity: Activity) {
        if (locationManager == null) {
            locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
    }

    /**
     * stop runs first, while the manager is still known, so both callbacks are removed from it.
     */
    fun unregister() {
        stop()
        locationManager = null
    }

    fun start(activity: Activity) {
        register(activity)
        val manager = locationManager ?: return
        // start returns without listening when there is no manager, when it is already listening,
        // when there is no GPS provider, or when fine location permission is missing. A later call
        // tries again.
        if (listening || !manager.allProviders.contains(LocationManager.GPS_PROVIDER)) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Fixes arrive at most about once a second, with no minimum distance between them.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        manager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
        listening = true
    }

    fun stop() {
        if (!listening) return
        locationManager?.removeUpdates(locationListener)
        locationManager?.unregisterGnssStatusCallback(gnssCallback)
        listening = false
    }

    private fun onLocation(location: Location) {
        val bus = EventBus.getDefault()
        bus.postSticky(Events.LocationUpdate(location.latitude, location.longitude))
        if (location.hasAccuracy()) bus.postSticky(AccuracyEvent(location.accuracy))
        if (location.hasAltitude()) bus.postSticky(AltitudeEvent(location.altitude))
        // Speed is posted on every fix, as 0 when the fix has none, while accuracy and altitude
        // are posted only when known.
        bus.postSticky(Events.SpeedUpdate(if (location.hasSpeed()) location.speed else 0f))
    }

    private fun onStatus(status: GnssStatus) {
        val satellites = ArrayList<SatelliteInfo>()
        var used = 0
        var strongest = 0f
        for (i in 0 until status.satelliteCount) {
            satellites.add(
                SatelliteInfo(
                    status.getSvid(i).toFloat(),
                    status.getCn0DbHz(i),
                    status.getAzimuthDegrees(i),
                    status.getElevationDegrees(i),
                    constellationName(status.getConstellationType(i))
                )
            )
            if (status.usedInFix(i)) used++
            strongest = maxOf(strongest, status.getCn0DbHz(i))
        }
        // For signals 30, 40 and 20 dB-Hz, the average is 30 and the strongest is 40. With no
        // satellites, both are 0.
        val average = if (satellites.isEmpty()) 0f else satellites.map { it.signal }.average().toFloat()
        val bus = EventBus.getDefault()
        bus.postSticky(Events.GnssEvent(satellites))
        // The total counts every satellite in the report, not only those used in the fix.
        bus.postSticky(Events.GnssCountEvent(used, status.satelliteCount))
        bus.postSticky(Events.GnssStrengthEvent(strongest))
        bus.postSticky(Events.GnssAvgStrengthEvent(average))
    }

    /** The constellation names SatelliteListAdapter shows a flag for. */
    private fun constellationName(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS -> "NAVSTAR"
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_BEIDOU -> "BEIDOU"
        GnssStatus.CONSTELLATION_GALILEO -> "GALILEO"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
        else -> "UNKNOWN"
    }
}
