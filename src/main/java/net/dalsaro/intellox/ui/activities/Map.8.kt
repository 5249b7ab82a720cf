package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.SensorEventListener
import android.location.Address
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import camera.CameraHelper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.pluginscalebar.b_2
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.LocationAware
import app.kml.MapScreenState
import navigation.NavigationListener
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.LocationService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.theme.MapScreenHelper
import app.theme.ThemeLists
import tracking.RouteCache
import app.backup.SpeedSmoother

class Map : AppCompatActivity(), OnMapReadyCallback, MapboxMap.o_2, MapboxMap.p_2, LocationAware, SensorEventListener {
    // State Objects
    private var presenter: MapScreenState? = null
    private var mapState = RouteCache()
    private var cameraHelper: CameraHelper? = null
    private var navigationSystemListener: NavigationListener? = null
    private var kalmanFilter: SpeedSmoother? = null
    private var bottomSheetLayout: LinearLayout? = null
    private var footerPanel: LinearLayout? = null
    private var centerIcon: ImageView? = null
    private var compassImage2: ImageView? = null
    private var destinationLatLng: LatLng? = null
    private var initialLocation: LatLng? = null
    private var travelMode: String? = "walking"
    private var scaleBars: Array<b_2>? = null

    companion object {
        /**
         * The receiver has no Handler, so results arrive on whichever thread sends them. That is
         * why the view update hops to Main. The weak reference lets a finished activity be
         * collected while a lookup is still pending.
         */
        class AddressResultReceiver(map: Map) : ResultReceiver(null) {
            private val mapRef: WeakReference<Map> = WeakReference(map)

            /**
             * Only result code 0 updates the sheet. Any other code, or a collected activity, is
             * ignored.
             */
            protected override fun onReceiveResult(i: Int, resultData: Bundle) {
                val map = mapRef.get()
                if (map != null && i == 0) {
                    val addressOutput = resultData.getParcelable<Address>("net.dalsaro.intellox.RESULT_ADDRESS")
                    CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                        // Resolve the address line off the main thread, then show it in the location sheet
                        val addressLine = addressOutput?.getAddressLine(0)
                        withContext(Dispatchers.Main) {
                            // Reads the reference again after the IO hop, because the activity may
                            // have been destroyed in between. onDestroy nulls presenter, so the
                            // safe calls then do nothing.
                            mapRef.get()?.presenter?.getAddressView()?.text = addressLine
                        }
                    }
                }
            }
        }
    }

    /**
     * Back first collapses the FAB menu, then closes an expanded route sheet, then an expanded
     * location sheet. Each of these consumes the press. Only after that are the flags saved and
     * the activity finished.
     */
    override fun onBackPressed() {
        if (presenter!!.getFabMenu()!!.isExpanded()) {
            presenter!!.getFabMenu()!!.collapse()
        } else {
            // Close an open route sheet first
            if (presenter!!.isNavigating() && presenter!!.getSheetBehavior()!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                presenter!!.setNavigating(false)
                presenter!!.getSheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                presenter!!.getRouteTitleView()!!.text = ""
                presenter!!.getRouteSubtitleView()!!.text = ""
                presenter!!.getRouteDistanceView()!!.text = ""
                presenter!!.getRouteDurationView()!!.text = ""
                presenter!!.getRouteArrivalView()!!.text = ""
                presenter!!.getRouteSpeedView()!!.text = ""
                presenter!!.getRouteStepView()!!.text = ""
                presenter!!.getRouteAddressView()!!.text = ""
                presenter!!.getRouteElevationView()!!.text = ""
                presenter!!.getRouteSummaryView()!!.text = ""
                presenter!!.getRouteStepsList()!!.adapter = null
                return
            }
            // Then an open location sheet
            if (presenter!!.isPointSelected() && presenter!!.getSecondarySheetBehavior()!!.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                presenter!!.setPointSelected(false)
                presenter!!.getSecondarySheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                presenter!!.setSelectedPoint(null)
                centerIcon!!.clearAnimation()
                centerIcon!!.visibility = View.GONE
                presenter!!.getAddressView()!!.text = ""
                presenter!!.setSelectedAddress(null)
                presenter!!.setSelectedMarker(null)
                // After the selection is dropped, the route style is reapplied to the current map
                // style.
                presenter!!.getMapboxMap()!!.getStyle { style -> setupRouteStyle(this, style) }
                return
            }
            // These keys must match those read in onCreate, so the flags survive a restart. Each
            // key is paired with the accessor shown here, not with the name it suggests.
            val edit: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putBoolean("keep_screen_on", presenter!!.isAutoZoom())
            edit.putBoolean("true_north", presenter!!.isFirstFix())
            edit.putBoolean("imperial", presenter!!.isFollowingLocation())
            edit.putBoolean("tracking_mode", presenter!!.isRecording())
            edit.apply()
            super.onBackPressed()
        }
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter = MapScreenState.getInstance()
        presenter!!.setMapLoaded(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        kalmanFilter = SpeedSmoother(0.5f, 1.0f)
        val instance: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val edit: SharedPreferences.Editor = instance.edit()
        // Saved instance state takes precedence over preferences. Absent bundle keys read as
        // false, or 0f for the float.
        if (bundle != null) {
            presenter!!.setFirstFix(bundle.getBoolean(presenter!!.bearingName))
            presenter!!.setFollowingLocation(bundle.getBoolean(presenter!!.etaName))
            presenter!!.setAutoZoom(bundle.getBoolean(presenter!!.timeName))
            presenter!!.setRecording(bundle.getBoolean(presenter!!.recordingName))
            presenter!!.setZoomLevel(bundle.getFloat(presenter!!.sourceName))
        } else {
            presenter!!.setAutoZoom(instance.getBoolean("keep_screen_on", true))
            presenter!!.setFollowingLocation(instance.getBoolean("imperial", false))
            presenter!!.setFirstFix(instance.getBoolean("true_north", true))
            // On a fresh start, "tracking_mode" is written from the current recording flag rather
            // than read.
            edit.putBoolean("tracking_mode", presenter!!.isRecording())
            edit.apply()
        }
        presenter!!.setStatusName(instance.getString("transport", "w"))
        val statusName = presenter!!.getStatusName()
        if (statusName != null) {
            // A `when` on the hash code, with an equality check in each branch so a colliding
            // string is not matched. A one-letter string hashes to its char code: "b" is 98, "d"
            // is 100, "w" is 119. "transit" also maps to walking, and an unknown value keeps the
            // default.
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
        // Runs before setContentView, so the Mapbox instance exists before the layout is inflated.
        // A rejected token is only logged.
        try {
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        presenter!!.setSensorRegistered(instance.getBoolean("dynamic_color_palette", false))
        val string = instance.getString("ingress_faction", "1")
        val mapStyles = ThemeLists().mapStyles
        // setTheme must come before setContentView to apply to the inflated views. The
        // "ingress_faction" preference must be a numeric index into mapStyles; the default is "1".
        setTheme(if (presenter!!.isVibrating() && Build.VERSION.SDK_INT >= 31) R.style.MapTheme_DYNAMIC else (mapStyles[string!!.toInt()] as Number).toInt())
        setContentView(R.layout.map_activity)
        bindViews()
        applyColorTheme(string!!)
        applyNightMode()
        MapScreenHelper.attachMenuListener(this, presenter!!)

        initSensors()
        navigationSystemListener = NavigationListener()

        // Both sheets start hidden. setHideable(true) comes first because a non-hideable sheet
        // does not accept STATE_HIDDEN.
        presenter!!.setSheetBehavior(BottomSheetBehavior.from(bottomSheetLayout!!))
        presenter!!.getSheetBehavior()!!.setHideable(true)
        presenter!!.getSheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        presenter!!.setSecondarySheetBehavior(BottomSheetBehavior.from(footerPanel!!))
        presenter!!.getSecondarySheetBehavior()!!.setHideable(true)
        presenter!!.getSecondarySheetBehavior()!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        setupBottomSheetCallbacks()
        setupBottomSheet()
        setupClickListeners()
        presenter!!.setAddressReceiver(AddressResultReceiver(this))

        if (instance.getBoolean("analytics", true)) {
            // Guards against initializing the default Firebase app twice. When "analytics" is off,
            // Firebase is not touched at all.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this)
            }
            presenter!!.setAnalytics(FirebaseAnalytics.getInstance(this))
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(OnCompleteListener { task -> logFcmToken(task) })
        }
        super.intent.getBundleExtra("bundle")?.run {
            this@Map.initialLocation = this.getParcelable("location")
            presenter!!.setCoordinatesName(this.getString("zoom"))
            presenter!!.setTrackingFlag(this.getBoolean("target"))
            // Appends ".0" to the zoom text, so "15" becomes "15.0".
            presenter!!.setCoordinatesName(presenter!!.getCoordinatesName() + ".0")
        }
        presenter!!.setUnitName(instance.getString("current_location", null))
        if (presenter!!.getUnitName() != null) {
            // Expects "lat,lon", for example "59.91,10.75" gives latitude 59.91 and longitude
            // 10.75.
            val coordinate = presenter!!.getUnitName()!!.split(",".toRegex()).toTypedArray()
            presenter!!.setLatitude(coordinate[0].toDouble())
            presenter!!.setLongitude(coordinate[1].toDouble())
        }
        // The destination starts as the location passed in the intent bundle. It is null when no
        // bundle was given.
        this.destinationLatLng = this.initialLocation
        presenter!!.setTitleName(instance.getString("global_zoom", "17"))
        if (presenter!!.getTitleName() == null) {
            presenter!!.setTitleName("17")
        }
        // Turns the zoom text into a float-style string, so the default "17" becomes "17.0".
        presenter!!.setTitleName(presenter!!.getTitleName() + ".0")
        // The MapView receives the saved state before the map is requested. onMapReady is then
        // delivered to this activity.
        presenter!!.getMapView()?.onCreate(bundle)
        presenter!!.getMapView()?.getMapAsync(this)
        presenter!!.getSkyView()!!.setNightMode(presenter!!.isLoading())
    }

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
        // Sticky events persist on the bus after this activity is gone. They are removed so the
        // next instance does not receive stale location and navigation state when it registers.
        EventBus.getDefault().getStickyEvent(LocationService.LocationEvent::class.java)?.let { locationEvent ->
            EventBus.getDefault().removeStickyEvent(locationEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.ProgressEvent::class.java)?.let { progressEvent ->
            EventBus.getDefault().removeStickyEvent(progressEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.ArrivalEvent::class.java)?.let { arrivalEvent ->
            EventBus.getDefault().removeStickyEvent(arrivalEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.RerouteEvent::class.java)?.let { rerouteEvent ->
            EventBus.getDefault().removeStickyEvent(rerouteEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.StepEvent::class.java)?.let { stepEvent ->
            EventBus.getDefault().removeStickyEvent(stepEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.ErrorEvent::class.java)?.let { errorEvent ->
            EventBus.getDefault().removeStickyEvent(errorEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.LaneEvent::class.java)?.let { laneEvent ->
            EventBus.getDefault().removeStickyEvent(laneEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.RouteEvent::class.java)?.let { routeEvent ->
            EventBus.getDefault().removeStickyEvent(routeEvent)
        }
        EventBus.getDefault().getStickyEvent(NavigationListener.SpeedEvent::class.java)?.let { speedEvent ->
            EventBus.getDefault().removeStickyEvent(speedEvent)
        }
        EventBus.getDefault().unregister(this)
        presenter!!.setSheetBehavior(null)
        presenter!!.getMapHelper()?.stop()
        presenter!!.getMapHelper()?.release()
        cameraHelper?.release()
        presenter!!.getMapboxMap()?.U(this)
        presenter!!.getMapView()?.onDestroy()
        presenter!!.clear()
        // Cleared and nulled last, after every teardown step that still reads it.
        presenter = null
        super.onDestroy()
    }

    /**
     * Being sticky, this subscriber receives the last posted location as soon as it registers. A
     * null location, active navigation, or a visible route sheet leaves the stored position
     * unchanged.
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

    public override fun onLowMemory() {
        super.onLowMemory()
        // Forwards the system low-memory signal to the map view.
        presenter!!.getMapView()?.onLowMemory()
    }
}
