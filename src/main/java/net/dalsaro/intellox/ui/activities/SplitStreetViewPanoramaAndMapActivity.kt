/*
 * An activity that shows a Street View panorama and a Google map in one screen, split by a
 * guideline the user drags with a slider. onCreate reads the saved preferences, sets the theme and
 * layout, takes the target location from the launching intent, and requests both views
 * asynchronously; onPanoramaReady and onMapReady then wire up their listeners. Long-clicking the
 * map or dragging its marker moves the panorama, and moving the panorama moves the marker and map
 * camera back, so the two views share location, zoom and the marker. A style dialog picks a label
 * from styleLabels, and applyMapStyle turns it into a map type, style, stored names and dialog
 * index. The map type, style name and split fraction are written back to the default
 * SharedPreferences whenever the activity pauses, stops, is destroyed or handles back.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.app.ActivityManager
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager

import app.backup.AppUtils
import app.backup.DialogUtils.setDialogWidth
import app.theme.NavigationBarHelper
import app.theme.ThemeLists
import app.theme.AnalyticsLogger

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.florent37.androidslidr.Slidr
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewSource
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import net.dalsaro.intellox.R

/**
 * Implements the map and panorama callbacks itself, so registering this activity as the listener
 * routes marker drags, long clicks and panorama camera moves to the overrides below.
 */
class SplitStreetViewPanoramaAndMapActivity : AppCompatActivity(), OnMarkerDragListener, OnMapLongClickListener, OnStreetViewPanoramaCameraChangeListener {

	private lateinit var googleMap: GoogleMap
	private lateinit var streetViewPanorama: StreetViewPanorama
	private lateinit var firebaseAnalytics: FirebaseAnalytics
	private lateinit var marker: Marker
	/**
	 * Starts as the intent's location, then follows the panorama, since each panorama camera
	 * change overwrites it with the panorama's current position.
	 */
	private lateinit var location: LatLng
	/**
	 * Bearing and tilt start at zero and change only on panorama camera changes; onPanoramaReady
	 * reads them to build the first camera, so a fresh start faces bearing 0 with tilt 0.
	 */
	private var panoramaBearing: Float = 0.0f
	private var panoramaTilt: Float = 0.0f
	/**
	 * When true, panorama lookups use StreetViewSource.DEFAULT, which can return indoor panoramas;
	 * when false they use OUTDOOR, which keeps results to outdoor imagery.
	 */
	private var streetViewIndoor: Boolean = false
	private lateinit var mapType: String
	private lateinit var mapStyleName: String
	private var dynamicColorPalette: Boolean = false
	/**
	 * Fraction of the layout given to the guideline, from 0 up to 0.9 because the slider tops out
	 * at 90; for example a slider value of 55 stores 0.55.
	 */
	private var splitProgress: Float = 0F
	private lateinit var imageButton: ImageButton
	private lateinit var styleButton: ImageButton
	private var darkMode: Boolean = false

	override fun onResume() {
		super.onResume()

		// Rereads the values that onPause just wrote, so they normally come back unchanged.
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		mapType = sharedPreferences.getString("map_type", "normal").toString()
		mapStyleName = sharedPreferences.getString("map_style", "default").toString()
		splitProgress = sharedPreferences.getFloat("split_progress", 0.55F)
	}

	/**
	 * Writes the three in-memory settings with apply(), which stores them asynchronously; onPause,
	 * onDestroy and onBackPressed repeat the same writes so the latest style and split are kept on
	 * every exit path.
	 */
	override fun onStop() {
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = sharedPreferences.edit()
		editor.putString("map_type", mapType)
		editor.putString("map_style", mapStyleName)
		editor.putFloat("split_progress", splitProgress)
		editor.apply()
		super.onStop()
	}

	override fun onPause() {
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = sharedPreferences.edit()
		editor.putString("map_type", mapType)
		editor.putString("map_style", mapStyleName)
		editor.putFloat("split_progress", splitProgress)
		editor.apply()
		super.onPause()
	}

	override fun onDestroy() {
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = sharedPreferences.edit()
		editor.putString("map_type", mapType)
		editor.putString("map_style", mapStyleName)
		editor.putFloat("split_progress", splitProgress)
		editor.apply()
		super.onDestroy()
	}

	override fun onBackPressed() {
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = sharedPreferences.edit()
		editor.putString("map_type", mapType)
		editor.putString("map_style", mapStyleName)
		editor.putFloat("split_progress", splitProgress)
		editor.apply()
		super.onBackPressed()
	}

	override fun onMarkerDrag(marker: Marker) {
	}

	/**
	 * After a drag the panorama jumps to the nearest panorama within 150 metres of the marker; the
	 * map camera is not moved here.
	 */
	override fun onMarkerDragEnd(marker: Marker) {
		streetViewPanorama.setPosition(
			marker.position,
			150,
			if (streetViewIndoor) {
				StreetViewSource.DEFAULT
			} else {
				StreetViewSource.OUTDOOR
			}
		)
	}

	override fun onMarkerDragStart(marker: Marker) {
	}

	/**
	 * Default zoom, replaced by the intent bundle in onCreate and by every camera-idle event on
	 * the map, so long clicks and panorama moves keep the zoom the user last settled on.
	 */
	private var zoom: Float = 17.0F

	/**
	 * Moves the marker first so its position can feed the panorama lookup, then recentres the map
	 * on the clicked point at the current zoom.
	 */
	override fun onMapLongClick(latLng: LatLng) {
		marker.position = latLng
		this.streetViewPanorama.setPosition(
			marker.position,
			150,
			if (streetViewIndoor) {
				StreetViewSource.DEFAULT
			} else {
				StreetViewSource.OUTDOOR
			}
		)
		this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, this.zoom))
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val orientation = newConfig.orientation
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Only landscape and portrait change where the navigation bar sits, so only those
			// recompute the padding.
			updateMapPadding()
		}
	}

	/**
	 * Uses googleMap, so it must run after onMapReady has assigned it. In landscape the navigation
	 * bar is on the side, so the map is padded on the right and both buttons move left by its
	 * height; in portrait the map is padded at the bottom and the buttons keep plain 12dp right
	 * margins. For example, with a 48px bar and 12dp equal to 24px, the landscape right margin is
	 * 72px. The style button sits 64dp from the top and the other button 12dp, so the style button
	 * stays below it.
	 */
	private fun updateMapPadding() {
		val navBarHeight = NavigationBarHelper.getNavigationBarHeight(this)
		val orientation = resources.configuration.orientation
		when (orientation) {
			Configuration.ORIENTATION_LANDSCAPE -> {
				googleMap.setPadding(0, 0, navBarHeight, 0)
				var layoutParams = styleButton.layoutParams as ViewGroup.MarginLayoutParams
				layoutParams.setMargins(0, AppUtils.dpToPx(64F, this).toInt(), AppUtils.dpToPx(12F, this).toInt() + navBarHeight, 0)
				styleButton.layoutParams = layoutParams
				layoutParams = imageButton.layoutParams as ViewGroup.MarginLayoutParams
				layoutParams.setMargins(0, AppUtils.dpToPx(12F, this).toInt(), navBarHeight + AppUtils.dpToPx(12F, this).toInt(), 0)
				imageButton.layoutParams = layoutParams
			}
			Configuration.ORIENTATION_PORTRAIT -> {
				googleMap.setPadding(0, 0, 0, navBarHeight) // Padding at the bottom
				var layoutParams = styleButton.layoutParams as ViewGroup.MarginLayoutParams
				layoutParams.setMargins(0, AppUtils.dpToPx(64F, this).toInt(), AppUtils.dpToPx(12F, this).toInt(), 0)
				styleButton.layoutParams = layoutParams
				layoutParams = imageButton.layoutParams as ViewGroup.MarginLayoutParams
				layoutParams.setMargins(0, AppUtils.dpToPx(12F, this).toInt(), AppUtils.dpToPx(12F, this).toInt(), 0)
				imageButton.layoutParams = layoutParams
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (null != savedInstanceState) {
			// The restored label is set before the style switch below, which assigns a new label
			// for each style name it knows.
			selectedStyleLabel = savedInstanceState.getInt("selected_style")
		}

		val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		val sharedPreferencesEditor: Editor = sharedPreferences.edit()
		mapType = sharedPreferences.getString("map_type", "normal").toString()
		mapStyleName = sharedPreferences.getString("map_style", "default").toString()
		splitProgress = sharedPreferences.getFloat("split_progress", 0.55F)
		streetViewIndoor = sharedPreferences.getBoolean("streetview_indoor", false)
		val mapTraffic: Boolean = sharedPreferences.getBoolean("map_traffic", true)
		val factionId = sharedPreferences.getString("ingress_faction", "1")
		val useFirebase = sharedPreferences.getBoolean("analytics", true)
		dynamicColorPalette = sharedPreferences.getBoolean("dynamic_color_palette", false)

		// Ignore invalid setting
		val factionId_ = if (factionId!!.toInt() > ThemeLists().maxThemeIndex) {
			sharedPreferencesEditor.putString("ingress_faction", "1")
			sharedPreferencesEditor.apply()
			"1"
		} else {
			factionId
		}

		val theme = ThemeLists().streetViewStyles
		// The dynamic palette is used only on Android 12 (API S) or later; otherwise the theme
		// comes from the faction's entry in streetViewStyles.
		val themeToUse = if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			R.style.StreetView_dynamic
		} else {
			theme[factionId_.toInt()] as Int
		}

		// The theme must be set before setContentView so the inflated views pick it up.
		setTheme(themeToUse)
		setContentView(R.layout.split_street_view_panorama_and_map)

		// Night-mode state comes from the UI mode mask and is stored as "nightMode"; darkMode also
		// chooses the dialog theme and icon later.
		when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
			Configuration.UI_MODE_NIGHT_YES -> darkMode = true // Night mode is active, we're using dark theme
			Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> darkMode = false // Night mode is not active, we're using the light theme
		}
		sharedPreferencesEditor.putBoolean("nightMode", darkMode)
		sharedPreferencesEditor.apply()
		val layout = findViewById<ConstraintLayout>(R.id.constraintLayout)

		// Draws edge to edge and hides the system bars; onWindowFocusChanged repeats this because
		// the bars can reappear after a swipe or a dialog.
		WindowCompat.setDecorFitsSystemWindows(window, false)
		val insetsController = WindowInsetsControllerCompat(
			window,
			layout
		)

		// Hide the system bars; a swipe shows them temporarily
		insetsController.apply {
			hide(WindowInsetsCompat.Type.systemBars())
			systemBarsBehavior =
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		}

		// Get the location we should display
		val bundle = intent.getBundleExtra("bundle")
		// The intent must carry a "bundle" extra holding a parcelable "location"; the non-null
		// assertions throw if either is missing.
		location = bundle!!.getParcelable("location")!!
		zoom = bundle.getFloat("zoom", 17f)

		val mIcon: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
		// The primary colour and icon feed the recent-apps task entry, again preferring the
		// dynamic colour on API S or later.
		val themePrimaryColorToUse = ThemeLists().primaryColorIds[factionId_.toInt()] as Int
		setTaskDescription(
			Build.VERSION.SDK_INT.let {
				ActivityManager.TaskDescription(
					null,
					mIcon,
					ContextCompat.getColor(
						applicationContext,
						if (dynamicColorPalette && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							 R.color.colorPrimary_DYNAMIC
						} else {
							themePrimaryColorToUse
						}
					)
				)
			}
		)

		// The constraint set is cloned once and reused by the slider listener, so each slider move
		// only changes the guideline percent and reapplies it.
		val constraintSet = ConstraintSet()
		constraintSet.clone(layout)
		constraintSet.setGuidelinePercent(R.id.guideline, splitProgress)
		TransitionManager.beginDelayedTransition(layout)
		constraintSet.applyTo(layout)

		// Initialize the analytics logger
		if (useFirebase) {
			if (FirebaseApp.getApps(this).isEmpty()) {
				FirebaseApp.initializeApp(this)
			}
			this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
			FirebaseMessaging.getInstance().token
				.addOnCompleteListener { task: Task<String?> -> logFcmToken(task) }
		}
		// A fresh start centres on the intent location; a recreated activity uses the marker
		// position saved in onSaveInstanceState.
		val initLatLng: LatLng? = if (savedInstanceState == null) {
			location
		} else {
			savedInstanceState.getParcelable("MarkerPosition")
		}

		(supportFragmentManager.findFragmentById(R.id.streetviewpanorama) as SupportStreetViewPanoramaFragment?)!!.getStreetViewPanoramaAsync { panorama: StreetViewPanorama ->
			this.onPanoramaReady(savedInstanceState, panorama)
		}
		// Maps the stored style name to its label and to that label's position in styleLabels; for
		// example "night" gives index 3, the position of style_label_night. An unknown name leaves
		// the current label and index unchanged.
		when (mapStyleName) {
			"grayscale" -> {
				selectedStyleLabel = R.string.style_label_grayscale
				styleIndex = 4
			}
			"night" -> {
				selectedStyleLabel = R.string.style_label_night
				styleIndex = 3
			}
			"retro" -> {
				selectedStyleLabel = R.string.style_label_retro
				styleIndex = 2
			}
			"default" -> {
				selectedStyleLabel = R.string.style_label_default
				styleIndex = 6
			}
			"no_pois" -> {
				selectedStyleLabel = R.string.style_label_no_pois_no_transit
				styleIndex = 5
			}
		}

		styleButton = findViewById<ImageButton>(R.id.styleButton)
		imageButton = findViewById(R.id.imageButton)
		val slider: Slidr = findViewById(R.id.slidr)
		slider.setMax(90F);
		// The slider works in whole percent, so 0.55 shows as 55 and 0.557 is cut down to 55.
		slider.setCurrentValue((splitProgress * 100).toInt().toFloat())
		slider.setListener(object : Slidr.Listener {
			override fun valueChanged(slidr: Slidr, value: Float) {
				// Reapplies without a transition so the split follows the drag directly.
				splitProgress = value / 100
				constraintSet.setGuidelinePercent(R.id.guideline, splitProgress)
				constraintSet.applyTo(layout)
			}
			override fun bubbleClicked(slidr: Slidr) {

			}
		})
		(supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)!!.getMapAsync { map: GoogleMap ->
			this.onMapReady(
				initLatLng,
				mapTraffic,
				map
			)
		}
	}

	/**
	 * Always stores the panorama and registers for camera changes, but positions it, enables
	 * gestures and animates the camera only on a fresh start; the new camera keeps the current
	 * zoom and uses the stored bearing and tilt, animated over 150 ms.
	 */
	private fun onPanoramaReady(savedInstanceState: Bundle?, streetViewPanorama: StreetViewPanorama) {
		this.streetViewPanorama = streetViewPanorama
		this.streetViewPanorama.setOnStreetViewPanoramaCameraChangeListener(this)
		if (savedInstanceState == null) {
			val camera = StreetViewPanoramaCamera.Builder()
				.zoom(this.streetViewPanorama.panoramaCamera.zoom)
				.bearing(panoramaBearing)
				.tilt(panoramaTilt)
				.build()

			this.streetViewPanorama.setPosition(
				location,
				150,
				if (streetViewIndoor) {
					StreetViewSource.DEFAULT
				} else {
					StreetViewSource.OUTDOOR
				}
			)
			this.streetViewPanorama.isPanningGesturesEnabled = true
			this.streetViewPanorama.isStreetNamesEnabled = true
			this.streetViewPanorama.isUserNavigationEnabled = true
			this.streetViewPanorama.isZoomGesturesEnabled = true
			this.streetViewPanorama.animateTo(camera, 150)
		}
	}

	/**
	 * Opens the support dialog, passing analytics only when Firebase was set up in onCreate.
	 */
	fun onFullScreenButtonClicked(ignoredView: View) {
		AppUtils.showSupportDialog(
			this,
			darkMode,
			if (::firebaseAnalytics.isInitialized) firebaseAnalytics else null,
			false
		)
	}

	/**
	 * Runs once the map fragment is ready and assigns googleMap, which applyMapStyle,
	 * updateMapPadding and the listeners below depend on.
	 */
	private fun onMapReady(initLatLng: LatLng?, mapTraffic: Boolean, map: GoogleMap) {
		this.googleMap = map

		// Satellite and hybrid also set the style label and index so applyMapStyle keeps them; for
		// the other types the label chosen in onCreate applies. Because applyMapStyle runs next,
		// for any label it handles its map type replaces the one set here.
		when (mapType) {
			"satellite" -> {
				map.mapType = GoogleMap.MAP_TYPE_SATELLITE
				selectedStyleLabel = R.string.style_label_satellite
				styleIndex = 1
			}

			"terrain" -> {
				map.mapType = GoogleMap.MAP_TYPE_TERRAIN
			}

			"hybrid" -> {
				map.mapType = GoogleMap.MAP_TYPE_HYBRID
				selectedStyleLabel = R.string.style_label_hybrid
				styleIndex = 0
			}

			"normal" -> {
				map.mapType = GoogleMap.MAP_TYPE_NORMAL
			}
		}
		applyMapStyle()
		// Pad the map and the buttons by the navigation bar height
		updateMapPadding()

		this.googleMap.animateCamera(
			CameraUpdateFactory.newLatLngZoom(
				initLatLng!!,
				this.zoom
			)
		)

		this.googleMap.setOnMarkerDragListener(this)
		// If fine location is not yet granted, a request with code 1 is made and the my-location
		// layer is not turned on here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
		} else {
			this.googleMap.isMyLocationEnabled = true
		}
		this.googleMap.uiSettings.isIndoorLevelPickerEnabled = true
		this.googleMap.uiSettings.isZoomControlsEnabled = true
		this.googleMap.uiSettings.isCompassEnabled = true
		this.googleMap.uiSettings.isMyLocationButtonEnabled = true
		this.googleMap.uiSettings.isRotateGesturesEnabled = true
		this.googleMap.uiSettings.isZoomGesturesEnabled = true
		this.googleMap.uiSettings.isMapToolbarEnabled = false
		this.googleMap.isTrafficEnabled = mapTraffic
		this.googleMap.setOnMapLongClickListener(this)

		// The marker is created last; until it exists, onStreetViewPanoramaCameraChange returns
		// before touching the map.
		marker = this.googleMap.addMarker(
			MarkerOptions()
				.position(initLatLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pegman))
				.draggable(true)
		)!!
		// Records the zoom after each camera move so later recentring keeps it.
		this.googleMap.setOnCameraIdleListener { this.zoom = this.googleMap.cameraPosition.zoom }
	}

	/**
	 * Copies the panorama's position, bearing and tilt into the fields on every camera change,
	 * then, once the marker exists, recentres the map at the current zoom and moves the marker to
	 * match.
	 */
	override fun onStreetViewPanoramaCameraChange(streetViewPanoramaCamera: StreetViewPanoramaCamera) {
		location = streetViewPanorama.location.position
		panoramaBearing = streetViewPanorama.panoramaCamera.bearing
		panoramaTilt = streetViewPanorama.panoramaCamera.tilt
		if (!::marker.isInitialized) return

		this.googleMap.animateCamera(
			CameraUpdateFactory.newLatLngZoom(
				location,
				zoom
			)
		)
		this.marker.position = location
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// Before the map is ready there is no marker, so the last known location is saved instead.
		outState.putParcelable("MarkerPosition", if (::marker.isInitialized) marker.position else location)
		outState.putInt("selected_style", selectedStyleLabel)
		super.onSaveInstanceState(outState)
	}

	fun onStyleButtonClicked(ignoredView: View) {
		showStyleDialog()
	}

	/**
	 * Builds the choices from styleLabels, so the dialog positions match styleIndex, which
	 * preselects the current style. On API S or later the layout is blurred with a 10px radius
	 * while the dialog is shown and cleared on cancel or dismiss.
	 */
	private fun showStyleDialog() {

		// Detect whether to use logging or not
		val useFirebase = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analytics", true)
		val styles = ArrayList<CharSequence>()
		for (style in styleLabels) {
			styles.add(getString(style))
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val view = findViewById<ConstraintLayout>(R.id.constraintLayout)
			view.setRenderEffect(
				RenderEffect.createBlurEffect(10.0f, 10.0f, Shader.TileMode.CLAMP)
			)
		}
		val stylesDialog = MaterialDialog.Builder(this)
			.theme(if (darkMode) Theme.DARK else Theme.LIGHT)
			.iconRes(if (darkMode) R.drawable.ic_style_white_48dp else R.drawable.ic_style_black_48dp)
			.limitIconToDefaultSize()
			.title(getString(R.string.style_choose))
			.negativeText(R.string.cancel)
			.items(*styles.toTypedArray())
			.itemsCallbackSingleChoice(styleIndex) { dialog: MaterialDialog, itemView: View?, which: Int, text: CharSequence? ->
				// Set the style
				selectedStyleLabel = styleLabels[which]
				applyMapStyle()
				if (useFirebase) {
					AnalyticsLogger.logContentSelect(firebaseAnalytics,
						"Action",
						"MapStyle",
						getString(selectedStyleLabel)
					)
				}
				// Returning true accepts the choice.
				true
			}
			.show()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			val view = findViewById<ConstraintLayout>(R.id.constraintLayout)
			stylesDialog.setOnCancelListener { v: DialogInterface? ->
				view.setRenderEffect(
					null
				)
			}
			stylesDialog.setOnDismissListener { v: DialogInterface? ->
				view.setRenderEffect(
					null
				)
			}
		}
		// The dialog is sized to 95 percent of the width, with rounded corners and a bounce
		// animation.
		setDialogWidth(this, stylesDialog, 0.95)
		val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_dialog_corners)
		stylesDialog.window?.setBackgroundDrawable(drawable)
		BounceView.addAnimTo(stylesDialog)
	}

	/**
	 * Translates selectedStyleLabel into the map type and style, the names persisted on exit, and
	 * styleIndex. Hybrid and satellite change only the map type and leave mapStyleName and any
	 * loaded style as they were; default clears the style with null. A label not listed here
	 * changes nothing.
	 */
	private fun applyMapStyle() {
		when (selectedStyleLabel) {
			R.string.style_label_default -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
				mapType = "normal"
				mapStyleName = "default"
				this.googleMap.setMapStyle(null)
				styleIndex = 6
			}

			R.string.style_label_retro -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
				mapType = "normal"
				val style = MapStyleOptions.loadRawResourceStyle(
					this, R.raw.mapstyle_retro
				)
				mapStyleName = "retro"
				this.googleMap.setMapStyle(style)
				styleIndex = 2
			}

			R.string.style_label_hybrid -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
				mapType = "hybrid"
				styleIndex = 0
			}

			R.string.style_label_satellite -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
				mapType = "satellite"
				styleIndex = 1
			}

			R.string.style_label_grayscale -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
				mapType = "normal"
				val style = MapStyleOptions.loadRawResourceStyle(
					this, R.raw.mapstyle_grayscale
				)
				mapStyleName = "grayscale"
				this.googleMap.setMapStyle(style)
				styleIndex = 4
			}

			R.string.style_label_night -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
				mapType = "normal"
				val style = MapStyleOptions.loadRawResourceStyle(
					this, R.raw.mapstyle_night
				)
				mapStyleName = "night"
				this.googleMap.setMapStyle(style)
				styleIndex = 3
			}

			R.string.style_label_no_pois_no_transit -> {
				this.googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
				mapType = "normal"
				// Inline JSON style that hides business points of interest and transit features.
				val style = MapStyleOptions("[" +
					"  {" +
					"    \"featureType\":\"poi.business\"," +
					"    \"elementType\":\"all\"," +
					"    \"stylers\":[" +
					"      {" +
					"        \"visibility\":\"off\"" +
					"      }" +
					"    ]" +
					"  }," +
					"  {" +
					"    \"featureType\":\"transit\"," +
					"    \"elementType\":\"all\"," +
					"    \"stylers\":[" +
					"      {" +
					"        \"visibility\":\"off\"" +
					"      }" +
					"    ]" +
					"  }" +
					"]")
				mapStyleName = "no_pois"
				this.googleMap.setMapStyle(style)
				styleIndex = 5
			}
		}
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		// Only on gaining focus, so the bars are hidden again when returning from a dialog or
		// another app.
		if (hasFocus) {
			val layout = findViewById<ConstraintLayout>(R.id.constraintLayout)

			WindowCompat.setDecorFitsSystemWindows(window, false)
			val insetsController = WindowInsetsControllerCompat(
				window,
				layout
			)

			// Hide the system bars; a swipe shows them temporarily
			insetsController.apply {
				hide(WindowInsetsCompat.Type.systemBars())
				systemBarsBehavior =
					WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			}
		}
	}

	/**
	 * The order fixes the dialog positions; styleIndex values set in onCreate, onMapReady and
	 * applyMapStyle must match positions in this array.
	 */
	private val styleLabels = intArrayOf(
		R.string.style_label_hybrid,
		R.string.style_label_satellite,
		R.string.style_label_retro,
		R.string.style_label_night,
		R.string.style_label_grayscale,
		R.string.style_label_no_pois_no_transit,
		R.string.style_label_default
	)

	/**
	 * Defaults match the "default" style name, which sits at position 6.
	 */
	private var selectedStyleLabel = R.string.style_label_default
	private var styleIndex = 6

	companion object {
		/**
		 * Logs the FCM registration token on success, or a warning with the exception when the
		 * fetch failed.
		 */
		private fun logFcmToken(task: Task<String?>) {
			if (!task.isSuccessful) {
				Log.w("newToken", "Fetching FCM registration token failed", task.exception)
				return
			}

			// Get new FCM registration token
			val token = task.result
			Log.d("newToken", token!!)
		}
	}
}
