package net.dalsaro.intellox.ui.activities

import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.DistanceTracker
import app.kml.MapScreenState
import app.peek.LocationSaver
import app.peek.NavigationLauncher
import location.LocationHelper
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.pluginscalebar.b_2
import java.math.BigDecimal
import navigation.NavigationListener
import mapping.MapHelper
import listeners.LocationAware
import geometry.AngleUtils
import net.dalsaro.intellox.R

class Map : AppCompatActivity(), OnMapReadyCallback, MapboxMap.o_2, MapboxMap.p_2, LocationAware, SensorEventListener {

    // Map
    private var presenter: MapScreenState? = null

    private var mapState = DistanceTracker()
    private lateinit var navigationSystemListener: NavigationListener

    // Compass
    private var compassImage: ImageView? = null
    private var compassImage2 : ImageView? = null

    private var mapStyle: Style? = null
    private var locationHelper: LocationHelper? = null
    private var mapHelper : MapHelper? = null
    private var scaleBars: Array<b_2>? = null

    private var centerIcon: ImageView? = null

    // Route
    private var travelMode = "walking"
    /**
     * travelMode stays "walking" until one of the transport toggles is clicked.
     */
    private var bottomSheetLayout: LinearLayout? = null

    private fun showLocationSheet(lng: LatLng) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        if(presenter!!.heightName == null){
            // BigDecimal on the string form avoids scientific notation, e.g. 1.0E-5 becomes
            // "0.00001". An existing heightName is kept and only a null one is filled in.
            presenter!!.heightName = BigDecimal(lng.e().toString()).toPlainString() + "," + BigDecimal(lng.f().toString()).toPlainString()
        }
        var subTitleText = presenter!!.heightName
        // The air-distance line is added only when speedName is not the empty string.
        if(presenter!!.speedName != "") {
            subTitleText += "\n" + getString(R.string.distance_in_the_air) + " " + presenter!!.speedName
        }
        presenter!!.hintName = subTitleText
        presenter!!.fabSave?.text = getString(R.string.navigate)
        // The same button serves both sheets, so each sheet replaces its text and click listener.
        presenter!!.fabSave?.setOnClickListener {
            NavigationLauncher.navigate(this, BigDecimal(lng.e().toString()).toPlainString() + "," + BigDecimal(lng.f().toString()).toPlainString(), presenter!!.heightName!!)
        }
        presenter!!.walk!!.setOnClickListener {
            // Each transport toggle unchecks the other two, stores a one-letter code under
            // "transport", and asks for the route again with the new mode.
            presenter!!.car!!.isChecked = false
            presenter!!.bike!!.isChecked = false
            travelMode = "walking"
            presenter!!.statusName = "w"
            editor.putString("transport", presenter!!.statusName)
            // The editor is taken once per sheet opening and shared by all three toggles; apply
            // writes in the background.
            editor.apply()
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.fabSave)
        }
        presenter!!.car!!.setOnClickListener {
            presenter!!.walk!!.isChecked = false
            presenter!!.bike!!.isChecked = false
            travelMode = "driving-traffic"
            presenter!!.statusName = "d"
            editor.putString("transport", presenter!!.statusName)
            editor.apply()
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.fabSave)
        }
        presenter!!.bike!!.setOnClickListener {
            presenter!!.car!!.isChecked = false
            presenter!!.walk!!.isChecked = false
            travelMode = "cycling"
            presenter!!.statusName = "b"
            editor.putString("transport", presenter!!.statusName)
            editor.apply()
            requestRoute(travelMode, true, presenter!!.tagName!!)
            val animator = YoYo.with(Techniques.Pulse)
                .duration(700)
            animator.playOn(presenter!!.fabSave)
        }
        // The travel-mode row is shown for the navigate sheet and hidden for the save sheet.
        presenter!!.travelIndicator!!.visibility = View.VISIBLE
        presenter!!.vibrating = true
        if(presenter!!.noteName != null) {
            presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
        }else{
            presenter!!.titleView!!.text = presenter!!.hintName2
        }
        presenter!!.secondarySheetBehavior!!.Q0(BottomSheetBehavior.STATE_EXPANDED)
        val animator = YoYo.with(Techniques.Pulse)
            .duration(700)
        animator.playOn(presenter!!.fabSave)
    }

    private fun setupRouteStyle(style: Style) {
        style.p(LineLayer("route-layer-id", "route-source-id"))
        style.r("route-source-id")
        style.q("route-layer-id")
        style.q("icon-layer-id")
        style.r("icon-source-id")
        addSources(style)
        addLayers(style)
    }

    private fun logFcmToken(task: Task<String>) {
        // On failure the exception is logged and result is never read.
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        }

        // Get new FCM registration token
        val token = task.result!!
        Log.d("newToken", token)
    }

    private fun setupRouteStyleOnLoad(style: Style) {
        style.p(LineLayer("route-layer-id", "route-source-id"))
        style.r("route-source-id")
        style.q("route-layer-id")
        style.q("icon-layer-id")
        style.r("icon-source-id")
        addSources(style)
        addLayers(style)
    }

    private fun configureMapStyle(mapboxMap: MapboxMap, style: Style) {
        mapboxMap.d(this)
        mapboxMap.e(this)
        enableLocation(style)
        addSources(style)
        addLayers(style)
    }

    private fun initStyleLayers(style: Style) {
        enableLocation(style)
    }

    private fun rotateCompass(mapboxMap: MapboxMap) {
        val rotation = mapboxMap.cameraPosition.bearing
        val normalizedAngle = AngleUtils.normalize(rotation)
        // A negative bearing is moved into 0..360 and cut to a whole degree, e.g. -30.7 becomes
        // 329.3 and then 329.
        val newRotation = (if (normalizedAngle < 0) normalizedAngle + 360 else {
            normalizedAngle
        }).toInt().toFloat().toInt().toFloat()
        val rotation2 = newRotation * 1

        // Rotating about the centre spins the icon in place; before layout the width and height
        // are 0, which puts the pivot at the corner.
        compassImage!!.pivotX = compassImage!!.width / 2f
        compassImage!!.pivotY = compassImage!!.height / 2f
        compassImage!!.rotation = rotation2

        val c = AngleUtils.normalize(mapboxMap.cameraPosition.bearing)
    }

    private fun resetRouteCache(){
        // A fresh tracker drops any distance state held by the old one.
        mapState = DistanceTracker()
    }

    private fun showSaveSheet(lng: LatLng) {
        if(presenter!!.heightName == null){
            presenter!!.heightName = BigDecimal(lng.e().toString()).toPlainString() + "," + BigDecimal(lng.f().toString()).toPlainString()
        }
        var subTitleText = presenter!!.heightName
        if(presenter!!.speedName != "") {
            subTitleText += "\n" + getString(R.string.distance_in_the_air) + " " + presenter!!.speedName
        }
        presenter!!.hintName = subTitleText
        presenter!!.fabSave?.text = getString(R.string.save)
        presenter!!.fabSave?.setOnClickListener {
            presenter!!.secondarySheetBehavior!!.I0(true)
            presenter!!.vibrating = false
            presenter!!.secondarySheetBehavior!!.Q0(BottomSheetBehavior.STATE_HIDDEN)
            // hintName and noteName are cleared, but heightName is kept because saveLocation below
            // reads it with !!.
            presenter!!.lastLocation = null
            compassImage2!!.clearAnimation()
            compassImage2!!.visibility = View.GONE
            presenter!!.titleView!!.text = ""
            presenter!!.hintName = null
            presenter!!.noteName = null

            this.presenter!!.mapboxMap!!.getStyle {
                setupRouteStyle(it)
            }
            // addressName must be non-null at click time or this throws.
            LocationSaver.saveLocation(this, lng, presenter!!.heightName!!, presenter!!.addressName!!, presenter!!.analytics)
        }

        presenter!!.travelIndicator!!.visibility = View.GONE
        presenter!!.vibrating = true
        if(presenter!!.noteName != null) {
            presenter!!.titleView!!.text = presenter!!.hintName2 + presenter!!.noteName
        }else{
            presenter!!.titleView!!.text = presenter!!.hintName2
        }
        presenter!!.secondarySheetBehavior!!.Q0(BottomSheetBehavior.STATE_EXPANDED)

        val animator = YoYo.with(Techniques.Pulse)
            .duration(700)

        animator.playOn(presenter!!.fabSave)
    }

    private fun setupBottomSheetCallbacks() {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                presenter!!.heightView!!.text = AppUtils.getCurrentTime()
                // The runnable reposts itself every 1000 ms, so it runs until removeCallbacks is
                // called with this same instance.
                handler.postDelayed(this, 1000)
            }
        }

        presenter!!.sheetBehavior!!.C0(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Handle state changes
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING,
                    BottomSheetBehavior.STATE_SETTLING,
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        presenter!!.fabMenu!!.visibility = View.GONE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // Listening starts when the sheet is expanded and stops only on collapse.
                        navigationSystemListener.start(this@Map)
                        refreshRoute()
                        if(presenter!!.isAutoZoom) {
                            // The screen is kept on only when auto zoom is set; both collapsed and
                            // hidden clear the flag again.
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                        handler.post(runnable)
                        // Returning here skips the removeCallbacks below, so the one-second clock
                        // keeps running while the sheet stays expanded.
                        return
                    } // Sheet is visible
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        navigationSystemListener.stop()
                        presenter!!.fabMenu!!.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        presenter!!.fabMenu!!.visibility = View.VISIBLE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        presenter!!.loading = false
                        // Every readout is blanked on hide so the next sheet does not show values
                        // from the previous target.
                        presenter!!.valueView!!.text = ""
                        presenter!!.unitView!!.text = ""
                        presenter!!.heightView!!.text = ""
                        presenter!!.subtitleView!!.text = ""
                        presenter!!.bearingView!!.text = ""
                        presenter!!.timeView!!.text = ""
                        presenter!!.etaView!!.text = ""
                        presenter!!.distanceView!!.text = ""
                        presenter!!.baseCoordinatesView!!.text = ""
                        presenter!!.tagView!!.text = ""
                        presenter!!.sheetBehavior!!.Q0(BottomSheetBehavior.STATE_HIDDEN)
                    } // Fully hidden (gone)
                    else -> return
                }
                // Reached for the dragging, settling, half-expanded, collapsed and hidden states,
                // which stops the clock ticker; states under else leave it as it is.
                handler.removeCallbacks(runnable)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

    }
}
