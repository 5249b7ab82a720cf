package net.dalsaro.intellox.ui.activities

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.os.Bundle
import android.os.ResultReceiver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.location.k_2
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.z_2
import com.mapbox.pluginscalebar.b_2
import com.mapbox.pluginscalebar.c_2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.lang.ref.WeakReference
import kotlin.math.round

import app.kml.MapScreenState
import app.backup.WindRoseHelper
import camera.CameraHelper
import org.greenrobot.eventbus.EventBus
import routing.RouteHandler
import locating.LocationHelper
import permissions.LocationAware

class Map : AppCompatActivity(), OnMapReadyCallback, MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener,
    LocationAware, SensorEventListener {
    private lateinit var presenter: MapScreenState
    private lateinit var cameraHelper: CameraHelper
    private lateinit var routeHandler: RouteHandler
    private lateinit var rootLayout: RelativeLayout
    private lateinit var compassImage2: ImageView
    private lateinit var centerIcon: ImageView
    private lateinit var locationComponent: k_2
    private lateinit var scaleBar: c_2
    private lateinit var scaleBarItems: Array<b_2>
    private lateinit var mapStyle: z_2
    private lateinit var originLocationHelper: LocationHelper
    private lateinit var destinationLocationHelper: LocationHelper
    private var routeProfile = "walking"

    override fun onPause() {
        stopNavigation()

        // Sensors are registered only between onResume and onPause, so no readings arrive while
        // paused.
        presenter.sensorManager.unregisterListener(this, presenter.accelerometer)
        presenter.sensorManager.unregisterListener(this, presenter.magnetometer)
        // These keys must match the ones read in onResume. The key names do not describe the
        // values: "keep_screen_on" holds autoZoom, "true_north" holds firstFix, "imperial" holds
        // followingLocation and "tracking_mode" holds recording.
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putBoolean("keep_screen_on", presenter.autoZoom)
            putBoolean("true_north", presenter.firstFix)
            putBoolean("imperial", presenter.followingLocation)
            putBoolean("tracking_mode", presenter.recording)
        }

        presenter.mapView?.onPause()
        super.onPause()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.settings?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        startNavigation()
        presenter.sensorManager.registerListener(
            this,
            presenter.accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        presenter.sensorManager.registerListener(
            this,
            presenter.magnetometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        // Restore the boolean values
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // First-run defaults are firstFix and autoZoom on, followingLocation and recording off.
        presenter.firstFix = sharedPreferences.getBoolean("true_north", true)
        presenter.followingLocation = sharedPreferences.getBoolean("imperial", false)
        presenter.autoZoom = sharedPreferences.getBoolean("keep_screen_on", true)
        presenter.recording = sharedPreferences.getBoolean("tracking_mode", false)
        presenter.mapView?.onResume()

    }
    override fun onSaveInstanceState(outState: Bundle) {
       super.onSaveInstanceState(outState)
        // The bundle keys come from the presenter so that saving and restoring use the same names.
        outState.putBoolean(presenter.timeName, presenter.autoZoom)
        outState.putBoolean(presenter.bearingName, presenter.firstFix)
        outState.putBoolean(presenter.distanceName, presenter.followingLocation)
        outState.putBoolean(presenter.etaName, presenter.recording)
        outState.putFloat(presenter.sourceName, presenter.zoomLevel)
        presenter.mapView?.onSaveInstanceState(outState)

    }
    override fun onSensorChanged(event: SensorEvent) {

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The framework may reuse the event's values array, so a copy is filtered against the
            // previous reading rather than keeping a reference.
            presenter.gravity = WindRoseHelper.lowPassFilter(event.values.clone(), presenter.gravity)
        }

        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            presenter.geomagnetic = WindRoseHelper.lowPassFilter(event.values.clone(), presenter.geomagnetic)
        }
        val rotationMatrix = FloatArray(9)
        val identityMatrix = FloatArray(9)

       // Get rotation matrix and calculate orientation
        if (SensorManager.getRotationMatrix(rotationMatrix, identityMatrix, presenter.gravity, presenter.geomagnetic)) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)

            val azimuth = Math.toDegrees(orientation[0].toDouble())
            val pitch = round(Math.toDegrees(orientation[1].toDouble()))
            val roll = round(Math.toDegrees(orientation[2].toDouble()))

            // Normalize azimuth
            val normalizedAzimuth = round((azimuth + 359).toFloat() % 359)

            val destinationPosition = (normalizedAzimuth / 1) * 1

            // A latitude and longitude of exactly 0.0 count as having no fix, so declination is
            // applied only with a real position and firstFix set. The third argument of
            // GeomagneticField is the altitude in metres.
            val bearing = if (presenter.latitude != 0.0 && presenter.longitude != 0.0 && presenter.firstFix) {
                // Apply magnetic declination correction
                val magneticField = GeomagneticField(
                    presenter.latitude.toFloat(),
                    presenter.longitude.toFloat(),
                    presenter.distance.toFloat(), System.currentTimeMillis()
                )
                // Declination is positive east, so adding it turns the magnetic azimuth into a
                // true-north bearing.
                val magneticDeclination = magneticField.declination.toDouble()
                val rawBearing = round(azimuth + magneticDeclination)
                (if (rawBearing < 0) rawBearing + 359 else rawBearing).toFloat()
            } else {
                destinationPosition
            }

            // Animate bearing rotation
            val rotateAnimation = RotateAnimation(
                presenter.bearing,
                -bearing,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            ).apply {
                duration = 500
                repeatCount = 0
                fillAfter = true
            }
            centerIcon.startAnimation(rotateAnimation)
            // The negated bearing is stored because the next animation starts from it, so each
            // rotation continues from where the last one ended. fillAfter keeps the icon at the
            // end angle.
            presenter.bearing = -bearing

            // Calculate and animate pitch rotation
            val currentLocation = presenter.currentLocation
            val lastLocation = presenter.lastLocation
            if (currentLocation != null && lastLocation != null) {
                // bearingTo gives -180..180 degrees, and both angles below are shifted into
                // 0..360. For example, a target at 30° while heading 90° gives a relative angle of
                // -60 + 360 = 300.
                val bearingToDestination = currentLocation.bearingTo(lastLocation)

                val normalizedBearing = if (bearingToDestination < 0) bearingToDestination + 360 else bearingToDestination
                val relativeAngle = if ((normalizedBearing - bearing) < 0) normalizedBearing - bearing + 360 else normalizedBearing - bearing

                val smoothedAngle = lerp(
                    relativeAngle,
                    presenter.pitch,
                    0.1f // Smoothing factor
                )

                val pitchAnimation = RotateAnimation(
                    presenter.pitch,
                    smoothedAngle,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                ).apply {
                    duration = 500
                    repeatCount = 0
                    fillAfter = true
                }
                compassImage2.startAnimation(pitchAnimation)
                presenter.pitch = smoothedAngle
            }

            // Rotate compass view
            presenter.mapView?.getMapAsync { map: MapboxMap ->
                rotateCompass(this, map)
            }
            presenter.compassView.setDegrees(bearing)
            presenter.hintView.text = presenter.dataSource.formatBearing(bearing)

            // Update the sheet details while it is expanded
            if (presenter.isLoading) {
                if (presenter.sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    presenter.subtitleView.text = HtmlCompat.fromHtml(
                        presenter.endAddress?: "",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )

                    // Remove ".0" if present
                    var pitchString = pitch.toString()
                    var yawString = roll.toString()

                    // round() always leaves a ".0" suffix, so -12.0 is shown as " -12".
                    pitchString = if (pitchString.endsWith(".0")) pitchString.replace(".0", "") else pitchString.toString()
                    yawString = if (yawString.endsWith(".0")) yawString.replace(".0", "") else yawString.toString()
                    pitchString = " $pitchString"
                    yawString = " $yawString"
                    presenter.valueView.text =  pitchString
                    presenter.unitView.text = yawString
                    val bearingText = " ${presenter.dataSource.formatBearing(bearing)}"
                    presenter.addressView.text = bearingText
                }

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, and EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        startNavigation()
        presenter.mapView?.onStart()

    }

    override fun onStop() {
        stopNavigation()
        EventBus.getDefault().unregister(this)
        presenter.sensorManager.unregisterListener(this, presenter.accelerometer)
        presenter.sensorManager.unregisterListener(this, presenter.magnetometer)
        // Save boolean values
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putBoolean("keep_screen_on", presenter.autoZoom)
            putBoolean("true_north", presenter.firstFix)
            putBoolean("imperial", presenter.followingLocation)
            putBoolean("tracking_mode", presenter.recording)
        }
        presenter.mapView?.onStop()
        super.onStop()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system bars come back when the window loses focus, so they are hidden again each
        // time focus returns. A swipe shows them only briefly.
        if (hasFocus) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, rootLayout).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    companion object {
        /**
         * Created with a null handler, so onReceiveResult runs on whatever thread sends the
         * result. The activity is held weakly so a pending lookup does not keep a finished
         * activity in memory.
         */
        class AddressResultReceiver(map: Map) : ResultReceiver(null) {
            private val mapRef = WeakReference(map)
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                // Nothing is read from the bundle once the activity has been collected.
                mapRef.get() ?: return

                // Only result code 0 is handled; any other code leaves endAddress unchanged. A
                // missing parcel gives a null address, and the sheet then shows an empty subtitle.
                if (resultCode == 0) {
                    val address = "net.dalsaro.intellox.RESULT_ADDRESS".let { resultData.getParcelable<Address>(it) }

                    // The Main dispatcher passed to launch overrides the scope's IO one, so the
                    // block runs on the main thread. The activity is looked up again because it
                    // may be gone by the time the block is dispatched.
                    CoroutineScope(Dispatchers.IO).launch(Dispatchers.Main) {
                        val map = mapRef.get() ?: return@launch
                        map.presenter.endAddress = address?.getAddressLine(0)
                    }
                }

            }
        }
    }

}
