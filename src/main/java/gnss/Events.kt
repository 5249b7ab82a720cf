package gnss

import app.gnss.SatelliteInfo

/**
 * Events the GNSS feed (navigation.NavigationListener) posts, sticky, for the Map screen's info
 * sheet.
 */
object Events {
    /** Average C/N0 of the satellites in view, in dB-Hz. */
    class GnssAvgStrengthEvent(val strength: Float)

    /** Satellites used in the fix, of all satellites in view. */
    class GnssCountEvent(val used: Int, val total: Int)

    class GnssEvent(val satellites: List<SatelliteInfo>)

    /** Strongest C/N0 among the satellites in view, in dB-Hz. */
    class GnssStrengthEvent(val strength: Float)

    class LocationUpdate(private val latitude: Double, private val longitude: Double) {
        fun latitude(): Double = latitude
        fun longitude(): Double = longitude
    }

    /** Ground speed in metres per second. */
    class SpeedUpdate(val speed: Float)
}
