package net.dalsaro.intellox.ui.activities

import android.content.Intent
import android.graphics.Color
import android.hardware.SensorEventListener
import android.location.Location
import android.os.Build
import android.os.VibrationEffect
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.location.k_2
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.pluginscalebar.c_2
import es.dmoral.toasty.Toasty
import helpers.LocationHelper
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import app.kml.MapScreenState
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import permissions.LocationAware
import tracking.NavigationListener
import app.backup.AppUtils
import app.backup.SpeedUnits

class Map : AppCompatActivity(), OnMapReadyCallback, MapboxMap.o_2, MapboxMap.p_2, LocationAware, SensorEventListener {

    private var presenter: MapScreenState? = null

    private fun onCloseInfoSheetClick(map: Map, view: View) {
        // VibrationEffect exists only from API 26 (O); older devices fall back to the plain
        // duration overload, 10 ms in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            map.presenter!!.vibrator!!.vibrate(
                VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE)
            )
        } else {
            map.presenter!!.vibrator!!.vibrate(10L)
        }
        map.presenter!!.bottomSheetBehavior!!.I0(true)
        map.presenter!!.sheetOpen = false
        map.presenter!!.infoTextView!!.text = ""
        map.presenter!!.hintName = null
        map.presenter!!.noteName = null
        // The handler ends by re-adding the base sources before the base layers, the same order
        // both style handlers use.
        map.presenter!!.mapboxMap!!.v { style ->
            // Clears the route and icon layers and sources, then rebuilds the base ones
            style.p(LineLayer("route-layer-id", "route-source-id"))
            style.r("route-source-id")
            style.q("route-layer-id")
            style.q("icon-layer-id")
            style.r("icon-source-id")
            map.addSources(style)
            map.addLayers(style)
        }
        // The tapped point is cleared together with hiding the compass image, which M and N show
        // whenever they set a new point.
        map.presenter!!.lastLocation = null
        map.compassImage2!!.clearAnimation()
        map.compassImage2!!.visibility = View.GONE
        map.presenter!!.bottomSheetBehavior!!.Q0(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun onSatelliteStyleClick(map: Map, view: View) {
        map.presenter!!.fabMenu?.m()
        // The overlay is removed before the style switch; the style callback then re-adds markers,
        // route, sources and layers.
        if (map.presenter!!.mapOverlay != null) {
            map.presenter!!.mapOverlay!!.remove()
        }
        map.presenter!!.mapboxMap!!.f0("mapbox://styles/mapbox/satellite-streets-v11") { style ->
            map.presenter!!.mapboxMap!!.d(map)
            map.showMarkerAndRoute(style, false)
            map.addSources(style)
            map.addLayers(style)
        }
    }

    private fun onOutdoorsStyleClick(map: Map, view: View) {
        map.presenter!!.fabMenu?.m()
        if (map.presenter!!.mapOverlay != null) {
            map.presenter!!.mapOverlay!!.remove()
        }
        map.presenter!!.mapboxMap!!.f0("mapbox://styles/mapbox/outdoors-v11") { style ->
            map.presenter!!.mapboxMap!!.d(map)
            map.showMarkerAndRoute(style, true)
            map.addSources(style)
            map.addLayers(style)
        }
    }

    /**
     * Without location permission the activity closes instead of running without it.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            presenter!!.mapboxMap!!.v { style ->
                initStyleLayers(this, style)
            }
        } else {
            Toasty.b(this@Map, getString(R.string.no_permission), Toast.LENGTH_SHORT, true).show()
            finish()
        }
    }

    /**
     * Runs the same steps as N, but also asks for a route when an API key is stored, and sets
     * satelliteView to false.
     */
    override fun M(point: com.mapbox.mapboxsdk.geometry.LatLng): Boolean {
        presenter!!.fabMenu?.m()
        presenter!!.hintName = null
        presenter!!.noteName = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            presenter!!.vibrator!!.vibrate(
                VibrationEffect.createOneShot(
                    10L, VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            presenter!!.vibrator!!.vibrate(10L)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this@Map)
        presenter!!.unitName = prefs.getString("current_location", null)
        // Reset first so no earlier distance stays shown when no "current_location" preference is
        // stored.
        presenter!!.speedName = ""
        moveMarkerTo(point)
        destinationLatLng = LatLng(point.e(), point.f())
        presenter!!.lastLocation = Location("")
        presenter!!.lastLocation!!.latitude = point.e()
        presenter!!.lastLocation!!.longitude = point.f()
        compassImage2!!.visibility = View.VISIBLE
        presenter!!.tagName = prefs.getString("mapbox_api_key", null)
        // A route is requested only for a non-empty key; otherwise the missing-key text goes into
        // noteName.
        if (presenter!!.tagName != null && presenter!!.tagName!!.isNotEmpty()) {
            requestRoute(travelMode, true, presenter!!.tagName!!)
        } else {
            presenter!!.noteName = "\n" + getString(R.string.mapbox_api_key_missing)
        }
        // The distance is computed only when a current location string is stored; otherwise
        // speedName stays empty.
        if (presenter!!.unitName != null) {
            val distance = AppUtils.distanceBetween(
                presenter!!.unitName!!, point.e().toString() + "," + point.f().toString()
            )
            when {
                // When isFollowingLocation is true, distances are shown in feet and miles rather
                // than metres and kilometres.
                presenter!!.isFollowingLocation -> {
                    val df0 = DecimalFormat("######")
                    val df1 = DecimalFormat("#####")
                    val distanceFeet = SpeedUnits.metersToFeet(distance)
                    // 5280 ft is one mile. Neither pattern has fraction digits, so 8046 m reads as
                    // "5 miles" and 300 m as "984 ft".
                    presenter!!.speedName = if (distanceFeet > 5280.0) {
                        val miles = SpeedUnits.feetToMiles(distanceFeet)
                        df1.format(miles) + " miles"
                    } else {
                        df0.format(distanceFeet) + " ft"
                    }
                }
                // toInt truncates, so 1999 m shows "1 km", while exactly 1000 m stays "1000 m".
                distance > 1000 -> presenter!!.speedName = "${(distance / 1000).toInt()} km"
                else -> presenter!!.speedName = "${distance.toInt()} m"
            }
        }
        presenter!!.satelliteView = false
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        intent.putExtra("net.dalsaro.intellox.RECEIVER", presenter!!.addressReceiver)
        intent.putExtra(
            "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
            2
        )
        // Both coordinates go in as Double extras; FETCH_TYPE_EXTRA is 2 in both tap handlers.
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", point.e().toString().toDouble()
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", point.f().toString().toDouble()
        )
        startService(intent)
        return true
    }

    /**
     * Unlike M, this rebuilds the route style first, never requests a route, and sets
     * satelliteView to true.
     */
    override fun N(point: com.mapbox.mapboxsdk.geometry.LatLng): Boolean {
        presenter!!.fabMenu?.m()
        presenter!!.mapboxMap!!.v { style ->
            setupRouteStyleOnLoad(this, style)
        }
        presenter!!.hintName = null
        presenter!!.noteName = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            presenter!!.vibrator!!.vibrate(
                VibrationEffect.createOneShot(
                    10L, VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            presenter!!.vibrator!!.vibrate(10L)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this@Map)
        presenter!!.unitName = prefs.getString("current_location", null)
        presenter!!.speedName = ""
        moveMarkerTo(point)
        destinationLatLng = LatLng(point.e(), point.f())
        presenter!!.lastLocation = Location("")
        presenter!!.lastLocation!!.latitude = point.e()
        presenter!!.lastLocation!!.longitude = point.f()
        compassImage2!!.visibility = View.VISIBLE
        if (presenter!!.unitName != null) {
            val distance = AppUtils.distanceBetween(
                presenter!!.unitName!!, point.e().toString() + "," + point.f().toString()
            )
            if (presenter!!.isFollowingLocation) {
                val df0 = DecimalFormat("######")
                val df1 = DecimalFormat("#####")
                val distanceFeet = SpeedUnits.metersToFeet(distance)
                if (distanceFeet > 5280.0) {
                    val miles = SpeedUnits.feetToMiles(distanceFeet)
                    presenter!!.speedName = df1.format(miles) + " miles"
                } else {
                    presenter!!.speedName = df0.format(distanceFeet) + " ft"
                }
            } else {
                if (distance > 1000) {
                    presenter!!.speedName = "${(distance / 1000).toInt()} km"
                } else {
                    presenter!!.speedName = "${distance.toInt()} m"
                }
            }
        }
        presenter!!.satelliteView = true
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        intent.putExtra("net.dalsaro.intellox.RECEIVER", presenter!!.addressReceiver)
        intent.putExtra(
            "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
            2
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", point.e().toString().toDouble()
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", point.f().toString().toDouble()
        )
        startService(intent)
        return true
    }

    override fun onExplanationNeeded(list: MutableList<String>?) {
        Toasty.c(
            this@Map, getString(R.string.description_permissions), Toast.LENGTH_SHORT, true
        ).show()
    }

    /**
     * The map is stored on presenter before its style loads, because the tap and style handlers
     * reach it only through presenter.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        presenter!!.mapboxMap = mapboxMap
        mapboxMap.f0("mapbox://styles/mapbox/streets-v11") { style ->
            configureMapStyle(mapboxMap, this, style)
        }
    }

    private var scaleBar: c_2? = null
    private var mapStyle: Style? = null
    private var compassImage2: ImageView? = null
    private var drivingTrafficRoute: LocationHelper? = null
    private var endIcon: LocationHelper? = null
    private var destinationLatLng: LatLng? = null
    private var travelMode = "walking"
    private var locationComponent: k_2? = null
    private var navigationSystemListener: NavigationListener? = null

    /**
     * Sticky, so the last posted accuracy arrives as soon as this subscribes; MAIN delivery is
     * needed because it updates views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAccuracyUpdate(event: NavigationListener.AccuracyEvent) {
        presenter!!.accuracy = event.accuracy
        val numberFormat = NumberFormat.getNumberInstance()
        // The text is rounded to a whole number in the device locale: 12.6 shows " 13 m".
        numberFormat.maximumFractionDigits = 0
        var speedText = " " + numberFormat.format(event.accuracy) + " m"
        val orange = Color.rgb(255, 165, 0)
        val goodAccuracy = Color.rgb(0, 170, 0)
        if (presenter!!.isFollowingLocation) {
            // Only the text switches to feet; the colour bands below still use metres.
            val distanceFeet = SpeedUnits.metersToFeet(event.accuracy)
            speedText = " " + numberFormat.format(distanceFeet) + " ft"
        }
        // Whole meters: 20 and above red, 10 to 19 orange, 5 to 9 green, below 5 blue
        when {
            // toInt truncates toward zero, so 19.9 m falls in the orange band and 4.9 m in the
            // blue one.
            event.accuracy.toInt() == 20 || event.accuracy.toInt() > 20 -> {
                presenter!!.tagView!!.setTextColor(Color.RED)
            }
            event.accuracy.toInt() == 10 || event.accuracy
                .toInt() in 11..19 -> {
                presenter!!.tagView!!.setTextColor(orange)
            }
            event.accuracy.toInt() == 5 || event.accuracy
                .toInt() in 6..9 -> {
                presenter!!.tagView!!.setTextColor(goodAccuracy)
            }
            event.accuracy.toInt() < 5 -> {
                presenter!!.tagView!!.setTextColor(Color.BLUE)
            }
        }
        presenter!!.tagView!!.text = speedText
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAltitudeUpdate(event: NavigationListener.AltitudeEvent) {
        presenter!!.distance = event.altitude
        var altitudeText = " "
        altitudeText = if (presenter!!.isFollowingLocation) {
            // Locale.ROOT keeps '.' as the decimal separator on every device, with one decimal: 10
            // m shows " 32.8 ft", 12.34 m shows " 12.3 m".
            altitudeText + String.format(
                Locale.ROOT, "%.1f", SpeedUnits.metersToFeet(presenter!!.distance)
            ) + " ft"
        } else {
            altitudeText + String.format(
                Locale.ROOT, "%.1f", presenter!!.distance
            ) + " m"
        }
        presenter!!.baseCoordinatesView!!.text = altitudeText
    }
}
