package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.k_2
import com.mapbox.mapboxsdk.location.l_2
import com.mapbox.mapboxsdk.maps.c0_2
import com.mapbox.mapboxsdk.maps.n_2
import com.mapbox.mapboxsdk.maps.r_2
import com.mapbox.mapboxsdk.maps.z_2
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.pluginscalebar.b_2
import com.mapbox.pluginscalebar.c_2
import directions.LocationHelper
import permissions.LocationAware
import permissions.PermissionsHelper
import routing.RouteHandler
import app.kml.MapScreenState
import app.backup.AppUtils

/**
 * Map screen activity; enables the location component, sets the first camera position and draws
 * the route for the chosen travel mode.
 */
class Map : AppCompatActivity(), r_2, n_2.o_2, n_2.p_2, LocationAware, SensorEventListener {

    private var initialLocation: LatLng? = null
    private var scaleBars: Array<b_2>? = null
    private var scaleBar: c_2? = null
    private var routeHandler: RouteHandler? = null
    private var style: z_2? = null
    private var locationComponent: k_2? = null
    private var drivingTrafficRoute: LocationHelper? = null
    private var endIcon: LocationHelper? = null
    private var cyclingRoute: LocationHelper? = null
    private var presenter: MapScreenState? = null
    /**
     * drawRoute recognises only "driving-traffic", "cycling" and "walking"; any other value leaves
     * the route source unchanged.
     */
    private var travelMode = "walking"

    /**
     * Keeps the style for later use; without location permission it only requests permission and
     * draws nothing.
     */
    private fun enableLocation(style: z_2) {
        this.style = style
        if (PermissionsHelper.areLocationPermissionsGranted(this)) {

            val locationComponentOptions =
                LocationComponentOptions.v(this)
                    .F(true)
                    .E(true)
                    .q()

            // Get an instance of the component.
            locationComponent =
                presenter!!.mapboxMap!!.n()

            // Activate with a built LocationComponentActivationOptions object.
            locationComponent!!.q(
                l_2.a(this, style)
                    .b(locationComponentOptions)
                    .d(true)
                    .c(
                        LocationEngineRequest.Builder(750)
                            .setFastestInterval(750)
                            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                            .build()
                    )
                    .a()
            )

            // Initialise scale bars
            initScaleBars()
            scaleBar = c_2(presenter!!.mapView!!, presenter!!.mapboxMap!!)
            // Index 1 needs initScaleBars to have filled at least two entries, so it must run
            // first.
            scaleBar!!.c(scaleBars!![1])

            // Gets a handle to the UiSettings object that can be used to modify the UI settings.
            val color: c0_2 = presenter!!.mapboxMap!!.w()

            color.p0(true)
            color.q0(true)
            color.j0(true)
            color.y0(true)
            color.C0(true)
            // If neither fine nor coarse location is granted, it asks again and returns before the
            // component is enabled, so no camera move or route happens.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                presenter!!.permissionsManager = PermissionsHelper(this)
                presenter!!.permissionsManager!!.requestLocationPermissions(this)
                return
            }
            // Enable the component so the device's location shows up on the map.
            locationComponent!!.N(true)
            // Set the component's render mode.
            locationComponent!!.Q(4)
            // Set the component's camera mode.
            val cameraMode: Int
            // Recording and non-recording use different FAB icons and camera mode values.
            if (presenter!!.isRecording) {

                // Set an image for the FAB
                val button = presenter!!.fabCompass
                if (button != null) {
                    val drawable = ContextCompat.getDrawable(applicationContext!!, net.dalsaro.intellox.R.drawable.ic_location_disabled_white_24dp)
                    button.setIconDrawable(drawable!!)
                }
                cameraMode = 24
            } else {

                // Set an image for the FAB
                val button = presenter!!.fabCompass
                if (button != null) {
                    val drawable = ContextCompat.getDrawable(applicationContext, net.dalsaro.intellox.R.drawable.ic_my_location_white_24dp)
                    button.setIconDrawable(drawable!!)
                }
                cameraMode = 8
            }
            locationComponent!!.I(cameraMode)

            routeHandler = RouteHandler(presenter!!.mapView!!, presenter!!.mapboxMap!!, style)
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            presenter!!.unitName = preferences.getString("current_location", null)
            // Pitch is stored as text; "45.0" becomes 45.0, and a non-numeric value throws
            // NumberFormatException.
            val mapPitch = preferences.getString("map_pitch", "45.0")
            val target = initialLocation
            // Navigation centres on initialLocation; without it, the stored location is used
            // instead.
            if (presenter!!.isNavigating && target != null) {
                val latitude = target.latitude
                val longitude = target.longitude
                // Falls back to titleName, and whichever is used must parse as a double.
                if (presenter!!.coordinatesName == null) presenter!!.coordinatesName = presenter!!.titleName
                presenter!!.mapboxMap!!.X(
                    CameraPosition.b_2()
                        .d(com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude))
                        .f(presenter!!.coordinatesName!!.toDouble())
                        .e(mapPitch!!.toDouble())
                        .b()
                )
                if (presenter!!.repository != null) {
                    presenter!!.repository!!.refresh()
                }
            } else {
                // Without a stored location, only a snackbar is shown and no marker or route is
                // drawn.
                if (presenter!!.unitName == null) {
                    val root: View = findViewById(net.dalsaro.intellox.R.id.map)
                    AppUtils.showSnackbar(
                        root, resources
                            .getString(net.dalsaro.intellox.R.string.error), resources
                            .getString(net.dalsaro.intellox.R.string.dismiss)
                    )
                    return
                }
                // Stored location is "latitude,longitude"
                val latlng: Array<String> = Regex(",").split(presenter!!.unitName!!, 0).toTypedArray()
                val latitude = latlng[0].toDouble()
                val longitude = latlng[1].toDouble()
                presenter!!.mapboxMap!!.X(
                    CameraPosition.b_2()
                        .d(com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude))
                        .f(presenter!!.titleName!!.toDouble())
                        .e(mapPitch!!.toDouble())
                        .b()
                )
            }

            // Reached only when permission is granted and a camera target was found.
            showMarkerAndRoute(style, true)
        } else {
            presenter!!.permissionsManager = PermissionsHelper(this)
            presenter!!.permissionsManager!!.requestLocationPermissions(this)
        }
    }

    // Puts the route of the current travel mode into the route source.
    private fun drawRoute(map: Map, style: z_2) {
        // If the route source is not yet in the style, nothing is drawn.
        val source = style.j("route-source-id") as GeoJsonSource?
        if (source != null) {
            // Geometry is an encoded polyline with precision 6 (six decimal digits).
            source.c(
                LineString.fromPolyline(
                    when (map.travelMode) {
                        "driving-traffic" -> {
                            // The route for the current mode must already be loaded, or this
                            // throws.
                            map.drivingTrafficRoute!!.geometry()!!
                        }
                        "cycling" -> {
                            map.cyclingRoute!!.geometry()!!
                        }
                        "walking" -> {
                            map.endIcon!!.geometry()!!
                        }
                        else -> {
                            return
                        }
                    }, 6
                )
            )
        }
    }
}
