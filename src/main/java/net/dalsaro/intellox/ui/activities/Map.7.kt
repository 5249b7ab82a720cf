package net.dalsaro.intellox.ui.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.maps.n_2
import com.mapbox.mapboxsdk.maps.r_2
import gnss.Events.GnssAvgStrengthEvent
import gnss.Events.GnssCountEvent
import gnss.Events.GnssEvent
import gnss.Events.GnssStrengthEvent
import gnss.Events.LocationUpdate
import gnss.Events.SpeedUpdate
import java.util.Locale
import location.LocationAware
import app.kml.MapScreenState
import app.kml.SatelliteData
import app.kml.SatelliteInfo
import net.dalsaro.intellox.R
import net.dalsaro.intellox.data.adapters.SatsRecyclerViewAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import signal.signalLevel
import app.backup.AppUtils
import app.backup.DistanceTracker
import app.backup.SpeedSmoother
import app.backup.SpeedUnits

/**
 * Map screen activity; each GNSS and sensor callback writes into presenter, so presenter must be
 * set before any event arrives.
 */
class Map : AppCompatActivity(), r_2, n_2.o_2, n_2.p_2, LocationAware, SensorEventListener {
    private var presenter: MapScreenState? = null
    private var mapState: DistanceTracker = DistanceTracker()
    private lateinit var kalmanFilter: SpeedSmoother

    /**
     * Sticky main-thread subscription: on registering, EventBus delivers the last event of each
     * type, so the views fill at once.
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onGnssAvgStrengthEvent(event: GnssAvgStrengthEvent) {
        // Views inside the bottom sheet only update while loading and the sheet is expanded, so a
        // collapsed sheet skips the work.
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val level = signalLevel(event.strength.toInt())
            val gnssStrengthAvgText = " " + level
            // Set the color of the text based on signal strength value
            val orange = Color.rgb(255, 165, 0)
            val green = Color.rgb(0, 170, 0)
            // Level 1–15 shows red, 16–20 orange, 21–30 green, and above 30 blue; zero or negative
            // falls back to the secondary text colour.
            val color = when (level) {
                in 1..15 -> Color.RED
                in 16..20 -> orange
                in 21..30 -> green
                else -> if (level > 30) Color.BLUE else getColor(R.color.sec_text)
            }
            presenter!!.etaView!!.setTextColor(color)
            presenter!!.etaView!!.setText(gnssStrengthAvgText)
        }
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onGnssCountEvent(event: GnssCountEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val gnssCountString =
                " ${event.used} / ${event.total}"
            presenter!!.bearingView!!.text = gnssCountString
        }
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onGnssEvent(event: GnssEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            // The adapter is created on the first event only; after that the list is swapped in
            // place, so scrolling is kept.
            if (presenter!!.recyclerView!!.getAdapter() == null) {
                presenter!!.recyclerView!!.layoutManager = LinearLayoutManager(this)
                presenter!!.recyclerView!!.adapter =
                    SatsRecyclerViewAdapter(
                        this,
                        resources,
                        event.satellites
                    )
            } else {
                (presenter!!.recyclerView!!.getAdapter() as SatsRecyclerViewAdapter).updateSatellites(
                    event.satellites
                )
            }
            // Calculate the average signal strength from the received GNSS data
            val satellites = event.satellites
            // average() of an empty satellite list gives NaN, so SatelliteInfo can carry NaN when
            // no satellites are reported.
            val averageSnr = satellites.map { it.snr }.average().toFloat()
            presenter!!.cameraPosition = SatelliteInfo(satellites.size, averageSnr)

            // Display the satellites on the sky view
            val satelliteDataList =
                satellites.map { SatelliteData(it.azimuth, it.elevation, it.snr, it.prn) }
            presenter!!.skyView!!.setSatellites(
                satelliteDataList,
                presenter!!.azimuth,
                presenter!!.isCompassEnabled
            )
        }
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onGnssStrengthEvent(event: GnssStrengthEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val gnssStrengthString =
                " " + signalLevel(
                    event.strength.toInt()
                )
            presenter!!.gnssStrengthView!!.text = gnssStrengthString
        }
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onLocationUpdate(event: LocationUpdate) {
        presenter!!.latitude = event.latitude()
        presenter!!.longitude = event.longitude()

        val distanceView = presenter!!.distanceView
        // Either coordinate being exactly 0.0 counts as no fix, and the saved "current_location"
        // string is shown instead.
        val locString = if (presenter!!.longitude == 0.0 || presenter!!.latitude == 0.0) {
            // No fix yet: fall back to the last saved location
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            presenter!!.unitName = prefs.getString("current_location", null)
            if (presenter!!.unitName == null) {
                distanceView!!.text = getString(R.string.no_cookie_location)
                return
            }
            // The saved value must hold "lat,lon" with both parts parseable as doubles.
            val coords = presenter!!.unitName!!.split(",".toRegex()).toTypedArray()
            val lat = coords[0].toDouble()
            val lon = coords[1].toDouble()
            val formattedCoords = AppUtils.formatCoordinates(lat, lon)
            """
                ${presenter!!.unitName}
                $formattedCoords
                """.trimIndent()
        } else {
            """
            ${presenter!!.latitude}, ${presenter!!.longitude}
            ${AppUtils.formatCoordinates(presenter!!.latitude, presenter!!.longitude)}
            """.trimIndent()
        }
        distanceView!!.text = locString
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onSpeedUpdate(event: SpeedUpdate) {
        // Holds the smoothed speed in m/s, not a bearing; it stays 0 when the accuracy check
        // fails, so speed then reads 0.
        var azimuth = 0f
        val newSpeed = event.speed
        val accuracy = presenter!!.accuracy
        // Only track speed and distance while the fix is accurate enough
        if (!(accuracy > 9.0f)) {
            if (isZoomedEnough()) {
                // The speed filter only runs here, so it sees samples from accurate, zoomed-in
                // updates only.
                azimuth = kalmanFilter.filter(newSpeed)
                presenter!!.azimuth = azimuth

                // Add location to mapState
                val location = Location("")
                location.latitude = presenter!!.latitude
                location.longitude = presenter!!.longitude
                // Each accepted update adds one point, so the total grows only while this branch
                // runs.
                mapState.addLocation(location)

                // Format the travelled distance in miles or kilometres
                val displayDistance =
                    if (presenter!!.isFollowingLocation) mapState.getTotalDistance() * KM_TO_MILES else mapState.getTotalDistance()
                // isFollowingLocation selects imperial units throughout; for example, 10 km total
                // shows as " 6.2 miles".
                val unit = if (presenter!!.isFollowingLocation) "miles" else "km"

                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format("%.1f", displayDistance) + " " + unit

                presenter!!.noteView!!.text = buffer
            }
        }
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale; 10 m/s shows
        // as about 22 mph or 36 km/h.
        if (presenter!!.isFollowingLocation) {
            presenter!!.speedView!!.text =
                "${' '}${String.format(Locale.ROOT, "%.0f", SpeedUnits.mpsToMph(azimuth))}${' '}${resources.getString(R.string.mph)}"
        } else {
            presenter!!.speedView!!.text =
                "${' '}${String.format(Locale.ROOT, "%.0f", SpeedUnits.mpsToKph(azimuth))}${' '}${resources.getString(R.string.km_h)}"
        }
        // The coordinates are rewritten here too, so the expanded sheet follows speed updates as
        // well as location updates.
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val locString =
                """
                ${presenter!!.latitude}, ${presenter!!.longitude}
                ${
                    AppUtils.formatCoordinates(
                        presenter!!.latitude,
                        presenter!!.longitude
                    )
                }
                """.trimIndent()

            presenter!!.distanceView!!.text = locString

            // Update UI based on follow location state
            if (presenter!!.isFollowingLocation) {
                // The gauge unit is set before speedTo so the needle and label agree after the
                // units are switched.
                presenter!!.speedGauge!!.unit = resources.getString(R.string.mph)
                presenter!!.speedGauge!!.speedTo(SpeedUnits.mpsToMph(azimuth))

                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format(
                        Locale.ROOT,
                        "%.1f",
                        SpeedUnits.metersToFeet(presenter!!.distance)
                    ) + " ft"
                presenter!!.addressText!!.text = buffer
            } else {
                presenter!!.speedGauge!!.unit = resources.getString(R.string.km_h)
                presenter!!.speedGauge!!.speedTo(SpeedUnits.mpsToKph(azimuth))

                // Format the distance according to unit
                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format(
                        Locale.ROOT,
                        "%.1f",
                        presenter!!.distance
                    ) + " m"

                // Update UI
                presenter!!.addressText!!.text = buffer
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int
    ) {
        // The label is rebuilt on every accuracy change, even when the sheet is hidden; unknown
        // status values give an empty string.
        presenter!!.endAddress = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "&nbsp;<font color='#FF0000'>" +
                    presenter!!.unreliableLabel + "</font>"

            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "&nbsp;<font color='#FFA500'>" +
                    presenter!!.placeName + "</font>"

            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "&nbsp;<font color='#FFB377'>" +
                    presenter!!.addressName2 + "</font>"

            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "&nbsp;<font color='#00AA00'>" +
                    presenter!!.startAddress + "</font>"

            else -> ""
        }

        // Legacy HTML mode renders the font colour tags and the leading &nbsp; in the subtitle.
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            presenter!!.subtitleView!!.text =
                HtmlCompat.fromHtml(
                    presenter!!.endAddress ?: "",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        }
    }

    companion object {
        /**
         * Kilometres to miles; 1 km is about 0.62 miles.
         */
        private const val KM_TO_MILES = 0.621371
    }
}
