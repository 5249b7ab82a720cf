/*
 * Shows a Street View panorama full screen, starting from a location, bearing and tilt passed in
 * the intent's "bundle" extra, and hands those values back as the result when the user leaves.
 * onCreate hides the system bars, reads preferences to color the recents entry, places the close
 * button, then fetches the panorama asynchronously and moves its camera only on a fresh start. The
 * button margins are recomputed on orientation changes. onWindowFocusChanged hides the bars again
 * whenever focus returns.
 */
package net.dalsaro.intellox.ui.activities

import android.app.ActivityManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager

import app.backup.AppUtils
import app.theme.NavigationBarHelper
import app.theme.ThemeLists

import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewSource

import net.dalsaro.intellox.R

class FullScreenStreetViewPanoramaActivity : AppCompatActivity() {
	/**
	 * Assigned only inside the async callback, so it can still be uninitialized when state is
	 * saved; onSaveInstanceState checks isInitialized for this reason.
	 */
	private lateinit var panorama: StreetViewPanorama
	private lateinit var location: LatLng
	/**
	 * Bearing, tilt and location are assigned only in onCreate, so the result always carries the
	 * values the activity was started with.
	 */
	private var bearing = 0f
	private var tilt = 0f
	private lateinit var imageButton: ImageButton
	/**
	 * When false, the panorama search is limited to outdoor imagery.
	 */
	private var indoor = false
	private var dynamicColor = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.fullscreen_street_view_panorama)

		// Draw edge to edge and hide the system bars
		val constraintLayout = findViewById<ConstraintLayout>(R.id.constraintLayout)
		WindowCompat.setDecorFitsSystemWindows(window, false)
		val insetsController = WindowInsetsControllerCompat(
			window,
			constraintLayout
		)
		insetsController.hide(WindowInsetsCompat.Type.systemBars())
		insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
		// FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen decorations, as the
		// edge-to-edge layout requires.
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

		// Handle all of the possible extras
		val extras = intent.getBundleExtra("bundle")
		// Both the bundle and its "location" are required, and a missing one throws here. A
		// missing bearing or tilt reads as 0.
		location = extras!!.getParcelable("location")!!
		bearing = extras.getFloat("bearing")
		tilt = extras.getFloat("tilt")

		// Read in the settings
		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = preferences.edit()
		indoor = preferences.getBoolean("streetview_indoor", false)
		dynamicColor = preferences.getBoolean("dynamic_color_palette", false)
		var selectedFaction = preferences.getString("ingress_faction", "1")
		// Resets a stored faction that is null or above maxThemeIndex to "1", so the lookup into
		// primaryColorIds below stays in range. For example, a stored "2" selects
		// primaryColorIds[2].
		if (selectedFaction != null && selectedFaction.toInt() > ThemeLists().maxThemeIndex || selectedFaction == null) {
			editor.putString("ingress_faction", "1")
			editor.apply()
			selectedFaction = "1"
		}

		// Set up the color of the task description in the recents screen
		val bm = BitmapFactory.decodeResource(resources, R.mipmap.intellox)
		val paletteId = ThemeLists().primaryColorIds[selectedFaction.toInt()] as Int
		// The dynamic palette is used only when enabled and the device runs API 31 or later.
		val colorId = if (dynamicColor && Build.VERSION.SDK_INT >= 31) {
			R.color.colorPrimary_DYNAMIC
		} else {
			paletteId
		}
		setTaskDescription(ActivityManager.TaskDescription(null, bm, ContextCompat.getColor(applicationContext, colorId)))

		// On recreation this reads the "MarkerPosition" value written by onSaveInstanceState.
		val markerPos = if (savedInstanceState == null) {
			location
		} else {
			savedInstanceState.getParcelable<LatLng>("MarkerPosition")
		}
		imageButton = findViewById(R.id.imageButton)
		updateButtonMargins()
		val streetViewPanoramaFragment = supportFragmentManager
				.findFragmentById(R.id.streetviewpanorama) as SupportStreetViewPanoramaFragment?

		// Put up StreetView
		streetViewPanoramaFragment!!.getStreetViewPanoramaAsync { panorama ->
			this.panorama = panorama
			// Only move the camera if this is not restored
			if (savedInstanceState == null) {
				// Keeps the panorama's current zoom and replaces only bearing and tilt.
				val camera = StreetViewPanoramaCamera.Builder()
					.zoom(panorama.panoramaCamera.zoom)
					.bearing(bearing)
					.tilt(tilt)
					.build()
				val streetViewSource = if (indoor) {
					StreetViewSource.DEFAULT
				} else {
					StreetViewSource.OUTDOOR
				}
				// Searches for a panorama within a 150 metre radius of markerPos.
				this.panorama.setPosition(
					markerPos!!,
					150,
					streetViewSource
				)
				this.panorama.isPanningGesturesEnabled = true
				this.panorama.isStreetNamesEnabled = true
				this.panorama.isUserNavigationEnabled = true
				this.panorama.isZoomGesturesEnabled = true
				// Animates to the requested camera over 150 ms.
				this.panorama.animateTo(
					camera,
					150L
				)
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Other orientation values leave the margins unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
			|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
		) {
			updateButtonMargins()
		}
	}

	private fun updateButtonMargins() {
		// In landscape the navigation bar height is added to the right margin. At density 3, 12 dp
		// is 36 px, so with a 126 px bar the right margin becomes 162 px.
		val navBarHeight = NavigationBarHelper.getNavigationBarHeight(this)
		val whichOrientation = resources.configuration.orientation
		when (whichOrientation) {
			Configuration.ORIENTATION_LANDSCAPE -> {

				// Offset the button from the top and, past the navigation bar, from the right edge
				val paramsImageButton = imageButton.layoutParams as ViewGroup.MarginLayoutParams
				paramsImageButton.setMargins(
					0,
					AppUtils.dpToPx(12f, this)
						.toInt(),
					navBarHeight + AppUtils.dpToPx(12f, this).toInt(), 0
				)
				imageButton.layoutParams = paramsImageButton
			}
			Configuration.ORIENTATION_PORTRAIT -> {

				// Offset the button from the top and right edges
				val paramsImageButton = imageButton.layoutParams as ViewGroup.MarginLayoutParams
				paramsImageButton.setMargins(
					0,
					AppUtils.dpToPx(12f, this)
						.toInt(),
					AppUtils.dpToPx(12f, this).toInt(), 0
				)
				imageButton.layoutParams = paramsImageButton
			}
		}
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		super.onSaveInstanceState(savedInstanceState)
		// Falls back to the starting location when the panorama is not ready yet or reports no
		// location.
		val position = if (::panorama.isInitialized) panorama.location?.position else null
		savedInstanceState.putParcelable("MarkerPosition", position ?: location)
	}
	/**
	 * Returns the starting location, bearing and tilt, not the panorama's current view.
	 */
	override fun onBackPressed() {
		val data = Intent()
		data.putExtra("location", location as Parcelable)
		data.putExtra("bearing", bearing)
		data.putExtra("tilt", tilt)
		setResult(RESULT_OK, data)
		finish()
	}

	/**
	 * The View parameter is never read, so the warning is suppressed. The result matches the one
	 * from onBackPressed.
	 */
	@Suppress("UNUSED_PARAMETER")
	fun onWindowButtonClicked(view: View?) {
		val data = Intent()
		data.putExtra("location", location as Parcelable)
		data.putExtra("bearing", bearing)
		data.putExtra("tilt", tilt)
		setResult(RESULT_OK, data)
		finish()
	}

	/**
	 * Hides the bars again each time the window regains focus, so bars revealed by a swipe or by
	 * another window do not stay visible.
	 */
	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		if (hasFocus) {
			val constraintLayout = findViewById<ConstraintLayout>(R.id.constraintLayout)
			WindowCompat.setDecorFitsSystemWindows(window, false)
			val insetsController = WindowInsetsControllerCompat(
				window,
				constraintLayout
			)
			insetsController.hide(WindowInsetsCompat.Type.systemBars())
			insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
		}
	}
}
