package net.dalsaro.intellox.ui.activities

import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import backup.MapState
import backup.RouteCache
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.location.k_2
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.utils.BitmapUtils
import com.mapbox.pluginscalebar.b_2
import com.mapbox.pluginscalebar.c_2
import filter.KalmanFilter
import java.lang.ref.WeakReference
import app.kml.MapScreenState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.LocationAware
import location.LocationHelper
import markers.MapHelper
import markers.ViewInfo
import navigation.NavigationListener
import net.dalsaro.intellox.R
import routes.RouteHandler
import app.theme.MapScreenHelper
import app.theme.ThemeLists

/**
 * Inside this package, the name Map resolves to this activity rather than kotlin.collections.Map.
 * The collection type must therefore be written fully qualified here.
 */
class Map : AppCompatActivity(), OnMapReadyCallback,
    MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener,
    LocationAware,
    SensorEventListener {


    private var rootLayout: RelativeLayout? = null
    private var bottomSheetLayout: LinearLayout? = null
    private var footerPanel: LinearLayout? = null

    private var compassImage: ImageView? = null
    private var compassImage2: ImageView? = null
    private var centerIcon: ImageView? = null




    private var initialLocation: LatLng? = null
    private var destinationLatLng: LatLng? = null


    private var locationComponent: k_2? = null
    private var scaleBar: c_2? = null
    private var scaleBars: Array<b_2?>? = null

    private var routeHandler: RouteHandler? = null
    private var mapHelper: MapHelper? = null
    private var travelMode = "walking"
    private var presenter: MapScreenState? = null
    private var kalmanFilter: KalmanFilter? = null
    private var navigationSystemListener: NavigationListener? = null
    private var mapState: MapState? = null
    private var state: RouteCache? = RouteCache()
    private var drivingTrafficRoute: LocationHelper? = null
    private var endIcon: LocationHelper? = null
    private var cyclingRoute: LocationHelper? = null
    private var mapStyle: Style? = null




    private fun applyNightMode() {

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()


        // Check system night mode
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // There is no else branch, so any other uiMode value leaves the checkbox as it was.
        when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> {
                presenter!!.setNightModeCheckBox(true) // System dark mode
            }

            Configuration.UI_MODE_NIGHT_NO,
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                presenter!!.setNightModeCheckBox(false)
            }
        }


        editor.putBoolean("nightMode", presenter!!.isCompassEnabled)
        editor.apply()


        ViewCompat.setOnApplyWindowInsetsListener(rootLayout!!) { view: View, windowInsets: WindowInsetsCompat ->
            applyBottomInset(
                view,
                windowInsets
            )
        }
        // With decor fitting disabled, the content draws behind the system bars, and the listener
        // above is what keeps the layout clear of the bottom bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val controller = WindowInsetsControllerCompat(
            window,
            rootLayout!!
        )
        // Only the navigation bar is hidden; the status bar stays visible.
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // Hidden bars reappear temporarily on swipe
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)


    }

    private fun applyBottomInset(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Apply bottom inset only

        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = systemBars.bottom

        // Reassigning layoutParams requests a relayout so the new margin takes effect.
        view.layoutParams = layoutParams

        // Returning CONSUMED stops the insets from reaching child views, so only this margin
        // reacts to them.
        return WindowInsetsCompat.CONSUMED
    }



    private fun showMarkerAndRoute(style: Style, flag: Boolean) {
        // The marker and sheet setup run only with auto zoom on and a known start location. The
        // route flag is applied in every case.
        if (presenter!!.isAutoZoom && initialLocation != null) {
            addMarkerIcon(style)

            val lat = initialLocation!!.latitude
            val lon = initialLocation!!.longitude

            presenter!!.setSheetBehavior(

                        ViewInfo(
                            presenter!!.mapView!!,
                            presenter!!.mapboxMap!!,
                            style
                        )
            )

            presenter!!.repository!!.isEnabled = true
            presenter!!.repository!!.isVisible = true

            // initialLocation is a Google Maps LatLng, so it is rebuilt as a Mapbox LatLng for the
            // marker.
            mapHelper = MapHelper()
                .position(com.mapbox.mapboxsdk.geometry.LatLng(lat, lon))
                .title("marker")
                .alpha(1.3f)
                .rotation(10f)
                .flat(false)

            presenter!!.repository!!.addMarker(mapHelper!!)
        }
        routeHandler!!.setRouteEnabled(flag)
    }


    private fun setupBottomSheet() {
        presenter!!.sheetBehavior!!
            .addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // COLLAPSED and EXPANDED need no handling here, so the sheet keeps its current
                // settings in those states.
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING,
                    BottomSheetBehavior.STATE_SETTLING,
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        presenter!!.tagView!!.visibility = View.GONE
                        presenter!!.sheetBehavior!!.isHideable = false
                        // This value is in pixels, for example 64 at density 2.0. toInt truncates
                        // any fraction.
                        val peekHeightPx: Float =
                            AppUtils.dpToPx(32f, this@Map)
                        presenter!!.sheetBehavior!!.peekHeight = peekHeightPx.toInt()
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        presenter!!.tagView!!.visibility = View.VISIBLE
                        presenter!!.sheetBehavior!!.isHideable = true
                        presenter!!.isVibrating = false
                        presenter!!.titleView!!.text = ""
                        presenter!!.hintName = null
                        presenter!!.noteName = null
                        // getStyle defers the block until the style has loaded.
                        presenter!!.mapboxMap!!.getStyle { style ->
                            style.addLayer(
                                LineLayer("route-layer-id", "route-source-id")
                            )
                            style.removeSource("route-source-id")
                            style.removeLayer("route-layer-id")
                            style.removeLayer("icon-layer-id")
                            style.removeSource("icon-source-id")

                            addSources(style)
                            refreshRoutes(style)
                        }

                        presenter!!.setEndAddress(null)

                        compassImage!!.clearAnimation()
                        compassImage!!.visibility = View.GONE
                        presenter!!.sheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
    }

    private fun initSensors() {

        // Initialize Vibrator
        presenter!!.setVibrator(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // VibratorManager exists from API 31 (S).
                val vibratorManager =
                    getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.getDefaultVibrator()
            } else {
                // The single vibrator service is deprecated from S but is the only option below
                // it.
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        )

        // Initialize SensorManager and Sensors
        presenter!!.setSensorManager(getSystemService(SENSOR_SERVICE) as SensorManager)
        presenter!!.setAccelerometer(presenter!!.sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        presenter!!.setMagnetometer(presenter!!.sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))

        // Register sensors
        presenter!!.sensorManager!!.registerListener(
            this,
            presenter!!.gravity,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        presenter!!.sensorManager!!.registerListener(
            this,
            presenter!!.geomagnetic,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    private fun applyColorTheme(colorTheme: String) {
        // colorTheme must be a numeric index within the style list. Otherwise toInt or the lookup
        // throws.
        var themeColor = ThemeLists().getAppStyles()[colorTheme.toInt()]
        if (presenter!!.isSensorRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val dynamicPrimary = ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary_DYNAMIC
            )
            // Masking with 0xFFFFFFFF stops a negative Int colour from being sign-extended when
            // widened to Long. Opaque 0xFF6200EE formats as "#FF6200EE", and the replace turns it
            // into "#446200EE", lowering alpha to 0x44. A colour whose alpha is not FF passes
            // through unchanged.
            themeColor = String.format("#%08X", dynamicPrimary.toLong() and 0xFFFFFFFFL)
                .replace(
                    "#FF",
                    "#44"
                )
        }
        var colorInt =
            ThemeLists().getIntelStyles()[colorTheme.toInt()]
        // Both branches hold a colour resource id, not a colour value, since it is resolved
        // through getColor below.
        if (presenter!!.isSensorRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            colorInt = R.color.colorPrimaryDark_DYNAMIC
        }
        centerIcon!!.setColorFilter(
            ContextCompat.getColor(
                this,
                colorInt
            )
        )

        MapScreenHelper.applyColorTheme(this, themeColor, presenter!!, colorTheme)
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.rl)
        bottomSheetLayout = findViewById(R.id.bottom_sheet_v2)
        footerPanel = findViewById(R.id.navigate_bottom_sheet)


        findViewById<View>(R.id.bottom_sheet_handle)
            .setOnClickListener { view2 ->
                toggleBottomSheet(this, view2)
            }

        compassImage2 = findViewById(R.id.compass_hands)

        compassImage = findViewById(R.id.compass_image)
        centerIcon = findViewById(R.id.compass_needle)
        centerIcon!!.clearAnimation()
        centerIcon!!.visibility = View.GONE

        MapScreenHelper.bindViews(this, presenter!!)
    }



    /**
     * A click only flips between COLLAPSED and EXPANDED. In any other state it does nothing.
     */
    private fun toggleBottomSheet(map:Map, view: View?) {
        if (map.presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
            map.presenter!!.sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        } else if (map.presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            map.presenter!!.sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun addMarkerIcon(style: Style) {
        val bitmap =
            BitmapUtils.getBitmapFromDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.map_marker_push_pin_pink
                )
            )
        // getBitmapFromDrawable can return null; the !! then throws. false registers the image as
        // a plain bitmap, not an SDF icon.
        style.addImage("marker", bitmap!!, false)
    }

    private fun refreshStyleListener() {
        // Skips redrawing while the map is not yet ready.
        if (presenter!!.mapboxMap != null) {
            presenter!!.mapboxMap!!.getStyle { style ->
                drawRoute(
                    this,
                    style
                )
            }
        }

    }

    companion object {
        /**
         * A null Handler means onReceiveResult runs on whatever thread delivers the result, not on
         * a looper of this activity. The WeakReference lets the activity be collected while a
         * result is still pending.
         */
        class AddressResultReceiver(map: Map) : ResultReceiver(null as Handler?) {
            private val mapRef: WeakReference<Map> = WeakReference(map)

            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                // Only resultCode 0 is handled. Any other code, or an already collected activity,
                // drops the result silently.
                if (mapRef.get() != null && resultCode == 0) {
                    val resultAddress: Address? =
                        resultData.getParcelable("net.dalsaro.intellox.RESULT_ADDRESS")

                    // The launch context overrides Main, so showAddress runs on
                    // Dispatchers.Default. The scope is created per result and is not tied to the
                    // activity lifecycle. The second mapRef.get() covers the activity being
                    // collected before the coroutine starts.
                    CoroutineScope(Dispatchers.Main).launch(Dispatchers.Default) {
                        mapRef.get()?.showAddress(resultAddress)
                    }
                }
            }
        }
    }
}
