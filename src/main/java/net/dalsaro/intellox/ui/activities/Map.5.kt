package net.dalsaro.intellox.ui.activities

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.RenderEffect
import android.graphics.Shader
import android.hardware.SensorEventListener
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import c5.LocationHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mapbox.mapboxsdk.location.k_2
import com.mapbox.mapboxsdk.maps.n_2
import com.mapbox.mapboxsdk.maps.r_2
import com.mapbox.mapboxsdk.maps.z_2
import com.mapbox.pluginscalebar.b_2
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.kml.MapScreenState
import app.theme.MapScreenHelper
import app.peek.MapLauncher
import app.backup.SpeedSmoother
import app.backup.SpeedUnits
import z4.LocationAware

class Map : AppCompatActivity(), r_2, n_2.o_2, n_2.p_2, LocationAware, SensorEventListener {

    private var presenter: MapScreenState? = null

    private var rawSpeedBuffer = SpeedSmoother()

    private var currentStyle: z_2? = null

    private var bottomSheetLayout: LinearLayout? = null
    private var footerPanel: LinearLayout?       = null

    private var compassImage1: ImageView? = null
    private var compassImage2: ImageView? = null

    private var locationComponent: k_2? = null
    private var scaleBar: com.mapbox.pluginscalebar.c_2? = null
    private var scaleBars: Array<b_2>? = null

    private var endIcon: LocationHelper? = null

    private var cyclingRoute: LocationHelper? = null

    /**
     * Hooks up the FAB menu, its buttons and the clear label to their click handlers.
     */
    private fun setupClickListeners() {
        // presenter must be assigned before this runs, since every line here dereferences it with
        // !!.
        MapScreenHelper.attachMenuListener(this, presenter!!)

        presenter!!.fabSatellite?.setOnClickListener { switchToSatellite(this, it) }
        presenter!!.fabNavigate?.setOnClickListener  { switchToOutdoors(this, it) }
        presenter!!.fabSearch?.setOnClickListener     { onStreetsClicked(this, it) }
        presenter!!.fabLocate?.setOnClickListener     { onTrafficClicked(this, it) }
        presenter!!.fabCompass?.setOnClickListener    { onLocationClicked(this, it) }
        presenter!!.fabZoom?.setOnClickListener       { onSettingsClicked(this, it) }
        presenter!!.fabShare?.setOnClickListener      { onCompassClicked(this, it) }
        presenter!!.fabSettings?.setOnClickListener   { onShareClicked(this, it) }

        // Unlike the buttons above, which are skipped when null, statusName2 must exist or this
        // throws.
        presenter!!.statusName2!!.setOnClickListener {
            clearSearch(this, it)
        }
    }

    /**
     * The handlers live in the companion object and take the activity as an explicit argument, so
     * they can still reach its private fields. Each one expects presenter to be set and throws
     * otherwise.
     */
    companion object {

        /**
         * STREETS button click: collapse the menu and load the streets-v11 style,
         * then re-add the marker, sources and layers.
         */
        private fun onStreetsClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.m()
            map.presenter!!.repository?.g()
            // Loading a style replaces the old one, so the marker, sources and layers are added
            // again in the callback. Sources go in before layers, since a Mapbox layer names a
            // source that must already be in the style.
            map.presenter!!.mapboxMap!!.f0("mapbox://styles/mapbox/streets-v11") { style ->
                map.presenter!!.mapboxMap!!.d(map)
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
            map.presenter!!.fabMenu?.m()

            map.presenter!!.repository?.g()

            if (map.presenter!!.isCompassEnabled) {
            }

            map.presenter!!.mapboxMap!!.f0("mapbox://styles/mapbox/traffic-day-v2") { style ->
                map.presenter!!.mapboxMap!!.d(map)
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
            map.presenter!!.fabMenu?.m()

            // The flipped tracking mode is written to "tracking_mode" straight away. apply() saves
            // in the background, so the new value is already in memory before the UI below
            // changes.
            val prefs = PreferenceManager.getDefaultSharedPreferences(map)
            val analyticsEnabled = prefs.getBoolean("analytics", true)
            map.presenter!!.isRecording = !map.presenter!!.isRecording
            with(prefs.edit()) {
                putBoolean("tracking_mode", map.presenter!!.isRecording)
                apply()
            }
            // analyticsEnabled is read on the calling thread and passed in, so the IO-dispatched
            // logger doesn't read preferences itself.
            CoroutineScope(Dispatchers.IO).launch(
                block = MapTrackingModeLogger(analyticsEnabled, map)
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
            // The mode is applied after the icon swap. Both branches yield a mode, so the
            // component and the icon always change together.
            map.locationComponent!!.I(mode)
        }

        /**
         * SETTINGS button click: collapse the menu and show a dialog with three
         * checkboxes (True North / Imperial / Keep Screen On). OK saves them to
         * SharedPreferences and refreshes the speed text, the marker and the scale bar.
         */
        private fun onSettingsClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.m()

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

            // Each box maps to one presenter flag and one preference key: trueNorthCheckBox to
            // isFirstFix and "true_north", imperialCheckBox to isFollowingLocation and "imperial",
            // keepScreenOnCheckBox to isAutoZoom and "keep_screen_on".
            val firstFixCheckBox: CheckBox      = dialogLayout.findViewById(net.dalsaro.intellox.R.id.trueNorthCheckBox)
            val followLocationCheckBox: CheckBox = dialogLayout.findViewById(net.dalsaro.intellox.R.id.imperialCheckBox)
            val autoZoomCheckBox: CheckBox      = dialogLayout.findViewById(net.dalsaro.intellox.R.id.keepScreenOnCheckBox)

            /**
             * Tinting the CheckBoxes with the primary theme color
             */
            val typedValue = TypedValue()
            // With resolveRefs set to true, references are followed, so data holds the final
            // colour value rather than a resource id.
            map.theme.resolveAttribute(net.dalsaro.intellox.R.attr.colorPrimary, typedValue, true)
            val themeColor = typedValue.data

            CompoundButtonCompat.setButtonTintList(firstFixCheckBox, ColorStateList.valueOf(themeColor))
            CompoundButtonCompat.setButtonTintList(followLocationCheckBox, ColorStateList.valueOf(themeColor))
            CompoundButtonCompat.setButtonTintList(autoZoomCheckBox, ColorStateList.valueOf(themeColor))

            // toggle() sets the box only if it starts unchecked, so this relies on the freshly
            // inflated boxes being clear.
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
                // RenderEffect exists only from API 31, which is why both the blur and the
                // listeners that clear it below are behind the same version check.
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

                        // Both flags are set to true on every OK, even when no box changed, and
                        // the two broadcasts below go out each time as well.
                        putBoolean("fav_added", true)
                        putBoolean("his_added", true)

                        apply()
                    }

                    // LocalBroadcastManager only delivers inside this process, to receivers
                    // registered with it.
                    LocalBroadcastManager.getInstance(map).sendBroadcast(Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"))
                    LocalBroadcastManager.getInstance(map).sendBroadcast(Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"))

                    if (map.presenter!!.isFollowingLocation) {
                        // Locale.ROOT keeps '.' as the decimal separator whatever the device
                        // locale, and %.1f rounds to one decimal, so 22.37 shows as "22.4". The
                        // leading space is part of the text.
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

                    // currentStyle must already be set, meaning a style has loaded, or OK throws
                    // here.
                    map.showMarkerAndRoute(map.currentStyle!!, true)
                    map.initScaleBars()
                    // initScaleBars must leave at least two entries in scaleBars, because index 1
                    // is read straight after.
                    map.scaleBar!!.c(map.scaleBars!![1])
                }
                .setNegativeButton(map.getString(net.dalsaro.intellox.R.string.cancel), null)
                .create()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // Cancel and dismiss both clear the blur. OK dismisses the dialog, so the dismiss
                // listener covers that path too.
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
            alertDialog.window?.setBackgroundDrawable(drawable)

            com.github.hariprasanths.bounceview.a_2.m(alertDialog)
            alertDialog.show()
            // This is logged when the dialog opens, not when OK is pressed.
            CoroutineScope(Dispatchers.IO).launch(
                block = MapViewOptionsLogger(analyticsEnabled, map)
            )
        }

        /**
         * COMPASS/INFO button click: collapse the menu, toggle the compass info state and
         * show the compass, pitch and roll layouts. Turning it off clears the info texts,
         * turning it on expands the bottom sheet.
         */
        private fun onCompassClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.m()

            val analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(map).getBoolean("analytics", true)
            // The layouts below are made visible on every click, in both directions of the toggle.
            // Only the text clearing and the sheet expansion depend on the new state.
            map.presenter!!.isLoading = !map.presenter!!.isLoading
            // If any of these ids is missing from the current layout, setting visibility throws.
            val compassTVLayout = map.findViewById<RelativeLayout>(net.dalsaro.intellox.R.id.CompassTV_layout)
            val pitchTVLayout = map.findViewById<LinearLayout>(net.dalsaro.intellox.R.id.PitchTV_layout)
            val rollTVLayout = map.findViewById<LinearLayout>(net.dalsaro.intellox.R.id.RollTV_layout)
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
                map.presenter!!.baseCoordinatesView!!.text = ""
                map.presenter!!.tagView!!.text = ""
                // The adapter is cleared in both branches, so the list always starts empty after a
                // toggle.
                map.presenter!!.recyclerView!!.adapter = null
            } else {

                map.presenter!!.recyclerView!!.adapter = null
                map.presenter!!.sheetBehavior!!.Q0(BottomSheetBehavior.STATE_EXPANDED)

            }
            CoroutineScope(Dispatchers.IO).launch(
                block = MapInfoWindowLogger(analyticsEnabled, map)
            )

        }

        /**
         * SHARE button click: collapse the menu and hand the map view, map,
         * analytics and display state to the map launcher.
         */
        private fun onShareClicked(map: Map, view: View?) {
            map.presenter!!.fabMenu?.m()

            MapLauncher.openMap(map, map.presenter!!.mapView, map.presenter!!.mapboxMap, map.presenter!!.analytics, map.presenter!!.isCompassEnabled, map.presenter!!.isMapLoaded)
        }
    }

}
