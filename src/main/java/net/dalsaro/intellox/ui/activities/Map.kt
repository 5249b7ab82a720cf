/*
 * Runs the map screen: it loads a Mapbox style, shows the user location, routes to a tapped point
 * and keeps a compass, speed and GNSS readout current in two bottom sheets. Nearly all state lives
 * in the shared MapScreenState held in presenter. Each style load goes through a style callback
 * that re-adds the route and icon sources and layers built by addSources and addLayers. Four flags
 * (isAutoZoom, isFirstFix, isFollowingLocation, isRecording) are read from preferences or the
 * saved bundle on start and resume. They are written back on pause, stop, destroy and back.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.SatelliteListAdapter
import app.backup.AppUtils
import app.backup.DistanceTracker
import app.backup.FormatUtils
import app.backup.SpeedSmoother
import app.backup.SpeedUnits
import app.backup.WindRoseHelper
import app.kml.MapScreenState
import app.kml.SatelliteData
import app.kml.SatelliteInfo
import app.peek.LocationSaver
import app.peek.MapLauncher
import app.peek.NavigationLauncher
import app.theme.MapScreenHelper
import app.theme.ThemeLists
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.api.directions.v5.MapboxDirections
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.core.exceptions.ServicesException
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.maps.UiSettings
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.BitmapUtils
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import es.dmoral.toasty.Toasty
import geometry.AngleUtils
import gnss.Events.GnssAvgStrengthEvent
import gnss.Events.GnssCountEvent
import gnss.Events.GnssEvent
import gnss.Events.GnssStrengthEvent
import gnss.Events.LocationUpdate
import gnss.Events.SpeedUpdate
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigationListener
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.services.LocationService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import signal.signalLevel

/**
 * Map screen activity; enables the location component, sets the first camera position and draws
 * the route for the chosen travel mode.
 *
 * Map screen activity; each GNSS and sensor callback writes into presenter, so presenter must be
 * set before any event arrives.
 *
 * Inside this package, the name Map resolves to this activity rather than kotlin.collections.Map.
 * The collection type must therefore be written fully qualified here.
 */
class Map : AppCompatActivity(), OnMapReadyCallback,
    MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener,
    PermissionsListener,
    SensorEventListener {


    /**
     * Root of the content view. applyNightMode and onWindowFocusChanged attach the inset listener
     * and the system bar controller to it, so bindViews must set it before either of them runs.
     */
    private var rootLayout: RelativeLayout? = null
    /**
     * bottomSheetLayout backs presenter.sheetBehavior, the info sheet, and footerPanel below backs
     * secondarySheetBehavior, the point sheet. onCreate wires both after bindViews.
     */
    private var bottomSheetLayout: LinearLayout? = null
    private var footerPanel: LinearLayout? = null

    /**
     * rotateCompass turns compassImage to the map camera bearing. compassImage2 is the arrow that
     * onSensorChanged points toward a picked point, and it is shown only while a point is
     * selected. centerIcon is the needle that the device heading turns.
     */
    private var compassImage: ImageView? = null
    private var compassImage2: ImageView? = null
    private var centerIcon: ImageView? = null




    /**
     * initialLocation comes from the launching intent's bundle and, together with the navigating
     * flag, decides the first camera target. destinationLatLng starts as a copy of it and is
     * replaced by every tap or long press.
     */
    private var initialLocation: LatLng? = null
    private var destinationLatLng: LatLng? = null


    /**
     * Set only once enableLocation finds the permissions granted. onLocationClicked dereferences
     * it, so tracking cannot be toggled before then.
     */
    private var locationComponent: LocationComponent? = null
    private var scaleBar: ScaleBarPlugin? = null
    /**
     * Rebuilt by initScaleBars. Only index 1, the styled bar, is ever passed to the plugin.
     */
    private var scaleBars: Array<ScaleBarOptions>? = null

    /**
     * Traffic plugin created in enableLocation. showMarkerAndRoute sets its visibility and so
     * needs enableLocation to have run first.
     */
    private var routeHandler: TrafficPlugin? = null
    /**
     * Options of the last pin that showMarkerAndRoute placed on initialLocation.
     */
    private var mapHelper: SymbolOptions? = null
    /**
     * Directions profile used for the next route request: walking, cycling or driving-traffic.
     * onCreate derives it from the stored transport code, the point sheet checkboxes change it,
     * and drawRoute picks the cached route by this value.
     */
    private var travelMode = "walking"
    /**
     * Shared screen state. It is lateinit, so any access before onCreate assigns it throws.
     */
    private lateinit var presenter: MapScreenState
    /**
     * Lets code elsewhere in the package read presenter as a nullable value.
     */
    internal val infoSheet: MapScreenState? get() = presenter
    /**
     * One cached route per profile. requestRoute's response fills the matching field, and
     * drawRoute reads the field for the current travelMode.
     */
    private var drivingRoute: DirectionsRoute? = null
    private var walkingRoute: DirectionsRoute? = null
    private var cyclingRoute: DirectionsRoute? = null
    private var mapStyle: Style? = null




    private var imageView: ImageView? = null
    /**
     * The last directions call, kept so that onDestroy can cancel it while it is still in flight.
     */
    private var cameraHelper: MapboxDirections? = null
    /**
     * onCreate creates it after the views are set up. startNavigation, stopNavigation and the info
     * sheet callback all call into it, so none of them may run earlier.
     */
    private lateinit var navigationSystemListener: NavigationListener
    /**
     * The style last passed to enableLocation. The settings dialog re-places the pin on it.
     */
    private var currentStyle: Style? = null
    private var compassImage1: ImageView? = null
    /**
     * Accumulates the distance travelled from positions that onSpeedUpdate feeds in.
     * resetRouteCache swaps in a fresh tracker each time the info sheet expands, so the total
     * counts from that moment.
     */
    private var mapState: DistanceTracker = DistanceTracker()
    /**
     * Smooths raw speed readings in onSpeedUpdate. onCreate builds it with 0.5 and 1.0 as its two
     * arguments.
     */
    private lateinit var kalmanFilter: SpeedSmoother


    /**
     * Copies the system dark-mode state into presenter.isCompassEnabled and stores it under
     * nightMode. It then makes the window draw edge to edge with the navigation bar hidden. An
     * undefined mode counts as light, so the flag is true only when the system reports
     * UI_MODE_NIGHT_YES.
     */
    private fun applyNightMode() {

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()


        // Check system night mode
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Masking uiMode leaves only the night bits, so the value equals exactly one of the three
        // night constants.
        when (nightModeFlags) {
            Configuration.UI_MODE_NIGHT_YES -> {
                presenter!!.setCompassEnabled(true) // System dark mode
            }

            Configuration.UI_MODE_NIGHT_NO,
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                presenter!!.setCompassEnabled(false)
            }
        }


        // Written after the when, so the stored value always equals the flag just set. onCreate
        // later passes the same flag to the sky view.
        editor.putBoolean("nightMode", presenter!!.isCompassEnabled)
        editor.apply()


        // Only the bottom system-bar inset is applied, as a margin on the root layout, so content
        // stays above the bar.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout!!) { view: View, windowInsets: WindowInsetsCompat ->
            applyBottomInset(
                view,
                windowInsets
            )
        }
        // With decor fitting off, the window no longer pads for system bars itself, which is why
        // the inset listener above has to add the bottom margin.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val controller = WindowInsetsControllerCompat(
            window,
            rootLayout!!
        )
        // Only the navigation bar is hidden here. onWindowFocusChanged hides all system bars
        // whenever focus returns.
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // Hidden bars reappear temporarily on swipe
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)


    }

    /**
     * Turns the bottom system-bar inset into the view's bottom margin and returns CONSUMED, so
     * child views get no further insets. The cast needs the view's layout params to be
     * FrameLayout.LayoutParams, so the view's parent must be a FrameLayout or a ClassCastException
     * is thrown.
     */
    private fun applyBottomInset(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Apply bottom inset only

        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        // Example: a 48 px navigation bar gives a 48 px bottom margin. getInsets reports 0 for a
        // hidden bar, so the margin then drops to 0.
        layoutParams.bottomMargin = systemBars.bottom

        view.layoutParams = layoutParams

        return WindowInsetsCompat.CONSUMED
    }



    /**
     * Places a pin on initialLocation when isAutoZoom is set, then shows or hides the traffic
     * layer according to flag. The previous SymbolManager is destroyed first, so repeated style
     * changes leave only one manager. The new manager is bound to the given style, so this method
     * must run inside a style-loaded callback.
     */
    private fun showMarkerAndRoute(style: Style, flag: Boolean) {
        if (presenter!!.isAutoZoom && initialLocation != null) {
            addMarkerIcon(style)

            val lat = initialLocation!!.latitude
            val lon = initialLocation!!.longitude

            presenter!!.repository?.onDestroy()
            presenter!!.setRepository(

                        SymbolManager(
                            presenter!!.mapView!!,
                            presenter!!.mapboxMap!!,
                            style
                        )
            )

            // Allowing overlap and ignoring placement keeps the pin drawn even where it collides
            // with map labels.
            presenter!!.repository!!.setIconAllowOverlap(true)
            presenter!!.repository!!.setIconIgnorePlacement(true)

            // The icon name marker must match the image id that addMarkerIcon registered just
            // above.
            mapHelper = SymbolOptions()
                .withLatLng(com.mapbox.mapboxsdk.geometry.LatLng(lat, lon))
                .withIconImage("marker")
                .withIconSize(1.3f)
                .withIconRotate(10f)
                .withDraggable(false)

            presenter!!.repository!!.create(mapHelper!!)
        }
        // Only the satellite style handler passes false. Every other caller passes true, so the
        // traffic layer is hidden on the satellite style alone.
        routeHandler!!.setVisibility(flag)
    }


    /**
     * Watches the point sheet. While it moves, it pins a 32 dp peek height and forbids hiding.
     * Once the sheet is hidden, it resets the selection: texts, route and icon layers, end address
     * and the distance image. It then rebuilds the base sources and layers.
     */
    private fun setupBottomSheet() {
        presenter!!.secondarySheetBehavior!!
            .addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING,
                    BottomSheetBehavior.STATE_SETTLING,
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        // tagView is hidden while the sheet moves and shown again once the sheet
                        // is hidden.
                        presenter!!.tagView!!.visibility = View.GONE
                        // Hiding is turned off while the sheet moves, so a drag settles at the
                        // peek height. The hidden branch and the close and save handlers turn it
                        // back on before hiding the sheet.
                        presenter!!.secondarySheetBehavior!!.isHideable = false
                        // The converted value is cut to whole pixels by toInt below, so 40.7
                        // becomes 40.
                        val peekHeightPx: Float =
                            AppUtils.dpToPx(32f, this@Map)
                        presenter!!.secondarySheetBehavior!!.peekHeight = peekHeightPx.toInt()
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        presenter!!.tagView!!.visibility = View.VISIBLE
                        presenter!!.secondarySheetBehavior!!.isHideable = true
                        // Clearing isVibrating and the hint and note names makes the next
                        // showLocationSheet or showSaveSheet build the title from scratch.
                        presenter!!.isVibrating = false
                        presenter!!.titleView!!.text = ""
                        presenter!!.hintName = null
                        presenter!!.noteName = null
                        // The route and icon layers and sources are dropped so the old route line
                        // and target pin disappear. addSources then puts the icon source back on
                        // the stored current_location.
                        presenter!!.mapboxMap!!.getStyle { style ->
                            style.removeLayer(
                                LineLayer("route-layer-id", "route-source-id")
                            )
                            style.removeSource("route-source-id")
                            style.removeLayer("route-layer-id")
                            style.removeLayer("icon-layer-id")
                            style.removeSource("icon-source-id")

                            addSources(style)
                            addLayers(style)
                        }

                        presenter!!.setEndAddress(null)

                        compassImage!!.clearAnimation()
                        compassImage!!.visibility = View.GONE
                        presenter!!.secondarySheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
    }

    /**
     * Picks the default vibrator, through VibratorManager from Android 12 (API 31) and through the
     * deprecated VIBRATOR_SERVICE lookup before that. It stores the sensor manager, accelerometer
     * and magnetometer in presenter and registers this activity for both sensors. onResume
     * registers the same pair again, and onPause, onStop and onDestroy unregister it.
     */
    private fun initSensors() {

        // Initialize Vibrator
        presenter!!.setVibrator(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.getDefaultVibrator()
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        )

        // Initialize SensorManager and Sensors
        presenter!!.setSensorManager(getSystemService(SENSOR_SERVICE) as SensorManager)
        // getDefaultSensor returns null on a device without that sensor, and the null is stored as
        // it is.
        presenter!!.setAccelerometer(presenter!!.sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        presenter!!.setMagnetometer(presenter!!.sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))

        // Register sensors
        presenter!!.sensorManager!!.registerListener(
            this,
            presenter!!.accelerometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )
        presenter!!.sensorManager!!.registerListener(
            this,
            presenter!!.magnetometer,
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * Chooses the translucent tint and the needle colour for a theme index, given as a numeric
     * string such as the stored ingress_faction value, and passes the tint to MapScreenHelper.
     * When isSensorRegistered is set (read from dynamic_color_palette) on Android 12 or later,
     * both colours come from the dynamic palette. A non-numeric index throws NumberFormatException
     * at toInt.
     */
    private fun applyColorTheme(colorTheme: String) {
        var themeColor = ThemeLists().getTransparentHexColors()[colorTheme.toInt()] as String
        if (presenter!!.isSensorRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val dynamicPrimary = ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary_DYNAMIC
            )
            // Masking with 0xFFFFFFFF keeps the ARGB bits as a positive long, so %08X prints
            // exactly eight hex digits. Replacing #FF with #44 lowers a fully opaque alpha to
            // 0x44: 0xFF6750A4 becomes #FF6750A4 and then #446750A4. A colour whose alpha is not
            // FF is left unchanged.
            themeColor = String.format("#%08X", dynamicPrimary.toLong() and 0xFFFFFFFFL)
                .replace(
                    "#FF",
                    "#44"
                )
        }
        var colorInt =
            ThemeLists().getPrimaryDarkColorIds()[colorTheme.toInt()] as Int
        if (presenter!!.isSensorRegistered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // In the dynamic case the needle takes a fixed colour resource instead of the theme
            // list entry.
            colorInt = R.color.colorPrimaryDark_DYNAMIC
        }
        centerIcon!!.setColorFilter(
            ContextCompat.getColor(
                this,
                colorInt
            )
        )

        MapScreenHelper.actions.applyColorTheme(this, themeColor, presenter!!, colorTheme)
    }

    /**
     * Finds the root, both sheet containers and the three compass images, and wires the sheet
     * handle to toggleBottomSheet. compassImage2 stays hidden until a point is picked.
     * MapScreenHelper binds the remaining views into presenter, so presenter must already be
     * assigned, as it is in onCreate.
     */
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
        // Clearing drops any rotation that fillAfter in onSensorChanged keeps on the view, before
        // the view is hidden.
        compassImage2!!.clearAnimation()
        compassImage2!!.visibility = View.GONE

        MapScreenHelper.actions.bindViews(this, presenter!!)
        MapScreenHelper.actions.initSpeedViews(this, presenter!!)
    }



    /**
     * Flips the main sheet between collapsed and expanded. In any other state, hidden included, a
     * tap on the handle does nothing. bindViews passes this activity as map.
     */
    private fun toggleBottomSheet(map:Map, view: View?) {
        if (map.presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
            map.presenter!!.sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        } else if (map.presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            map.presenter!!.sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Registers the pink pin under the id marker, which the SymbolOptions in showMarkerAndRoute
     * refer to.
     */
    private fun addMarkerIcon(style: Style) {
        val bitmap =
            BitmapUtils.getBitmapFromDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.map_marker_push_pin_pink
                )
            )
        style.addImage("marker", bitmap!!, false)
    }

    /**
     * Redraws the route for the current travel mode once the style is ready. It does nothing
     * before onMapReady has stored the map.
     */
    private fun refreshStyleListener() {
        if (presenter!!.mapboxMap != null) {
            presenter!!.mapboxMap!!.getStyle { style ->
                drawRoute(
                    this,
                    style
                )
            }
        }

    }

    /**
     * Sets up the user location puck, scale bar, gestures, camera mode, traffic plugin and first
     * camera position, then places the pin. It is entered from configureMapStyle on the first
     * style and from onPermissionResult after a grant. Without permission it asks through
     * PermissionsManager, whose answer arrives in onPermissionResult by way of
     * onRequestPermissionsResult.
     */
    private fun enableLocation(style: Style) {
        // Stored before the permission check, so currentStyle is set in both branches.
        this.currentStyle = style
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

            // The puck pulses and fades. The engine request below asks for high-accuracy fixes
            // every 750 ms, with 750 ms also as the fastest interval.
            val locationComponentOptions =
                LocationComponentOptions.builder(this)
                    .pulseFadeEnabled(true)
                    .pulseEnabled(true)
                    .build()

            // Get an instance of the component.
            locationComponent =
                presenter!!.mapboxMap!!.getLocationComponent()

            // Activate with a built LocationComponentActivationOptions object.
            locationComponent!!.activateLocationComponent(
                LocationComponentActivationOptions.builder(this, style)
                    .locationComponentOptions(locationComponentOptions)
                    .useDefaultLocationEngine(true)
                    .locationEngineRequest(
                        LocationEngineRequest.Builder(750)
                            .setFastestInterval(750)
                            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                            .build()
                    )
                    .build()
            )

            // Initialise scale bars
            initScaleBars()
            // The plugin gets the styled options at index 1. The settings dialog calls create
            // again after rebuilding the options, so the units follow the imperial setting.
            scaleBar = ScaleBarPlugin(presenter!!.mapView!!, presenter!!.mapboxMap!!)
            scaleBar!!.create(scaleBars!![1])

            // Gets a handle to the UiSettings object that can be used to modify the UI settings.
            val color: UiSettings = presenter!!.mapboxMap!!.getUiSettings()

            color.setQuickZoomGesturesEnabled(true)
            color.setRotateGesturesEnabled(true)
            color.setDoubleTapGesturesEnabled(true)
            color.setTiltGesturesEnabled(true)
            color.setZoomGesturesEnabled(true)
            // This second check fails only when both fine and coarse location are missing. It then
            // requests permission and returns before the component is enabled, which leaves the
            // map with no puck, camera move or pin.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                presenter!!.settings = PermissionsManager(this)
                presenter!!.settings!!.requestLocationPermissions(this)
                return
            }
            // Enable the component so the device's location shows up on the map.
            locationComponent!!.setLocationComponentEnabled(true)
            // Set the component's render mode.
            locationComponent!!.setRenderMode(4)
            // Set the component's camera mode.
            val cameraMode: Int
            // isRecording, stored as tracking_mode, picks both the button icon and the camera
            // mode: 24 while recording, 8 otherwise. onLocationClicked uses the same pair when it
            // toggles the flag.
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
            locationComponent!!.setCameraMode(cameraMode)

            // The traffic plugin must exist before showMarkerAndRoute at the end of this method
            // sets its visibility.
            routeHandler = TrafficPlugin(presenter!!.mapView!!, presenter!!.mapboxMap!!, style)
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // current_location holds the last stored position as latitude,longitude text. It
            // becomes the route origin in requestRoute and the icon position in addSources.
            presenter!!.unitName = preferences.getString("current_location", null)
            // map_pitch is a numeric string. The default 45.0 tilts the camera by 45 degrees.
            val mapPitch = preferences.getString("map_pitch", "45.0")
            val target = initialLocation
            // With the navigating flag from the intent and a location, the camera centres on that
            // location. Otherwise it falls back to the stored current_location.
            if (presenter!!.isNavigating && target != null) {
                val latitude = target.latitude
                val longitude = target.longitude
                // When the intent gave no zoom, titleName is used instead: global_zoom with .0
                // appended, which is 17.0 by default.
                if (presenter!!.coordinatesName == null) presenter!!.coordinatesName = presenter!!.titleName
                presenter!!.mapboxMap!!.setCameraPosition(
                    CameraPosition.Builder()
                        .target(com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude))
                        .zoom(presenter!!.coordinatesName!!.toDouble())
                        .tilt(mapPitch!!.toDouble())
                        .build()
                )
                if (presenter!!.repository != null) {
                    presenter!!.repository!!.updateSource()
                }
            } else {
                // Without a stored location there is nothing to centre on. A snackbar is shown and
                // the method returns before the pin and traffic layer are set up.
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
                presenter!!.mapboxMap!!.setCameraPosition(
                    CameraPosition.Builder()
                        .target(com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude))
                        .zoom(presenter!!.titleName!!.toDouble())
                        .tilt(mapPitch!!.toDouble())
                        .build()
                )
            }

            // Reached only once the camera has been positioned. Passing true keeps the traffic
            // layer visible.
            showMarkerAndRoute(style, true)
        } else {
            presenter!!.settings = PermissionsManager(this)
            presenter!!.settings!!.requestLocationPermissions(this)
        }
    }

    // Puts the route of the current travel mode into the route source.
    private fun drawRoute(map: Map, style: Style) {
        // The source is absent when addSources skipped it for lack of a stored location, and then
        // nothing is drawn. For a known mode the cached route is already set, because requestRoute
        // calls here only for the profile it has just stored.
        val source = style.getSource("route-source-id") as GeoJsonSource?
        if (source != null) {
            // The geometry string is decoded as a polyline with precision 6, so its coordinates
            // carry six decimal places.
            source.setGeoJson(
                LineString.fromPolyline(
                    when (map.travelMode) {
                        "driving-traffic" -> {
                            map.drivingRoute!!.geometry()!!
                        }
                        "cycling" -> {
                            map.cyclingRoute!!.geometry()!!
                        }
                        "walking" -> {
                            map.walkingRoute!!.geometry()!!
                        }
                        else -> {
                            // An unknown travel mode returns from drawRoute without touching the
                            // source.
                            return
                        }
                    }, 6
                )
            )
        }
    }

    /**
     * Requests a route with the given profile and shows its duration and distance.
     */
    private fun requestRoute(profile: String, refresh: Boolean, exclude: String) {
        // No request is made without a stored origin or a destination. The origin text is split as
        // latitude,longitude and turned into a Point, which takes longitude first: 45.5,9.2
        // becomes Point(9.2, 45.5).
        if (presenter!!.unitName != null) {
            val s = presenter!!.unitName!!
            val x = s.split(",".toRegex()).toTypedArray()
            val lat = java.lang.Double.parseDouble(x[0])
            val lng = java.lang.Double.parseDouble(x[1])
            val origin = Point.fromLngLat(lng, lat)
            if (destinationLatLng == null) {
                return
            }
            val destination = Point.fromLngLat(destinationLatLng!!.longitude, destinationLatLng!!.latitude)

            try {
                // exclude is passed as the access token, and every caller hands in
                // presenter.tagName, read from the mapbox_api_key preference. The request asks for
                // full overview geometry, steps, and congestion, duration and distance
                // annotations. A ServicesException thrown while the builder validates its input is
                // caught below.
                cameraHelper = MapboxDirections.builder()
                    .origin(origin)
                    .destination(destination)
                    .overview("full")
                    .steps(true)
                    .profile(profile)
                    .annotations(listOf("congestion", "duration", "distance"))
                    .accessToken(exclude)
                    .build()

                // The call runs asynchronously. On Android, Retrofit delivers onResponse and
                // onFailure on the main thread, so they can update views directly.
                cameraHelper!!.enqueueCall(object : Callback<DirectionsResponse> {
                    override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                        // A null body, as with an HTTP error, and an empty route list are both
                        // shown as no route, appended under the hint in the title.
                        if (response.body() == null) {
                            presenter!!.noteName = "\n" + getString(R.string.no_route)
                            presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                            return
                        } else if (response.body()!!.routes().size < 1) {
                            presenter!!.noteName = "\n" + getString(R.string.no_route)
                            presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                            return
                        }
                        // Each profile branch stores the first route in its own cache field and
                        // builds the same note: a label, the duration, then the distance in
                        // brackets.
                        when (profile) {
                            "driving-traffic" -> {
                                drivingRoute = response.body()!!.routes()[0]
                                // duration() is in seconds and toMinutes truncates, so 3599 s
                                // gives 59 minutes. splitDuration and formatRouteTime then turn
                                // the minutes into display text.
                                val hour = TimeUnit.SECONDS.toMinutes(drivingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.Companion.splitDuration(hour)
                                val timeString = AppUtils.formatRouteTime(applicationContext, timeSplit as ArrayList<Int?>)
                                presenter!!.noteName = "\n" + resources.getString(R.string.transport_type_driving) + ": " + timeString
                                val distance = response.body()!!.routes()[0].distance().toDouble()

                                // When isFollowingLocation is set, the distance is shown in feet
                                // or miles instead of metres or kilometres. Above 5280 ft it
                                // switches to miles, printed by DecimalFormat with no decimals and
                                // half-even rounding, so 2.5 miles prints as 2.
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
                                    // Metric output truncates: 2750 m gives 2 km. Exactly 1000 m
                                    // stays as 1000 m because the test is strictly greater.
                                    if (distance > 1000) {
                                        presenter!!.speedName = (distance / 1000).toInt().toString() + " km"
                                    } else {
                                        presenter!!.speedName = distance.toInt().toString() + " m"
                                    }
                                }

                                // noteName now reads as a newline, the mode label, the time and,
                                // for example, (2 km). The title shows hintName followed by it.
                                presenter!!.noteName += " (" + presenter!!.speedName + ")"
                                presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                            }
                            "cycling" -> {
                                cyclingRoute = response.body()!!.routes()[0]
                                val hour = TimeUnit.SECONDS.toMinutes(cyclingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.Companion.splitDuration(hour)
                                val timeString = AppUtils.formatRouteTime(applicationContext, timeSplit as ArrayList<Int?>)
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
                                presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                            }
                            "walking" -> {
                                walkingRoute = response.body()!!.routes()[0]
                                val hour = TimeUnit.SECONDS.toMinutes(walkingRoute!!.duration().toLong()).toInt()
                                val timeSplit = FormatUtils.Companion.splitDuration(hour)
                                val timeString = AppUtils.formatRouteTime(applicationContext, timeSplit as ArrayList<Int?>)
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
                                presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                            }
                            else -> {
                            }
                        }
                        // The map is refreshed only after a route has been shown, only when
                        // the caller asked for it, and only for the current travel mode.
                        if (refresh && profile == travelMode) {
                            refreshStyleListener()
                        }
                    }

                    // A network failure prints the message and shows it in a snackbar. The title
                    // and the cached routes stay as they were.
                    override fun onFailure(call: Call<DirectionsResponse>, throwable: Throwable) {
                        println("Error: " + throwable.message)
                        AppUtils.showSnackbar(findViewById(R.id.map), resources.getString(R.string.error) + " " + throwable.message, resources.getString(R.string.dismiss))
                    }
                })
            } catch (er: ServicesException) {
                // The missing-key text replaces the note and a snackbar explains the error.
                presenter!!.noteName = "\n" + getString(R.string.mapbox_api_key_missing)
                presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
                AppUtils.showSnackbar(findViewById(R.id.map), getResources().getString(R.string.mapbox_api_key_error), getResources().getString(R.string.dismiss))
                er.printStackTrace()
            }

        }
    }

    /**
     * Registers the navigation listener with this activity. LocationService is started only when
     * checkPlayServices returns false; otherwise nothing more happens. onStart and onResume both
     * call this, and an IllegalStateException from startService is caught and printed.
     */
    private fun startNavigation() {
        navigationSystemListener.register(this)
        if (AppUtils.checkPlayServices(this)) {
        } else {
            try {
                startService(Intent(this, LocationService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds the blue route line layer over route-source-id, registers the two pin images, and adds
     * the target pin symbol layer over icon-source-id. Callers remove the same ids first, so each
     * id is present only once in the style.
     */
    private fun addLayers(style: Style) {
        val line = LineLayer("route-layer-id", "route-source-id")
        line.setProperties(
            PropertyFactory.lineCap(
                "round"),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineWidth(
                5f),
            PropertyFactory.lineColor(
                Color.parseColor("#006eff"))
        )
        style.addLayer(line)

        style.addImage("red-pin-icon-id", BitmapUtils.getBitmapFromDrawable(
            ContextCompat.getDrawable(getApplicationContext(), R.drawable.map_marker_push_pin_pink)
        )!!)
        style.addImage("target-pin-icon-id", BitmapUtils.getBitmapFromDrawable(
            ContextCompat.getDrawable(getApplicationContext(), R.drawable.poi)
        )!!)

        // The target pin draws at the icon source's point, ignores collisions so labels never hide
        // it, and is shifted 9 units up by the offset.
        val animMarker = SymbolLayer("icon-layer-id", "icon-source-id")
        animMarker.withProperties(
            PropertyFactory.iconImage("target-pin-icon-id"),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconOffset(arrayOf(java.lang.Float.valueOf(0f), java.lang.Float.valueOf(-9f)))
        )
        style.addLayer(animMarker)
    }

    /**
     * Counterpart of startNavigation. It unregisters the listener and, only when checkPlayServices
     * returns false, stops LocationService if it is running. onPause, onStop and onDestroy all
     * call it.
     */
    private fun stopNavigation() {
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
        // Both sources are added only when current_location is stored. The icon source starts on
        // that point and moveMarkerTo later moves it to a picked point. The route source starts
        // empty until drawRoute fills it.
        if (presenter!!.unitName != null) {
            val s = presenter!!.unitName!!
            val x = s.split(",".toRegex()).toTypedArray()
            val lat = java.lang.Double.parseDouble(x[0])
            val lng = java.lang.Double.parseDouble(x[1])
            style.addSource(GeoJsonSource("route-source-id"))
            style.addSource(GeoJsonSource("icon-source-id", Feature.fromGeometry(Point.fromLngLat(lng, lat))))
        }
    }

    /**
     * Builds two scale bar options. Index 0 keeps the defaults. Index 1 is tinted with
     * presenter.selectedIndex and uses text size 40, bar height 15, border 5, margins of 30 and a
     * refresh interval of 15. Metric units are used unless isFollowingLocation is set.
     */
    private fun initScaleBars() {
        scaleBars = arrayOf(
            ScaleBarOptions(this),
            ScaleBarOptions(this)
                .setTextColor(presenter!!.selectedIndex!!).setPrimaryColor(presenter!!.selectedIndex!!).setTextSize(40f).setBarHeight(15f)
                .setBorderWidth(5f).setMetricUnit(!presenter!!.isFollowingLocation).setRefreshInterval(15).setMarginTop(30f).setMarginLeft(30f).setTextBarMargin(15f)
        )
    }

    /**
     * Gate for counting speed and distance. It is true only when the last GNSS snapshot in
     * presenter.cameraPosition has at least 4 satellites and an average SNR of at least 20.
     * Example: 5 satellites averaging 18.5 give false, and 4 averaging 20 give true.
     */
    private fun isZoomedEnough(): Boolean {
        var result = false
        if (presenter!!.cameraPosition.numOfSatellites >= 4) {
            if (presenter!!.cameraPosition.avgSnr >= 20f) {
                result = true
            }
        }
        return result
    }

    /**
     * Moves b toward a by the fraction t: with a = 330, b = 0 and t = 0.1 the result is 33.
     * onSensorChanged passes the previous angle as b, so each reading moves the arrow a tenth of
     * the way.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float {
        return b + t * (a - b)
    }

    /**
     * Moves the target marker to the given position.
     */
    private fun moveMarkerTo(pointToMoveMarkerTo: com.mapbox.mapboxsdk.geometry.LatLng) {
        // The source update runs inside getStyle, so it happens only once the style is loaded.
        presenter!!.mapboxMap!!.getStyle { style ->
            updateMarkerSource(pointToMoveMarkerTo, style)
        }
    }

    /**
     * Fills and expands the point sheet for a picked location, with a Navigate button and three
     * travel-mode checkboxes that act as a radio group. Each checkbox clears the other two, sets
     * travelMode, stores its code under transport and requests a new route. The codes are w, d and
     * b, which onCreate maps back to a mode. Unlike in showSaveSheet, the checkbox grid is visible
     * here.
     */
    internal fun showLocationSheet(lng: com.mapbox.mapboxsdk.geometry.LatLng) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        // heightName is filled only when it is empty, as plain decimals. BigDecimal avoids
        // scientific notation, so a coordinate printed as 1.0E-5 becomes 0.000010.
        if(presenter!!.heightName == null){
            presenter!!.heightName = BigDecimal(lng.latitude.toString()).toPlainString() + "," + BigDecimal(lng.longitude.toString()).toPlainString()
        }
        var subTitleText = presenter!!.heightName
        // Each tap resets speedName to an empty string, so the distance line is added only once a
        // distance has been computed.
        if(presenter!!.speedName != "") {
            subTitleText += "\n" + getString(R.string.distance_in_the_air) + " " + presenter!!.speedName
        }
        presenter!!.hintName = subTitleText
        presenter!!.extendedFab?.text = getString(R.string.navigate)
        // The navigation target is rebuilt from lng at each click, while heightName supplies the
        // label.
        presenter!!.extendedFab?.setOnClickListener {
            NavigationLauncher.navigate(this, BigDecimal(lng.latitude.toString()).toPlainString() + "," + BigDecimal(lng.longitude.toString()).toPlainString(), presenter!!.heightName!!)
        }
        presenter!!.vibrationCheckBox!!.setOnClickListener {
            presenter!!.nightModeCheckBox!!.isChecked = false
            presenter!!.satelliteCheckBox!!.isChecked = false
            travelMode = "walking"
            presenter!!.statusName = "w"
            editor.putString("transport", presenter!!.statusName)
            editor.apply()
            // With refresh set to true, the route line is redrawn once the new profile's route
            // arrives.
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.extendedFab)
        }
        presenter!!.nightModeCheckBox!!.setOnClickListener {
            presenter!!.vibrationCheckBox!!.isChecked = false
            presenter!!.satelliteCheckBox!!.isChecked = false
            travelMode = "driving-traffic"
            presenter!!.statusName = "d"
            editor.putString("transport", presenter!!.statusName)
            editor.apply()
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.extendedFab)
        }
        presenter!!.satelliteCheckBox!!.setOnClickListener {
            presenter!!.nightModeCheckBox!!.isChecked = false
            presenter!!.vibrationCheckBox!!.isChecked = false
            travelMode = "cycling"
            presenter!!.statusName = "b"
            editor.putString("transport", presenter!!.statusName)
            editor.apply()
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.extendedFab)
        }
        // isVibrating marks the point sheet as open. onBackPressed checks it together with the
        // expanded state.
        presenter!!.gridLayout!!.visibility = View.VISIBLE
        presenter!!.isVibrating = true
        // noteName already holds the route text if a response has arrived, and then the title
        // shows both. Otherwise only the hint is shown.
        if(presenter!!.noteName != null) {
            presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
        }else{
            presenter!!.titleView!!.text = presenter!!.hintName
        }
        presenter!!.secondarySheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
        val animator = YoYo.with(Techniques.Pulse)
            .duration(700)
        animator.playOn(presenter!!.extendedFab)
    }

    /**
     * Drops the route and icon layers and sources and adds them back. This clears the route line
     * and puts the pin back on the stored location.
     */
    private fun setupRouteStyle(style: Style) {
        style.removeLayer(LineLayer("route-layer-id", "route-source-id"))
        style.removeSource("route-source-id")
        style.removeLayer("route-layer-id")
        style.removeLayer("icon-layer-id")
        style.removeSource("icon-source-id")
        addSources(style)
        addLayers(style)
    }

    /**
     * Logs the messaging registration token, or a warning with the exception when the fetch
     * failed.
     */
    private fun logFcmToken(task: Task<String>) {
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        }

        // Get new FCM registration token
        val token = task.result!!
        Log.d("newToken", token)
    }

    /**
     * Same steps as setupRouteStyle. The long-press handler runs it before it moves the marker.
     */
    private fun setupRouteStyleOnLoad(style: Style) {
        style.removeLayer(LineLayer("route-layer-id", "route-source-id"))
        style.removeSource("route-source-id")
        style.removeLayer("route-layer-id")
        style.removeLayer("icon-layer-id")
        style.removeSource("icon-source-id")
        addSources(style)
        addLayers(style)
    }

    /**
     * First-style setup from onMapReady: registers the tap and long-press listeners, enables
     * location, then adds the sources and layers. enableLocation runs first, so it sees the style
     * before the route layers exist.
     */
    private fun configureMapStyle(mapboxMap: MapboxMap, style: Style) {
        mapboxMap.addOnMapClickListener(this)
        mapboxMap.addOnMapLongClickListener(this)
        enableLocation(style)
        addSources(style)
        addLayers(style)
    }

    /**
     * After a permission grant only location needs enabling, because configureMapStyle has already
     * added the listeners and layers.
     */
    private fun initStyleLayers(style: Style) {
        enableLocation(style)
    }

    /**
     * Turns compassImage to the camera bearing. A negative angle gets 360 added and the value is
     * cut to whole degrees, so 123.7 becomes 123 and -30 becomes 330. The pivot is reset to the
     * centre on each call because the view's size can change.
     */
    private fun rotateCompass(mapboxMap: MapboxMap) {
        val rotation = mapboxMap.cameraPosition.bearing
        val normalizedAngle = AngleUtils.normalize(rotation)
        val newRotation = (if (normalizedAngle < 0) normalizedAngle + 360 else {
            normalizedAngle
        }).toInt().toFloat().toInt().toFloat()
        val rotation2 = newRotation * 1

        compassImage!!.pivotX = compassImage!!.width / 2f
        compassImage!!.pivotY = compassImage!!.height / 2f
        compassImage!!.rotation = rotation2

        val c = AngleUtils.normalize(mapboxMap.cameraPosition.bearing)
    }

    /**
     * Called when the info sheet expands, so the distance in noteView counts from that moment.
     */
    private fun resetRouteCache(){
        mapState = DistanceTracker()
    }

    /**
     * Like showLocationSheet, but the button saves instead of navigating and the travel-mode grid
     * is hidden. The save click closes the sheet, clears the selection and rebuilds the route
     * style. It then passes the point, heightName and addressName to LocationSaver, so the
     * geocoding result must have set addressName first, or !! throws.
     */
    internal fun showSaveSheet(lng: com.mapbox.mapboxsdk.geometry.LatLng) {
        if(presenter!!.heightName == null){
            presenter!!.heightName = BigDecimal(lng.latitude.toString()).toPlainString() + "," + BigDecimal(lng.longitude.toString()).toPlainString()
        }
        var subTitleText = presenter!!.heightName
        if(presenter!!.speedName != "") {
            subTitleText += "\n" + getString(R.string.distance_in_the_air) + " " + presenter!!.speedName
        }
        presenter!!.hintName = subTitleText
        presenter!!.extendedFab?.text = getString(R.string.save)
        presenter!!.extendedFab?.setOnClickListener {
            presenter!!.secondarySheetBehavior!!.setHideable(true)
            presenter!!.isVibrating = false
            presenter!!.secondarySheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
            presenter!!.lastLocation = null
            compassImage2!!.clearAnimation()
            compassImage2!!.visibility = View.GONE
            presenter!!.titleView!!.text = ""
            presenter!!.hintName = null
            presenter!!.noteName = null

            this.presenter!!.mapboxMap!!.getStyle {
                setupRouteStyle(it)
            }
            LocationSaver.saveLocation(this, lng, presenter!!.heightName!!, presenter!!.addressName!!, presenter!!.analytics)
        }

        presenter!!.gridLayout!!.visibility = View.GONE
        presenter!!.isVibrating = true
        if(presenter!!.noteName != null) {
            presenter!!.titleView!!.text = presenter!!.hintName + presenter!!.noteName
        }else{
            presenter!!.titleView!!.text = presenter!!.hintName
        }
        presenter!!.secondarySheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)

        val animator = YoYo.with(Techniques.Pulse)
            .duration(700)

        animator.playOn(presenter!!.extendedFab)
    }

    /**
     * Wires the main info sheet. A runnable writes the current date and time into heightView every
     * second while the sheet is expanded. EXPANDED returns early, so the clock keeps running. The
     * dragging, settling, half-expanded, collapsed and hidden branches fall through to
     * removeCallbacks, which stops it. Any other state returns without touching the clock.
     */
    private fun setupBottomSheetCallbacks() {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                // The runnable checks isDestroyed, so a tick still queued after the activity is
                // gone neither touches views nor reposts.
                if (this@Map.isDestroyed) return
                presenter!!.heightView!!.text = AppUtils.getCurrentDateTime()
                handler.postDelayed(this, 1000)
            }
        }

        presenter!!.sheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Handle state changes
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING,
                    BottomSheetBehavior.STATE_SETTLING,
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        presenter!!.fabMenu!!.visibility = View.GONE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // Listening starts when the sheet is expanded and stops on collapse or hide.
                        navigationSystemListener.start(this@Map)
                        resetRouteCache()
                        if(presenter!!.isAutoZoom) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                        // post queues the first tick at once, and each run reposts itself 1000 ms
                        // later.
                        handler.post(runnable)
                        return
                    } // Sheet is visible
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        navigationSystemListener.stop()
                        presenter!!.fabMenu!!.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    // Hiding the sheet stops listening, shows the FAB menu again, clears isLoading
                    // and empties every readout.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        navigationSystemListener.stop()
                        presenter!!.fabMenu!!.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        presenter!!.isLoading = false
                        presenter!!.valueView!!.text = ""
                        presenter!!.unitView!!.text = ""
                        presenter!!.heightView!!.text = ""
                        presenter!!.subtitleView!!.text = ""
                        presenter!!.bearingView!!.text = ""
                        presenter!!.timeView!!.text = ""
                        presenter!!.etaView!!.text = ""
                        presenter!!.distanceView!!.text = ""
                        presenter!!.altitudeView!!.text = ""
                        presenter!!.tagView!!.text = ""
                        presenter!!.sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    } // Fully hidden (gone)
                    else -> return
                }
                handler.removeCallbacks(runnable)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

    }

    /**
     * Hooks up the FAB menu, its buttons and the clear label to their click handlers.
     */
    private fun setupClickListeners() {
        MapScreenHelper.actions.attachMenuListener(this, presenter!!)

        // The handler, not the field name, decides what each button does. fabNavigate loads the
        // outdoors style, fabCompass toggles tracking, fabZoom opens settings, fabShare toggles
        // the info panel and fabSettings opens the map launcher.
        presenter!!.fabSatellite?.setOnClickListener { onSatelliteStyleClick(this, it) }
        presenter!!.fabNavigate?.setOnClickListener  { onOutdoorsStyleClick(this, it) }
        presenter!!.fabSearch?.setOnClickListener     { onStreetsClicked(this, it) }
        presenter!!.fabLocate?.setOnClickListener     { onTrafficClicked(this, it) }
        presenter!!.fabCompass?.setOnClickListener    { onLocationClicked(this, it) }
        presenter!!.fabZoom?.setOnClickListener       { onSettingsClicked(this, it) }
        presenter!!.fabShare?.setOnClickListener      { onCompassClicked(this, it) }
        presenter!!.fabSettings?.setOnClickListener   { onShareClicked(this, it) }

        // locateButton closes the point sheet.
        presenter!!.locateButton!!.setOnClickListener {
            onCloseInfoSheetClick(this, it)
        }
    }

    /**
     * Closes the point sheet after a 10 ms haptic tick. It uses a one-shot VibrationEffect from
     * Android 8 (API 26) and the deprecated duration call before that. It makes the sheet
     * hideable, clears the title and selection, and rebuilds the route and icon layers. Clearing
     * lastLocation stops the arrow updates in onSensorChanged, and the arrow is then hidden.
     */
    private fun onCloseInfoSheetClick(map: Map, view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            map.presenter!!.vibrator!!.vibrate(
                VibrationEffect.createOneShot(10L, VibrationEffect.DEFAULT_AMPLITUDE)
            )
        } else {
            map.presenter!!.vibrator!!.vibrate(10L)
        }
        map.presenter!!.secondarySheetBehavior!!.setHideable(true)
        map.presenter!!.isVibrating = false
        map.presenter!!.titleView!!.text = ""
        map.presenter!!.hintName = null
        map.presenter!!.noteName = null
        map.presenter!!.mapboxMap!!.getStyle { style ->
            // Clears the route and icon layers and sources, then rebuilds the base ones
            style.removeLayer(LineLayer("route-layer-id", "route-source-id"))
            style.removeSource("route-source-id")
            style.removeLayer("route-layer-id")
            style.removeLayer("icon-layer-id")
            style.removeSource("icon-source-id")
            map.addSources(style)
            map.addLayers(style)
        }
        map.presenter!!.lastLocation = null
        map.compassImage2!!.clearAnimation()
        map.compassImage2!!.visibility = View.GONE
        map.presenter!!.secondarySheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * Switches to the satellite-streets style. The symbol manager belongs to the old style, so it
     * is destroyed before setStyle, and showMarkerAndRoute builds a new one. The sources and
     * layers are added again on the new style, with traffic hidden.
     */
    private fun onSatelliteStyleClick(map: Map, view: View) {
        map.presenter!!.fabMenu?.collapse()
        if (map.presenter!!.repository != null) {
            map.presenter!!.repository!!.onDestroy()
        }
        map.presenter!!.mapboxMap!!.setStyle("mapbox://styles/mapbox/satellite-streets-v11") { style ->
            map.presenter!!.mapboxMap!!.addOnMapClickListener(map)
            map.showMarkerAndRoute(style, false)
            map.addSources(style)
            map.addLayers(style)
        }
    }

    /**
     * Same steps as the satellite handler, with the outdoors style and traffic shown.
     */
    private fun onOutdoorsStyleClick(map: Map, view: View) {
        map.presenter!!.fabMenu?.collapse()
        if (map.presenter!!.repository != null) {
            map.presenter!!.repository!!.onDestroy()
        }
        map.presenter!!.mapboxMap!!.setStyle("mapbox://styles/mapbox/outdoors-v11") { style ->
            map.presenter!!.mapboxMap!!.addOnMapClickListener(map)
            map.showMarkerAndRoute(style, true)
            map.addSources(style)
            map.addLayers(style)
        }
    }

    /**
     * Answer to PermissionsManager's request. A grant enables location on the loaded style. A
     * refusal shows an error toast and closes the screen.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            presenter!!.mapboxMap!!.getStyle { style ->
                initStyleLayers(style)
            }
        } else {
            Toasty.error(this@Map, getString(R.string.no_permission), Toast.LENGTH_SHORT, true).show()
            finish()
        }
    }

    /**
     * A tap selects a point and starts a route to it. It reloads current_location as the origin,
     * moves the target pin, and stores the point as both destination and lastLocation for the
     * arrow. A route is requested only when a non-empty mapbox_api_key is stored. The
     * straight-line distance then goes into speedName, and GeocodeAddressIntentService looks up
     * the address, which comes back through AddressResultReceiver. Returning true consumes the
     * tap.
     */
    override fun onMapClick(point: com.mapbox.mapboxsdk.geometry.LatLng): Boolean {
        presenter!!.fabMenu?.collapse()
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
        destinationLatLng = LatLng(point.latitude, point.longitude)
        // A Location with an empty provider name only holds the coordinates for bearingTo in
        // onSensorChanged.
        presenter!!.lastLocation = Location("")
        presenter!!.lastLocation!!.latitude = point.latitude
        presenter!!.lastLocation!!.longitude = point.longitude
        compassImage2!!.visibility = View.VISIBLE
        presenter!!.tagName = prefs.getString("mapbox_api_key", null)
        if (presenter!!.tagName != null && presenter!!.tagName!!.isNotEmpty()) {
            requestRoute(travelMode, true, presenter!!.tagName!!)
        } else {
            // Without a key, the note says so and no request is made.
            presenter!!.noteName = "\n" + getString(R.string.mapbox_api_key_missing)
        }
        // Example with metric units: a distance of 2750 shows as 2 km and 640 as 640 m. The
        // imperial branch uses the same 5280 ft cutoff as route distances.
        if (presenter!!.unitName != null) {
            val distance = AppUtils.distanceBetween(
                presenter!!.unitName!!, point.latitude.toString() + "," + point.longitude.toString()
            )
            when {
                presenter!!.isFollowingLocation -> {
                    val df0 = DecimalFormat("######")
                    val df1 = DecimalFormat("#####")
                    val distanceFeet = SpeedUnits.metersToFeet(distance.toDouble())
                    presenter!!.speedName = if (distanceFeet > 5280.0) {
                        val miles = SpeedUnits.feetToMiles(distanceFeet)
                        df1.format(miles) + " miles"
                    } else {
                        df0.format(distanceFeet) + " ft"
                    }
                }
                distance > 1000 -> presenter!!.speedName = "${(distance / 1000).toInt()} km"
                else -> presenter!!.speedName = "${distance.toInt()} m"
            }
        }
        // isSatelliteView is false after a tap and true after a long press. The geocoding intent
        // itself is the same for both.
        presenter!!.isSatelliteView = false
        // The service gets this screen's receiver, fetch type 2 and the coordinates. Converting
        // through toString and back to Double yields the same value.
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        intent.putExtra("net.dalsaro.intellox.RECEIVER", presenter!!.addressReceiver)
        intent.putExtra(
            "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
            2
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", point.latitude.toString().toDouble()
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", point.longitude.toString().toDouble()
        )
        startService(intent)
        return true
    }

    /**
     * A long press follows the same selection steps as a tap, but it first clears the old route
     * and pin layers and it requests no route. Only the straight-line distance and the address
     * follow.
     */
    override fun onMapLongClick(point: com.mapbox.mapboxsdk.geometry.LatLng): Boolean {
        presenter!!.fabMenu?.collapse()
        presenter!!.mapboxMap!!.getStyle { style ->
            setupRouteStyleOnLoad(style)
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
        destinationLatLng = LatLng(point.latitude, point.longitude)
        presenter!!.lastLocation = Location("")
        presenter!!.lastLocation!!.latitude = point.latitude
        presenter!!.lastLocation!!.longitude = point.longitude
        compassImage2!!.visibility = View.VISIBLE
        if (presenter!!.unitName != null) {
            val distance = AppUtils.distanceBetween(
                presenter!!.unitName!!, point.latitude.toString() + "," + point.longitude.toString()
            )
            if (presenter!!.isFollowingLocation) {
                val df0 = DecimalFormat("######")
                val df1 = DecimalFormat("#####")
                val distanceFeet = SpeedUnits.metersToFeet(distance.toDouble())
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
        presenter!!.isSatelliteView = true
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        intent.putExtra("net.dalsaro.intellox.RECEIVER", presenter!!.addressReceiver)
        intent.putExtra(
            "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
            2
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", point.latitude.toString().toDouble()
        )
        intent.putExtra(
            "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", point.longitude.toString().toDouble()
        )
        startService(intent)
        return true
    }

    /**
     * PermissionsManager calls this when it wants an explanation shown, and a short toast gives
     * one.
     */
    override fun onExplanationNeeded(list: MutableList<String>?) {
        Toasty.info(
            this@Map, getString(R.string.description_permissions), Toast.LENGTH_SHORT, true
        ).show()
    }

    /**
     * The map is stored in presenter before setStyle, because the code run from the style callback
     * reads it from there.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        presenter!!.mapboxMap = mapboxMap
        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11") { style ->
            configureMapStyle(mapboxMap, style)
        }
    }


    /**
     * Stores the reported fix accuracy in presenter.accuracy, which gates onSpeedUpdate, and shows
     * it coloured in tagView. The value has no decimals and is in feet when the imperial flag is
     * set. With sticky delivery, the latest event is handed over again when onStart registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAccuracyUpdate(event: NavigationListener.AccuracyEvent) {
        presenter!!.accuracy = event.accuracy
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.maximumFractionDigits = 0
        var speedText = " " + numberFormat.format(event.accuracy) + " m"
        val orange = Color.rgb(255, 165, 0)
        val goodAccuracy = Color.rgb(0, 170, 0)
        if (presenter!!.isFollowingLocation) {
            val distanceFeet = SpeedUnits.metersToFeet(event.accuracy.toDouble())
            speedText = " " + numberFormat.format(distanceFeet) + " ft"
        }
        // Whole meters: 20 and above red, 10 to 19 orange, 5 to 9 green, below 5 blue
        when {
            // The comparisons use the truncated value: 19.9 m becomes 19 and shows orange, and
            // 4.99 m becomes 4 and shows blue.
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

    /**
     * Stores the altitude in presenter.distance, which onSensorChanged also uses as the height for
     * the declination model. It prints one decimal in metres or feet, and Locale.ROOT keeps the
     * decimal point a dot.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAltitudeUpdate(event: NavigationListener.AltitudeEvent) {
        presenter!!.distance = event.altitude
        var altitudeText = " "
        altitudeText = if (presenter!!.isFollowingLocation) {
            altitudeText + String.format(
                Locale.ROOT, "%.1f", SpeedUnits.metersToFeet(presenter!!.distance)
            ) + " ft"
        } else {
            altitudeText + String.format(
                Locale.ROOT, "%.1f", presenter!!.distance
            ) + " m"
        }
        presenter!!.altitudeView!!.text = altitudeText
    }

    /**
     * Shows the average GNSS strength as a level, only while the info panel is on (isLoading) and
     * the main sheet is expanded. Example: level 18 is orange, 25 is green and 31 is blue, while 0
     * or below falls to the secondary text colour.
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    fun onGnssAvgStrengthEvent(event: GnssAvgStrengthEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val level = signalLevel(event.strength.toInt())
            val gnssStrengthAvgText = " " + level
            // Set the color of the text based on signal strength value
            val orange = Color.rgb(255, 165, 0)
            val green = Color.rgb(0, 170, 0)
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
    /**
     * Prints used over total satellites, such as 8 / 14, under the same panel gate.
     */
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
    /**
     * Feeds the satellite list, the gate snapshot and the sky view. The adapter is created on the
     * first event after onCompassClicked or onBackPressed has set it to null, and it is updated in
     * place afterwards.
     */
    fun onGnssEvent(event: GnssEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            if (presenter!!.recyclerView!!.getAdapter() == null) {
                presenter!!.recyclerView!!.layoutManager = LinearLayoutManager(this)
                presenter!!.recyclerView!!.adapter =
                    SatelliteListAdapter(
                        this,
                        resources,
                        event.satellites
                    )
            } else {
                (presenter!!.recyclerView!!.getAdapter() as SatelliteListAdapter).updateSatellites(
                    event.satellites
                )
            }
            // Calculate the average signal strength from the received GNSS data
            val satellites = event.satellites
            // average() of an empty list is NaN. With no satellites, isZoomedEnough sees 0
            // satellites and a NaN average and returns false.
            val averageSnr = satellites.map { it.signal }.average().toFloat()
            presenter!!.cameraPosition = SatelliteInfo(satellites.size, averageSnr)

            // Display the satellites on the sky view
            val satelliteDataList =
                satellites.map { SatelliteData(it.azimuth, it.elevation, it.signal, it.pnr) }
            // The sky view also receives presenter.azimuth, which onSpeedUpdate sets, and the
            // isCompassEnabled flag.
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
    /**
     * Shows the current signal level in timeView under the same panel gate.
     */
    fun onGnssStrengthEvent(event: GnssStrengthEvent) {
        if (presenter!!.isLoading && presenter!!.sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val gnssStrengthString =
                " " + signalLevel(
                    event.strength.toInt()
                )
            presenter!!.timeView!!.text = gnssStrengthString
        }
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    /**
     * Keeps the latest position in presenter and shows it in distanceView as raw numbers plus
     * formatted coordinates. A latitude or longitude of exactly 0.0 counts as no fix. In that case
     * the stored current_location is shown instead, or a no-location message when none is stored.
     */
    fun onLocationUpdate(event: LocationUpdate) {
        presenter!!.latitude = event.latitude()
        presenter!!.longitude = event.longitude()

        val distanceView = presenter!!.distanceView
        val locString = if (presenter!!.longitude == 0.0 || presenter!!.latitude == 0.0) {
            // No fix yet: fall back to the last saved location
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            presenter!!.unitName = prefs.getString("current_location", null)
            if (presenter!!.unitName == null) {
                distanceView!!.text = getString(R.string.no_cookie_location)
                return
            }
            // Example: 45.5,9.2 gives lat 45.5 and lon 9.2, and the first line shows the stored
            // text as it is.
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
        // trimIndent strips the shared indentation, so the text is two lines without leading
        // blanks.
        distanceView!!.text = locString
    }

    /** @noinspection unused
     */
    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    /**
     * Turns a raw speed into a smoothed speed, a travelled distance and the gauge reading. The
     * smoothed value, held in the local azimuth and in presenter.azimuth, is produced only when
     * accuracy is at most 9 m and isZoomedEnough passes. Otherwise the local azimuth stays 0, so
     * the speed shows as 0.
     */
    fun onSpeedUpdate(event: SpeedUpdate) {
        var azimuth = 0f
        val newSpeed = event.speed
        val accuracy = presenter!!.accuracy
        // Only track speed and distance while the fix is accurate enough
        if (!(accuracy > 9.0f)) {
            // An accuracy of 9.0 passes and 9.1 does not. A NaN accuracy also passes, because NaN
            // > 9 is false.
            if (isZoomedEnough()) {
                azimuth = kalmanFilter.filter(newSpeed)
                presenter!!.azimuth = azimuth

                // Add location to mapState
                val location = Location("")
                location.latitude = presenter!!.latitude
                location.longitude = presenter!!.longitude
                // Each accepted reading appends the position that onLocationUpdate last stored. A
                // Location with an empty provider name only carries the coordinates.
                mapState.addLocation(location)

                // Format the travelled distance in miles or kilometres
                val displayDistance =
                    if (presenter!!.isFollowingLocation) mapState.getTotalDistance() * KM_TO_MILES else mapState.getTotalDistance()
                // Example: a total of 10 becomes 6.21371 with the imperial flag and prints as 6.2
                // miles. %.1f rounds to one decimal in the default locale.
                val unit = if (presenter!!.isFollowingLocation) "miles" else "km"

                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format("%.1f", displayDistance) + " " + unit

                presenter!!.noteView!!.text = buffer
            }
        }
        // The speed is printed with no decimals under Locale.ROOT, in mph or km/h.
        if (presenter!!.isFollowingLocation) {
            presenter!!.speedView!!.text =
                "${' '}${String.format(Locale.ROOT, "%.0f", SpeedUnits.Converter.metersPerSecondToMilesPerHour(azimuth))}${' '}${resources.getString(R.string.mph)}"
        } else {
            presenter!!.speedView!!.text =
                "${' '}${String.format(Locale.ROOT, "%.0f", SpeedUnits.Converter.metersPerSecondToKilometersPerHour(azimuth))}${' '}${resources.getString(R.string.km_h)}"
        }
        // While the panel is on and the sheet is expanded, the position, gauge and altitude are
        // refreshed as well. The gauge unit is set on every reading, so a change of units shows at
        // the next event.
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
                presenter!!.speedGauge!!.unit = resources.getString(R.string.mph)
                presenter!!.speedGauge!!.speedTo(SpeedUnits.Converter.metersPerSecondToMilesPerHour(azimuth))

                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format(
                        Locale.ROOT,
                        "%.1f",
                        SpeedUnits.metersToFeet(presenter!!.distance)
                    ) + " ft"
                presenter!!.altitudeView!!.text = buffer
            } else {
                presenter!!.speedGauge!!.unit = resources.getString(R.string.km_h)
                presenter!!.speedGauge!!.speedTo(SpeedUnits.Converter.metersPerSecondToKilometersPerHour(azimuth))

                // Format the distance according to unit
                @SuppressLint("DefaultLocale") val buffer =
                    " " + String.format(
                        Locale.ROOT,
                        "%.1f",
                        presenter!!.distance
                    ) + " m"

                // Update UI
                presenter!!.altitudeView!!.text = buffer
            }
        }
    }

    /**
     * Builds a coloured HTML label from the accuracy of either sensor: red for unreliable, orange
     * for low, light orange for medium and green for high. Each level wraps a different presenter
     * text, and any other code yields an empty string. The label is kept in presenter.endAddress,
     * which onSensorChanged also renders.
     */
    @SuppressLint("SetTextI18n")
    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int
    ) {
        presenter!!.endAddress = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "&nbsp;<font color='#FF0000'>" +
                    presenter!!.addressText + "</font>"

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

    /**
     * Back closes things in order: the expanded FAB menu first, then the navigating main sheet,
     * then an open point sheet. Only when none of these applies are the four flags saved and the
     * default back action run.
     */
    override fun onBackPressed() {
        if (presenter!!.getFabMenu()!!.isExpanded()) {
            presenter!!.getFabMenu()!!.collapse()
        } else {
            // Close an open route sheet first
            if (presenter!!.isNavigating() && presenter!!.getSheetBehavior()!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                presenter!!.setNavigating(false)
                presenter!!.getSheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                presenter!!.getValueView()!!.text = ""
                presenter!!.getSubtitleView()!!.text = ""
                presenter!!.getDistanceView()!!.text = ""
                presenter!!.getTimeView()!!.text = ""
                presenter!!.getEtaView()!!.text = ""
                presenter!!.getUnitView()!!.text = ""
                presenter!!.getBearingView()!!.text = ""
                presenter!!.getHeightView()!!.text = ""
                presenter!!.getAltitudeView()!!.text = ""
                presenter!!.getTagView()!!.text = ""
                // Dropping the adapter makes the next GNSS event build a fresh satellite list.
                presenter!!.getRecyclerView()!!.adapter = null
                return
            }
            // Then an open location sheet
            if (presenter!!.isVibrating() && presenter!!.getSecondarySheetBehavior()!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                presenter!!.setVibrating(false)
                presenter!!.getSecondarySheetBehavior()!!.setHideable(true)
                presenter!!.getSecondarySheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                presenter!!.setLastLocation(null)
                compassImage2!!.clearAnimation()
                compassImage2!!.visibility = View.GONE
                presenter!!.getAddressView()!!.text = ""
                presenter!!.setHintName(null)
                presenter!!.setNoteName(null)
                presenter!!.getMapboxMap()!!.getStyle { style -> setupRouteStyle(style) }
                return
            }
            val edit: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putBoolean("keep_screen_on", presenter!!.isAutoZoom())
            edit.putBoolean("true_north", presenter!!.isFirstFix())
            edit.putBoolean("imperial", presenter!!.isFollowingLocation())
            edit.putBoolean("tracking_mode", presenter!!.isRecording())
            edit.apply()
            super.onBackPressed()
        }
    }

    /**
     * Startup order matters. presenter comes first, since every later step reads it. Then come the
     * saved flags, the travel mode and the Mapbox token, which must be set before the layout with
     * the map view is inflated. The theme comes before setContentView. Then follow the views,
     * colours, sensors, and the sheet behaviours before their callbacks. Last come the intent
     * bundle, stored location and zoom, and the map view's onCreate and getMapAsync.
     */
    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter = MapScreenState.getInstance()
        // Records whether fine location was granted at start. onShareClicked passes this on to
        // MapLauncher as isMapLoaded.
        presenter!!.setMapLoaded(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        kalmanFilter = SpeedSmoother(0.5f, 1.0f)
        val instance: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit: SharedPreferences.Editor = instance.edit()
        // After recreation the flags come from the bundle, under the key names held in presenter,
        // matching onSaveInstanceState. On a fresh start they come from preferences.
        if (bundle != null) {
            presenter!!.setFirstFix(bundle.getBoolean(presenter!!.bearingName))
            presenter!!.setFollowingLocation(bundle.getBoolean(presenter!!.distanceName))
            presenter!!.setAutoZoom(bundle.getBoolean(presenter!!.timeName))
            presenter!!.setRecording(bundle.getBoolean(presenter!!.etaName))
            presenter!!.setZoomLevel(bundle.getFloat(presenter!!.sourceName))
        } else {
            presenter!!.setAutoZoom(instance.getBoolean("keep_screen_on", true))
            presenter!!.setFollowingLocation(instance.getBoolean("imperial", false))
            presenter!!.setFirstFix(instance.getBoolean("true_north", true))
            // On a fresh start, the recording flag is read from "tracking_mode".
            presenter!!.setRecording(instance.getBoolean("tracking_mode", false))
            edit.apply()
        }
        // transport holds a one-letter code (w for walking, b for cycling, d for driving) or
        // transit, which also maps to walking. Each hash branch re-checks the string, so only an
        // exact match changes travelMode, and walking is the default.
        presenter!!.setStatusName(instance.getString("transport", "w"))
        val statusName = presenter!!.getStatusName()
        if (statusName != null) {
            when (statusName.hashCode()) {
                -1067059757 -> {
                    if (statusName == "transit") {
                        travelMode = "walking"
                    }
                }
                98 -> {
                    if (statusName == "b") {
                        travelMode = "cycling"
                    }
                }
                100 -> {
                    if (statusName == "d") {
                        travelMode = "driving-traffic"
                    }
                }
                119 -> {
                    if (statusName == "w") {
                        travelMode = "walking"
                    }
                }
            }
        }
        try {
            // An IllegalArgumentException from Mapbox.getInstance is printed and startup
            // continues.
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        presenter!!.setSensorRegistered(instance.getBoolean("dynamic_color_palette", false))
        // ingress_faction is the theme index as a string, 1 by default. It picks the style here
        // and the colours in applyColorTheme.
        val string = instance.getString("ingress_faction", "1")
        val mapStyles = ThemeLists().mapStyles
        // With the dynamic palette flag on Android 12 (API 31) or later, the dynamic theme takes
        // precedence over the indexed style.
        setTheme(if (presenter!!.isSensorRegistered() && Build.VERSION.SDK_INT >= 31) R.style.MapTheme_DYNAMIC else (mapStyles[string!!.toInt()] as Number).toInt())
        setContentView(R.layout.map_activity)
        bindViews()
        applyColorTheme(string!!)
        applyNightMode()
        MapScreenHelper.actions.attachMenuListener(this, presenter!!)

        initSensors()
        navigationSystemListener = NavigationListener()

        // Both sheets start hideable and hidden, so nothing covers the map until a tap or the info
        // button opens one.
        presenter!!.setSheetBehavior(BottomSheetBehavior.from(bottomSheetLayout!!))
        presenter!!.getSheetBehavior()!!.setHideable(true)
        presenter!!.getSheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        presenter!!.setSecondarySheetBehavior(BottomSheetBehavior.from(footerPanel!!))
        presenter!!.getSecondarySheetBehavior()!!.setHideable(true)
        presenter!!.getSecondarySheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        setupBottomSheetCallbacks()
        setupBottomSheet()
        setupClickListeners()
        // The receiver holds this activity only through a weak reference.
        presenter!!.setAddressReceiver(AddressResultReceiver(this))

        // With analytics on, the default, Firebase is initialised if it has no app yet, the
        // analytics instance is stored, and the messaging token is fetched and logged.
        if (instance.getBoolean("analytics", true)) {
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
            presenter!!.setAnalytics(FirebaseAnalytics.getInstance(this))
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(OnCompleteListener { task -> logFcmToken(task) })
        }
        // The intent bundle may carry a location, a zoom string and the navigating flag under
        // target. The zoom gets .0 appended, so 15 becomes 15.0.
        super.getIntent().getBundleExtra("bundle")?.run {
            this@Map.initialLocation = this.getParcelable("location")
            presenter!!.setCoordinatesName(this.getString("zoom"))
            presenter!!.setNavigating(this.getBoolean("target"))
            if (presenter!!.getCoordinatesName() != null) presenter!!.setCoordinatesName(presenter!!.getCoordinatesName() + ".0")
        }
        // The stored position also seeds presenter's latitude and longitude, so the declination in
        // onSensorChanged can use it before a fresh fix arrives.
        presenter!!.setUnitName(instance.getString("current_location", null))
        if (presenter!!.getUnitName() != null) {
            val coordinate = presenter!!.getUnitName()!!.split(",".toRegex()).toTypedArray()
            presenter!!.setLatitude(coordinate[0].toDouble())
            presenter!!.setLongitude(coordinate[1].toDouble())
        }
        this.destinationLatLng = this.initialLocation
        // titleName ends up as zoom text such as 17.0, which enableLocation reads as a Double.
        presenter!!.setTitleName(instance.getString("global_zoom", "17"))
        if (presenter!!.getTitleName() == null) {
            presenter!!.setTitleName("17")
        }
        presenter!!.setTitleName(presenter!!.getTitleName() + ".0")
        // The map view's lifecycle is forwarded by hand in the callbacks below. getMapAsync leads
        // to onMapReady once the map is ready.
        presenter!!.getMapView()?.onCreate(bundle)
        presenter!!.getMapView()?.getMapAsync(this)
        presenter!!.getSkyView()!!.setNightMode(presenter!!.isCompassEnabled())
    }

    /**
     * Tears the screen down in order. It unregisters the sensors, stops navigation and saves the
     * four flags. It removes every sticky event this screen subscribes to, so a new instance does
     * not start from stale values, then unregisters from EventBus. Finally it drops the sheet
     * behaviour, cancels a pending directions call, detaches the tap listener and destroys the map
     * view before presenter.cleanup.
     */
    protected override fun onDestroy() {
        presenter!!.getSensorManager()!!.unregisterListener(this, presenter!!.getAccelerometer())
        presenter!!.getSensorManager()!!.unregisterListener(this, presenter!!.getMagnetometer())
        stopNavigation()
        val edit: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        edit.putBoolean("keep_screen_on", presenter!!.isAutoZoom())
        edit.putBoolean("true_north", presenter!!.isFirstFix())
        edit.putBoolean("imperial", presenter!!.isFollowingLocation())
        edit.putBoolean("tracking_mode", presenter!!.isRecording())
        edit.apply()
        EventBus.getDefault().getStickyEvent(LocationService.LocationEvent::class.java)?.let { locationEvent ->
            EventBus.getDefault().removeStickyEvent(locationEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.AccuracyEvent::class.java)?.let { progressEvent ->
            EventBus.getDefault().removeStickyEvent(progressEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.AltitudeEvent::class.java)?.let { arrivalEvent ->
            EventBus.getDefault().removeStickyEvent(arrivalEvent)
        }
        EventBus.getDefault().getStickyEvent(GnssAvgStrengthEvent::class.java)?.let { rerouteEvent ->
            EventBus.getDefault().removeStickyEvent(rerouteEvent)
        }
        EventBus.getDefault().getStickyEvent(GnssCountEvent::class.java)?.let { stepEvent ->
            EventBus.getDefault().removeStickyEvent(stepEvent)
        }
        EventBus.getDefault().getStickyEvent(GnssEvent::class.java)?.let { errorEvent ->
            EventBus.getDefault().removeStickyEvent(errorEvent)
        }
        EventBus.getDefault().getStickyEvent(GnssStrengthEvent::class.java)?.let { laneEvent ->
            EventBus.getDefault().removeStickyEvent(laneEvent)
        }
        EventBus.getDefault().getStickyEvent(LocationUpdate::class.java)?.let { routeEvent ->
            EventBus.getDefault().removeStickyEvent(routeEvent)
        }
        EventBus.getDefault().getStickyEvent(SpeedUpdate::class.java)?.let { speedEvent ->
            EventBus.getDefault().removeStickyEvent(speedEvent)
        }
        EventBus.getDefault().unregister(this)
        presenter!!.setSheetBehavior(null)
        cameraHelper?.cancelCall()
        presenter!!.getMapboxMap()?.removeOnMapClickListener(this)
        presenter!!.getMapView()?.onDestroy()
        presenter!!.cleanup()
        super.onDestroy()
    }

    /**
     * Takes position, current location and altitude from LocationService only when not navigating
     * and while the main sheet is hidden. currentLocation is the start point for the arrow bearing
     * in onSensorChanged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onLocationEvent(locationEvent: LocationService.LocationEvent) {
        if (locationEvent.getLocation() != null && !presenter!!.isNavigating() && presenter!!.getSheetBehavior()!!.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            presenter!!.setLatitude(locationEvent.getLocation().latitude)
            presenter!!.setLongitude(locationEvent.getLocation().longitude)
            presenter!!.setCurrentLocation(locationEvent.getLocation())
            presenter!!.setDistance(locationEvent.getLocation().altitude)
        }
    }

    /**
     * Forwarded so the map view can release memory too.
     */
    public override fun onLowMemory() {
        super.onLowMemory()
        presenter!!.getMapView()?.onLowMemory()
    }

    /**
     * Stops navigation, unregisters both sensors and saves the four flags before pausing the map
     * view. onResume undoes each step.
     */
    override fun onPause() {
        stopNavigation()

        presenter.sensorManager.unregisterListener(this, presenter.accelerometer)
        presenter.sensorManager.unregisterListener(this, presenter.magnetometer)
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putBoolean("keep_screen_on", presenter.isAutoZoom)
            putBoolean("true_north", presenter.isFirstFix)
            putBoolean("imperial", presenter.isFollowingLocation)
            putBoolean("tracking_mode", presenter.isRecording)
        }

        presenter.mapView?.onPause()
        super.onPause()
    }
    /**
     * The result is passed on to PermissionsManager, which reports back through
     * onPermissionResult.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.settings?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Restarts navigation and the sensors, then re-reads the four flags from preferences, so
     * values saved elsewhere while paused are picked up.
     */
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
        presenter.isFirstFix = sharedPreferences.getBoolean("true_north", true)
        presenter.isFollowingLocation = sharedPreferences.getBoolean("imperial", false)
        presenter.isAutoZoom = sharedPreferences.getBoolean("keep_screen_on", true)
        presenter.isRecording = sharedPreferences.getBoolean("tracking_mode", false)
        presenter.mapView?.onResume()

    }
    /**
     * The key names come from presenter and must match the ones onCreate reads. The map view saves
     * its own state into the same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
       super.onSaveInstanceState(outState)
        outState.putBoolean(presenter.timeName, presenter.isAutoZoom)
        outState.putBoolean(presenter.bearingName, presenter.isFirstFix)
        outState.putBoolean(presenter.distanceName, presenter.isFollowingLocation)
        outState.putBoolean(presenter.etaName, presenter.isRecording)
        outState.putFloat(presenter.sourceName, presenter.zoomLevel)
        presenter.mapView?.onSaveInstanceState(outState)

    }
    /**
     * Computes the heading. It low-pass filters accelerometer and magnetometer readings into
     * presenter, builds a rotation matrix and takes azimuth, pitch and roll in degrees. The
     * heading turns the needle, the compass view and the hint text. When a current location and a
     * picked point both exist, the arrow turns toward the point relative to the heading. Nothing
     * past the filters runs while getRotationMatrix fails.
     */
    override fun onSensorChanged(event: SensorEvent) {

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // The event's values are cloned, so the filtered state does not share the array that
            // the framework may reuse for later events.
            presenter.gravity = WindRoseHelper.Companion.lowPassFilter(event.values.clone(), presenter.gravity)
        }

        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            presenter.geomagnetic = WindRoseHelper.Companion.lowPassFilter(event.values.clone(), presenter.geomagnetic)
        }
        val rotationMatrix = FloatArray(9)
        val identityMatrix = FloatArray(9)

       // Get rotation matrix and calculate orientation
        if (SensorManager.getRotationMatrix(rotationMatrix, identityMatrix, presenter.gravity, presenter.geomagnetic)) {
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)

            // getOrientation gives radians in the order azimuth, pitch, roll, with azimuth between
            // -pi and pi. Pitch and roll are rounded to whole degrees.
            val azimuth = Math.toDegrees(orientation[0].toDouble())
            val pitch = round(Math.toDegrees(orientation[1].toDouble()))
            val roll = round(Math.toDegrees(orientation[2].toDouble()))

            // Normalize azimuth
            val normalizedAzimuth = round((azimuth + 360).toFloat() % 360)

            // The normalised azimuth maps -180..180 into 0..360 and rounds: -30.4 becomes 330 and
            // 45.6 becomes 46.
            val destinationPosition = (normalizedAzimuth / 1) * 1

            // True north is used only when the isFirstFix flag (true_north) is set and the
            // position is non-zero. The declination for that place, at height presenter.distance
            // and the current time, is then added to the raw azimuth. Example: azimuth -10.2 and
            // declination 3.0 give round(-7.2) = -7, then 353.
            val bearing = if (presenter.latitude != 0.0 && presenter.longitude != 0.0 && presenter.isFirstFix) {
                // Apply magnetic declination correction
                val magneticField = GeomagneticField(
                    presenter.latitude.toFloat(),
                    presenter.longitude.toFloat(),
                    presenter.distance.toFloat(), System.currentTimeMillis()
                )
                val magneticDeclination = magneticField.declination.toDouble()
                val rawBearing = round(azimuth + magneticDeclination)
                (if (rawBearing < 0) rawBearing + 360 else rawBearing).toFloat()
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
            // The needle animates from the last stored angle to -bearing and keeps the end pose
            // through fillAfter. The negated value is stored as the start of the next animation.
            centerIcon!!.startAnimation(rotateAnimation)
            presenter.bearing = -bearing

            // Calculate and animate pitch rotation
            val currentLocation = presenter.currentLocation
            val lastLocation = presenter.lastLocation
            // A tap or long press sets lastLocation and closing the point sheet clears it, so the
            // arrow moves only while a point is selected.
            if (currentLocation != null && lastLocation != null) {
                val bearingToDestination = currentLocation.bearingTo(lastLocation)

                // Example: a bearingTo of -90 becomes 270. With a heading of 300 the relative
                // angle is -30 plus 360, which is 330, and lerp from a previous 0 gives 33.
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
                compassImage2!!.startAnimation(pitchAnimation)
                presenter.pitch = smoothedAngle
            }

            // Rotate compass view
            presenter.mapView?.getMapAsync { map: MapboxMap ->
                rotateCompass(map)
            }
            // getMapAsync above turns compassImage to the camera bearing on every reading, while
            // the compass view and hint get the device heading.
            presenter.compassView.setDegrees(bearing)
            presenter.hintView.text = presenter.dataSource.formatBearing(bearing)

            // Update the sheet details while it is expanded
            if (presenter.isLoading) {
                // Pitch and roll show only while the panel is on and the main sheet is expanded.
                // The address HTML from onAccuracyChanged is refreshed here too.
                if (presenter.sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    presenter.subtitleView.text = HtmlCompat.fromHtml(
                        presenter.endAddress?: "",
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )

                    // Remove ".0" if present
                    var pitchString = pitch.toString()
                    var yawString = roll.toString()

                    // A whole-degree value such as -12.0 loses its .0 and shows as -12.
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

    /**
     * Registers with EventBus once, which also delivers the latest sticky events right away, then
     * starts navigation and the map view.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        startNavigation()
        presenter.mapView?.onStart()

    }

    /**
     * Unregisters from EventBus and the sensors and saves the flags. onStart registers again.
     */
    override fun onStop() {
        stopNavigation()
        EventBus.getDefault().unregister(this)
        presenter.sensorManager.unregisterListener(this, presenter.accelerometer)
        presenter.sensorManager.unregisterListener(this, presenter.magnetometer)
        // Save boolean values
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putBoolean("keep_screen_on", presenter.isAutoZoom)
            putBoolean("true_north", presenter.isFirstFix)
            putBoolean("imperial", presenter.isFollowingLocation)
            putBoolean("tracking_mode", presenter.isRecording)
        }
        presenter.mapView?.onStop()
        super.onStop()
    }
    /**
     * Each time focus returns, all system bars are hidden again. They come back briefly on a
     * swipe.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, rootLayout!!).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    companion object {
        /**
         * Receives the geocoding result. Without a Handler, onReceiveResult runs on the thread
         * that sends the result. The weak reference lets the activity be collected while the
         * service still holds the receiver, and results are acted on only while it is reachable
         * and resultCode is 0. The address goes to MapAddressResultCoroutine on
         * Dispatchers.Default, which replaces the scope's Main dispatcher for that launch.
         */
        class AddressResultReceiver(map: Map) : ResultReceiver(null as Handler?) {
            internal val mapRef: WeakReference<Map> = WeakReference(map)

            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                if (mapRef.get() != null && resultCode == 0) {
                    val resultAddress: Address? =
                        resultData.getParcelable("net.dalsaro.intellox.RESULT_ADDRESS")

                    CoroutineScope(Dispatchers.Main).launch(Dispatchers.Default) {
                        mapRef.get()?.let { MapAddressResultCoroutine(resultAddress, this@AddressResultReceiver).run(this) }
                    }
                }
            }
        }

        /**
         * Moves the icon source's point. It does nothing when the style has no icon source, as
         * when no location was stored.
         */
        private fun updateMarkerSource(pointToMoveMarkerTo: com.mapbox.mapboxsdk.geometry.LatLng, style: Style) {
            val source = style.getSource("icon-source-id") as GeoJsonSource?
            if (source != null) source.setGeoJson(
                Feature.fromGeometry(
                    Point.fromLngLat(pointToMoveMarkerTo.longitude, pointToMoveMarkerTo.latitude))
            )
        }


        /**
         * STREETS button click: collapse the menu and load the streets-v11 style,
         * then re-add the marker, sources and layers.
         */
        private fun onStreetsClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()
            map.presenter!!.repository?.onDestroy()
            map.presenter!!.mapboxMap!!.setStyle("mapbox://styles/mapbox/streets-v11") { style ->
                map.presenter!!.mapboxMap!!.addOnMapClickListener(map)
                map.showMarkerAndRoute(style, true)
                map.addSources(style)
                map.addLayers(style)
            }
        }

        /**
         * TRAFFIC button click: collapse the menu and load the traffic-day-v2 style,
         * then re-add the marker, sources and layers.
         */
        private fun onTrafficClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()

            map.presenter!!.repository?.onDestroy()

            if (map.presenter!!.isCompassEnabled) {
            }

            map.presenter!!.mapboxMap!!.setStyle("mapbox://styles/mapbox/traffic-day-v2") { style ->
                map.presenter!!.mapboxMap!!.addOnMapClickListener(map)
                map.showMarkerAndRoute(style, true)
                map.addSources(style)
                map.addLayers(style)
            }
        }

        /**
         * LOCATION/GPS button click: collapse the menu, toggle and save the tracking mode,
         * swap the FAB icon and set the mode of the location component.
         */
        private fun onLocationClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()

            val prefs = PreferenceManager.getDefaultSharedPreferences(map)
            val analyticsEnabled = prefs.getBoolean("analytics", true)
            // The new flag is saved at once under tracking_mode, the same key that onCreate,
            // onResume and the lifecycle saves use.
            map.presenter!!.isRecording = !map.presenter!!.isRecording
            with(prefs.edit()) {
                putBoolean("tracking_mode", map.presenter!!.isRecording)
                apply()
            }
            // Logging runs on an IO coroutine, with the analytics setting read on the calling
            // thread beforehand.
            CoroutineScope(Dispatchers.IO).launch(
                block = { MapTrackingModeLogger(analyticsEnabled, map).run() }
            )
            // Location component mode: 24 while tracking, 8 otherwise
            val mode = if (map.presenter!!.isRecording) {
                map.presenter!!.fabCompass?.setIconDrawable(
                    ContextCompat.getDrawable(
                        map.applicationContext, net.dalsaro.intellox.R.drawable.ic_location_disabled_white_24dp
                    )!!
                )
                24
            } else {
                map.presenter!!.fabCompass?.setIconDrawable(
                    ContextCompat.getDrawable(
                        map.applicationContext, net.dalsaro.intellox.R.drawable.ic_my_location_white_24dp
                    )!!
                )
                8
            }
            // locationComponent is set only after enableLocation ran with permission, so before
            // that this !! throws.
            map.locationComponent!!.setCameraMode(mode)
        }

        /**
         * SETTINGS button click: collapse the menu and show a dialog with three
         * checkboxes (True North / Imperial / Keep Screen On). OK saves them to
         * SharedPreferences and refreshes the speed text, the marker and the scale bar.
         */
        private fun onSettingsClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()

            val prefs = PreferenceManager.getDefaultSharedPreferences(map)
            val analyticsEnabled = prefs.getBoolean("analytics", true)

            val dialogLayout = LayoutInflater.from(map.applicationContext)
                .inflate(net.dalsaro.intellox.R.layout.custom_dialog_multi_checkbox, null)

            val image: ImageView = dialogLayout.findViewById(net.dalsaro.intellox.R.id.customDialogImage)
            image.setImageDrawable(
                ContextCompat.getDrawable(
                    map.applicationContext, if (map.presenter!!.isCompassEnabled) {
                        net.dalsaro.intellox.R.drawable.ic_settings_white_48dp
                    } else {
                        net.dalsaro.intellox.R.drawable.ic_settings_black_48dp
                    }
                )
            )

            val title: TextView = dialogLayout.findViewById(net.dalsaro.intellox.R.id.customDialogTitle)
            title.text = map.getString(net.dalsaro.intellox.R.string.action_settings)

            val firstFixCheckBox: CheckBox      = dialogLayout.findViewById(net.dalsaro.intellox.R.id.trueNorthCheckBox)
            val followLocationCheckBox: CheckBox = dialogLayout.findViewById(net.dalsaro.intellox.R.id.imperialCheckBox)
            val autoZoomCheckBox: CheckBox      = dialogLayout.findViewById(net.dalsaro.intellox.R.id.keepScreenOnCheckBox)

            /**
             * Tinting the CheckBoxes with the primary theme color
             */
            val typedValue = TypedValue()
            // colorPrimary is resolved from this activity's theme, so the checkboxes follow the
            // indexed or dynamic theme that onCreate chose.
            map.theme.resolveAttribute(net.dalsaro.intellox.R.attr.colorPrimary, typedValue, true)
            val themeColor = typedValue.data

            CompoundButtonCompat.setButtonTintList(firstFixCheckBox, ColorStateList.valueOf(themeColor))
            CompoundButtonCompat.setButtonTintList(followLocationCheckBox, ColorStateList.valueOf(themeColor))
            CompoundButtonCompat.setButtonTintList(autoZoomCheckBox, ColorStateList.valueOf(themeColor))

            if (map.presenter!!.isFirstFix) {
                firstFixCheckBox.toggle()
            }

            if (map.presenter!!.isFollowingLocation) {
                followLocationCheckBox.toggle()
            }

            if (map.presenter!!.isAutoZoom) {
                autoZoomCheckBox.toggle()
            }

            // Blur the map behind the dialog where RenderEffect is available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A 10 by 10 blur with clamped edges is set on the map view while the dialog is
                // up, and the cancel and dismiss listeners below remove it. Below Android 12 no
                // blur is applied.
                val blurEffect = RenderEffect.createBlurEffect(
                    10f,
                    10f,
                    Shader.TileMode.CLAMP
                )
                map.presenter!!.mapView!!.setRenderEffect(blurEffect)
            }

            val alertDialog: Dialog = MaterialAlertDialogBuilder(map, net.dalsaro.intellox.R.style.alertDialogStyle)
                .setView(dialogLayout)
                .setPositiveButton(map.getString(android.R.string.ok)) { _, _ ->

                    map.presenter!!.isFirstFix = firstFixCheckBox.isChecked
                    map.presenter!!.isFollowingLocation = followLocationCheckBox.isChecked
                    map.presenter!!.isAutoZoom = autoZoomCheckBox.isChecked

                    with(prefs.edit()) {
                        putBoolean("true_north", map.presenter!!.isFirstFix)
                        putBoolean("imperial", map.presenter!!.isFollowingLocation)
                        putBoolean("keep_screen_on", map.presenter!!.isAutoZoom)

                        // fav_added and his_added are set to true, and the two local broadcasts
                        // announce that favourites and history have changed.
                        putBoolean("fav_added", true)
                        putBoolean("his_added", true)

                        apply()
                    }

                    LocalBroadcastManager.getInstance(map).sendBroadcast(Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"))
                    LocalBroadcastManager.getInstance(map).sendBroadcast(Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"))

                    // The speed here has one decimal while onSpeedUpdate prints none, and the next
                    // speed event replaces this text.
                    if (map.presenter!!.isFollowingLocation) {
                        val speed = " " +
                                String.format(Locale.ROOT, "%.1f", SpeedUnits.Converter.metersPerSecondToMilesPerHour(map.presenter!!.azimuth)) + " " +
                                map.resources.getString(net.dalsaro.intellox.R.string.mph)
                        map.presenter!!.speedView!!.text = speed
                    } else {
                        val speed = " " +
                                String.format(Locale.ROOT, "%.1f", SpeedUnits.Converter.metersPerSecondToKilometersPerHour(map.presenter!!.azimuth)) + " " +
                                map.resources.getString(net.dalsaro.intellox.R.string.km_h)
                        map.presenter!!.speedView!!.text = speed
                    }

                    // Re-placing the pin and recreating the scale bar from rebuilt options makes
                    // the new unit setting take effect. This needs currentStyle and scaleBar,
                    // which only enableLocation sets.
                    map.showMarkerAndRoute(map.currentStyle!!, true)
                    map.initScaleBars()
                    map.scaleBar!!.create(map.scaleBars!![1])
                }
                .setNegativeButton(map.getString(net.dalsaro.intellox.R.string.cancel), null)
                .create()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                alertDialog.setOnCancelListener {
                    map.presenter!!.mapView!!.setRenderEffect(null)
                }

                alertDialog.setOnDismissListener {
                    map.presenter!!.mapView!!.setRenderEffect(null)
                }
            }

            val drawable = ContextCompat.getDrawable(
                map.applicationContext, net.dalsaro.intellox.R.drawable.rounded_dialog_corners
            )
            // The rounded corners come from the background drawable set on the dialog window.
            alertDialog.window?.setBackgroundDrawable(drawable)

            // BounceView adds its animation to the dialog before it is shown.
            BounceView.addAnimTo(alertDialog)
            alertDialog.show()
            CoroutineScope(Dispatchers.IO).launch(
                block = { MapViewOptionsLogger(analyticsEnabled, map).run() }
            )
        }

        /**
         * COMPASS/INFO button click: collapse the menu, toggle the compass info state and
         * show the compass, pitch and roll layouts. Turning it off clears the info texts,
         * turning it on expands the bottom sheet.
         */
        private fun onCompassClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()

            val analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(map).getBoolean("analytics", true)
            // isLoading is the gate that every panel update checks, together with an expanded main
            // sheet. Turning it off clears all readouts. Turning it on drops the old satellite
            // adapter and expands the sheet.
            map.presenter!!.isLoading = !map.presenter!!.isLoading
            val compassTVLayout = map.findViewById<RelativeLayout>(net.dalsaro.intellox.R.id.CompassTV_layout)
            val pitchTVLayout = map.findViewById<LinearLayout>(net.dalsaro.intellox.R.id.PitchTV_layout)
            val rollTVLayout = map.findViewById<LinearLayout>(net.dalsaro.intellox.R.id.RollTV_layout)
            // The three layouts are made visible whichever way the flag toggles.
            compassTVLayout.visibility = View.VISIBLE
            pitchTVLayout.visibility = View.VISIBLE
            rollTVLayout.visibility = View.VISIBLE
            if (!map.presenter!!.isLoading) {
                map.presenter!!.valueView!!.text = ""
                map.presenter!!.unitView!!.text = ""
                map.presenter!!.heightView!!.text = ""
                map.presenter!!.subtitleView!!.text = ""
                map.presenter!!.distanceView!!.text = ""
                map.presenter!!.bearingView!!.text = ""
                map.presenter!!.timeView!!.text = ""
                map.presenter!!.etaView!!.text = ""
                map.presenter!!.altitudeView!!.text = ""
                map.presenter!!.tagView!!.text = ""
                map.presenter!!.recyclerView!!.adapter = null
            } else {

                map.presenter!!.recyclerView!!.adapter = null
                map.presenter!!.sheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)

            }
            CoroutineScope(Dispatchers.IO).launch(
                block = { MapInfoWindowLogger(analyticsEnabled, map).run() }
            )

        }

        /**
         * SHARE button click: collapse the menu and hand the map view, map,
         * analytics and display state to the map launcher.
         */
        private fun onShareClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.collapse()

            // Passes the map view, the map, analytics, isCompassEnabled and isMapLoaded to
            // MapLauncher.
            MapLauncher.openMap(map, map.presenter!!.mapView, map.presenter!!.mapboxMap, map.presenter!!.analytics, map.presenter!!.isCompassEnabled, map.presenter!!.isMapLoaded)
        }

        /**
         * Kilometre-to-mile factor used by onSpeedUpdate: 10 km times 0.621371 is about 6.21
         * miles.
         */
        private const val KM_TO_MILES = 0.621371
    }
}
