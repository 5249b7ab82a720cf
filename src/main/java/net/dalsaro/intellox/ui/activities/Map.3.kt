package net.dalsaro.intellox.ui.activities

import android.content.Intent
import android.graphics.Color
import android.hardware.SensorEventListener
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.BitmapUtils
import com.mapbox.pluginscalebar.ScaleBarOptions
import directions.RouteResponse
import errors.ServiceException
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit
import location.LocationAware
import navigation.NavigationListener
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.LocationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import routing.RouteRequest
import app.kml.MapScreenState
import app.backup.AppUtils
import app.backup.FormatUtils
import app.backup.SpeedUnits

class Map : AppCompatActivity(), OnMapReadyCallback, MapboxMap.o_2, MapboxMap.p_2, LocationAware,
    SensorEventListener {

    private var imageView: ImageView? = null
    private var destinationLatLng: LatLng? = null

    private var scaleBars: Array<ScaleBarOptions?>?=null

    private var mapStyle: Style? = null

    private var cameraHelper: RouteRequest? = null
    private var presenter: MapScreenState? = null
    private lateinit var navigationSystemListener: NavigationListener

    /**
     * Requests a route with the given profile and shows its duration and distance.
     */
    private fun requestRoute(profile: String, refresh: Boolean, exclude: String) {
        if (presenter!!.unitName != null) {
            val s = presenter!!.unitName!!
            // unitName is read as "lat,lng" with latitude first. Fewer than two comma-separated
            // parts throws on x[1], and a non-numeric part throws NumberFormatException.
            val x = s.split(",".toRegex()).toTypedArray()
            val lat = java.lang.Double.parseDouble(x[0])
            val lng = java.lang.Double.parseDouble(x[1])
            // Point.fromLngLat takes longitude first, so the parsed pair is swapped here.
            val origin = Point.fromLngLat(lng, lat)
            // Without a destination, no request is made and the title is left unchanged.
            if (destinationLatLng == null) {
                return
            }
            val destination = Point.fromLngLat(destinationLatLng!!.longitude, destinationLatLng!!.latitude)

            try {
                cameraHelper = RouteRequest.builder()
                    .origin(origin)
                    .destination(destination)
                    .overview("full")
                    .steps(true)
                    .profile(profile)
                    .annotations(listOf("congestion", "duration", "distance"))
                    .exclude(exclude)
                    .build()

                cameraHelper!!.enqueueCall(object : Callback<RouteResponse> {
                    override fun onResponse(call: Call<RouteResponse>, response: Response<RouteResponse>) {
                        // A null body or an empty route list both show the "no route" text and
                        // return early, so refreshMapState is skipped.
                        if (response.body() == null) {
                            presenter!!.noteName = "\n" + getString(R.string.no_route)
                            presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                            return
                        } else if (response.body()!!.routes().size < 1) {
                            presenter!!.noteName = "\n" + getString(R.string.no_route)
                            presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                            return
                        }
                        when (profile) {
                            "driving-traffic" -> {
                                drivingRoute = response.body()!!.routes()[0]
                                // The duration arrives in seconds and is truncated to whole
                                // minutes, so 3599 s gives 59, not 60.
                                val hour = TimeUnit.SECONDS.toMinutes(drivingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.splitDuration(hour)
                                val timeString = AppUtils.formatDuration(applicationContext, timeSplit)
                                presenter!!.noteName = "\n" + resources.getString(R.string.transport_type_driving) + ": " + timeString
                                val distance = response.body()!!.routes()[0].distance().toDouble()

                                // When isFollowingLocation is set the distance is shown in feet or
                                // miles, otherwise in metres or kilometres.
                                if (presenter!!.isFollowingLocation) {
                                    val formatter1 = DecimalFormat("######")
                                    val formatter2 = DecimalFormat("#####")
                                    val feet = SpeedUnits.Converter.metersToFeet(distance)
                                    // 5280 ft is one mile. The miles pattern has no fraction
                                    // digits and DecimalFormat rounds half-even, so 2000 m (about
                                    // 6562 ft, 1.24 mi) shows as "1 miles".
                                    if (feet > 5280) {
                                        val feetConversion = SpeedUnits.Converter.feetToMiles(feet)
                                        presenter!!.speedName = formatter2.format(feetConversion) + " miles"
                                    } else {
                                        presenter!!.speedName = formatter1.format(feet) + " ft"
                                    }
                                } else {
                                    // Kilometres are truncated by toInt, so 1999 m shows "1 km".
                                    // Exactly 1000 m stays in the metre branch as "1000 m".
                                    if (distance > 1000) {
                                        presenter!!.speedName = (distance / 1000).toInt().toString() + " km"
                                    } else {
                                        presenter!!.speedName = distance.toInt().toString() + " m"
                                    }
                                }

                                // noteName must already hold the mode and duration before the
                                // distance is appended. The title is always hintName2 followed by
                                // noteName.
                                presenter!!.noteName += " (" + presenter!!.speedName + ")"
                                presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                            }
                            "cycling" -> {
                                cyclingRoute = response.body()!!.routes()[0]
                                val hour = TimeUnit.SECONDS.toMinutes(cyclingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.splitDuration(hour)
                                val timeString = AppUtils.formatDuration(applicationContext, timeSplit)
                                presenter!!.noteName = "\n" + resources.getString(R.string.transport_type_bicycling) + ": " + timeString
                                val distance = response.body()!!.routes()[0].distance().toDouble()

                                if (presenter!!.isFollowingLocation) {
                                    val formatter1 = DecimalFormat("######")
                                    val formatter2 = DecimalFormat("#####")
                                    val feet = SpeedUnits.Converter.metersToFeet(distance)
                                    if (feet > 5280) {
                                        val feetConversion = SpeedUnits.Converter.feetToMiles(feet)
                                        presenter!!.speedName = formatter2.format(feetConversion) + " miles"
                                    } else {
                                        presenter!!.speedName = formatter1.format(feet) + " ft"

                                    }
                                } else {
                                    if (distance > 1000) {
                                        presenter!!.speedName = (distance / 1000).toInt().toString() + " km"
                                    } else {
                                        presenter!!.speedName = distance.toInt().toString() + " m"
                                    }
                                }

                                presenter!!.noteName += " (" + presenter!!.speedName + ")"
                                presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                            }
                            "walking" -> {
                                walkingRoute = response.body()!!.routes()[0]
                                val hour = TimeUnit.SECONDS.toMinutes(walkingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.splitDuration(hour)
                                val timeString = AppUtils.formatDuration(applicationContext, timeSplit)
                                presenter!!.noteName = "\n" + resources.getString(R.string.transport_type_walking) + ": " + timeString
                                val distance = response.body()!!.routes()[0].distance().toDouble()

                                if (presenter!!.isFollowingLocation) {
                                    val formatter1 = DecimalFormat("######")
                                    val formatter2 = DecimalFormat("#####")
                                    val feet = SpeedUnits.Converter.metersToFeet(distance)
                                    if (feet > 5280) {
                                        val feetConversion = SpeedUnits.Converter.feetToMiles(feet)
                                        presenter!!.speedName = formatter2.format(feetConversion) + " miles"
                                    } else {
                                        presenter!!.speedName = formatter1.format(feet) + " ft"
                                    }
                                } else {
                                    if (distance > 1000) {
                                        presenter!!.speedName = (distance / 1000).toInt().toString() + " km"
                                    } else {
                                        presenter!!.speedName = distance.toInt().toString() + " m"
                                    }
                                }

                                presenter!!.noteName += " (" + presenter!!.speedName + ")"
                                presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                            }
                            else -> {
                            }
                        }
                        // The map is refreshed only after a route has been shown, and only when
                        // the caller asked for it.
                        if (refresh) {
                            refreshMapState()
                        }
                    }

                    // A network failure leaves noteName and the title as they were and only shows
                    // a snackbar.
                    override fun onFailure(call: Call<RouteResponse>, throwable: Throwable) {
                        println("Error: " + throwable.message)
                        AppUtils.showSnackbar(findViewById(R.id.map), resources.getString(R.string.error) + " " + throwable.message, resources.getString(R.string.dismiss))
                    }
                })
            } catch (er: ServiceException) {
                presenter!!.noteName = "\n" + getString(R.string.mapbox_api_key_missing)
                presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
                AppUtils.showSnackbar(findViewById(R.id.map), getResources().getString(R.string.mapbox_api_key_error), getResources().getString(R.string.dismiss))
                er.printStackTrace()
            }

        }
    }

    private fun startNavigation() {
        // The listener is registered in both branches. LocationService is started only when
        // checkPlayServices returns false.
        navigationSystemListener.register(this)
        if (AppUtils.checkPlayServices(this)) {
        } else {
            // On newer Android versions startService throws IllegalStateException while the app is
            // in the background. That case is only logged.
            try {
                startService(Intent(this, LocationService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    private fun addLayers(style: Style) {
        // The source ids must match the strings used in addSources, or the layers have nothing to
        // draw.
        val line = LineLayer("route-layer-id", "route-source-id")
        line.setProperties(
            PropertyFactory.z(
                "round"),
            PropertyFactory.B("round"),
            PropertyFactory.C(
                5f),
            PropertyFactory.A(
                Color.parseColor("#006eff"))
        )
        style.c(line)

        // The !! throws if the drawable cannot be loaded or turned into a bitmap.
        style.a("red-pin-icon-id", BitmapUtils.getBitmapFromDrawable(
            ContextCompat.getDrawable(getApplicationContext(), R.drawable.map_marker_push_pin_pink)
        )!!)
        style.a("target-pin-icon-id", BitmapUtils.getBitmapFromDrawable(
            ContextCompat.getDrawable(getApplicationContext(), R.drawable.poi)
        )!!)

        // This layer draws the image registered under "target-pin-icon-id" just above.
        val animMarker = SymbolLayer("icon-layer-id", "icon-source-id")
        animMarker.withProperties(
            PropertyFactory.r("target-pin-icon-id"),
            PropertyFactory.q(true),
            PropertyFactory.k(true),
            PropertyFactory.u(arrayOf(java.lang.Float.valueOf(0f), java.lang.Float.valueOf(-9f)))
        )
        style.c(animMarker)
    }

    private fun stopNavigation() {
        // This mirrors startNavigation. The service is stopped only on the path that started it,
        // and only if it is still running.
        navigationSystemListener.unregister()
        if (AppUtils.checkPlayServices(this)) {
        } else {
            //need to terminate the service if running
            if (AppUtils.isServiceRunning(this, LocationService::class.java)) {
                try {
                    stopService(Intent(this, LocationService::class.java))
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adds the route source and the marker source to the style.
     *
     * @param style the map style.
     */
    private fun addSources(style: Style) {
        // Both sources exist only when unitName is set. Without it, later lookups of
        // "icon-source-id" find nothing.
        if (presenter!!.unitName != null) {
            val s = presenter!!.unitName!!
            val x = s.split(",".toRegex()).toTypedArray()
            val lat = java.lang.Double.parseDouble(x[0])
            val lng = java.lang.Double.parseDouble(x[1])
            style.f(GeoJsonSource("route-source-id"))
            // The marker starts at the same "lat,lng" position that requestRoute uses as its
            // origin.
            style.f(GeoJsonSource("icon-source-id", Feature.fromGeometry(Point.fromLngLat(lng, lat))))
        }
    }

    /**
     * The first entry uses default options, the second is built from presenter state. A null
     * selectedIndex throws here.
     */
    private fun initScaleBars() {
        scaleBars = arrayOf(
            ScaleBarOptions(this),
            ScaleBarOptions(this)
                .q(presenter!!.selectedIndex!!).l(presenter!!.selectedIndex!!).r(40f).b(15f)
                .d(5f).k(!presenter!!.isFollowingLocation).m(15).h(30f).f(30f).setTextBarMargin(15f)
        )
    }

    private fun isZoomedEnough(): Boolean {
        var result = false
        // Both conditions must hold: a count of at least 4 and a value of at least 20.
        if (presenter!!.cameraPosition.count >= 4) {
            if (presenter!!.cameraPosition.value >= 20f) {
                result = true
            }
        }
        return result
    }

    private fun lerp(a: Float, b: Float, t: Float): Float {
        // t = 0 gives b and t = 1 gives a. For example, lerp(10f, 0f, 0.25f) = 0 + 0.25 × 10 =
        // 2.5.
        return b + t * (a - b)
    }

    /**
     * Moves the target marker to the given position.
     */
    private fun moveMarkerTo(pointToMoveMarkerTo: com.mapbox.mapboxsdk.geometry.LatLng) {
        // The update runs once the style is loaded, so a move requested before that point is
        // applied later instead of dropped.
        presenter!!.mapboxMap!!.getStyle { style ->
            updateMarkerSource(pointToMoveMarkerTo, style)
        }
    }

    companion object {

        /**
         * This sits in the companion and takes the style as a parameter, so it holds no reference
         * to the activity.
         */
        private fun updateMarkerSource(pointToMoveMarkerTo: com.mapbox.mapboxsdk.geometry.LatLng, style: Style) {
            // If the source is absent, for example because addSources skipped it, the marker is
            // left unchanged.
            val source = style.j("icon-source-id") as GeoJsonSource?
            if (source != null) source.setGeoJson(
                Feature.fromGeometry(
                    Point.fromLngLat(pointToMoveMarkerTo.longitude, pointToMoveMarkerTo.latitude))
            )
        }
    }
}
