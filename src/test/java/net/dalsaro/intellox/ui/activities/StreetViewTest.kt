/*
 * Exercises the two Street View screens, with the map and panorama fragments obtained through
 * their async getters. The split screen is reached through StreetViewLauncher. It is checked for
 * keeping map and panorama on the same place under long presses and drags, for storing the chosen
 * map style when left and for showing the support dialog from its full-screen button. The
 * full-screen panorama is built from a bundle of location, bearing and tilt, and it must hand all
 * three back as its result on back. Touches are built as MotionEvents, and time is advanced on the
 * main looper rather than waited for.
 */
package net.dalsaro.intellox.ui.activities

import org.junit.Before
import app.kml.LocationDatabase
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.peek.StreetViewLauncher
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment
import com.google.android.gms.maps.model.LatLng
import net.dalsaro.intellox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreetViewTest {
    @Before fun fresh() = LocationDatabase.setInstance(null)

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by 500 ms, running every callback due in that window and
     * not only those ready now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Sends one gesture: down at the first point, an optional hold, a move to each further point,
     * then up at the last point. All events share down time t, so the view reads them as one
     * gesture. A single point gives a tap, or a long press when holdMs is set.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0].first, points[0].second, 0))
        // The hold advances virtual time while the finger is down, which is what lets a long-press
        // timer fire; a real sleep would not.
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        for (p in points.drop(1)) view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p.first, p.second, 0))
        val last = points.last()
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last.first, last.second, 0))
        idle()
    }

    @Test
    fun splitScreenFollowsTheMapAndThePanoramaStoresTheStyleAndUpsellsFullScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup(); idle()   // a fresh install's first start: analytics off
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The launcher starts the split activity on the application. Its intent is taken from the
        // started activities to build that screen for real.
        StreetViewLauncher.launchStreetView(app, "48.8584,2.2945", "17", "Tower", true)
        val activity = Robolectric.buildActivity(SplitStreetViewPanoramaAndMapActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idle()
        val mapFragment = activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        val panoramaFragment = activity.supportFragmentManager.findFragmentById(R.id.streetviewpanorama) as SupportStreetViewPanoramaFragment
        var map: GoogleMap? = null
        var panorama: StreetViewPanorama? = null
        // Both handles arrive through callbacks, so they stay null until the idle below runs them.
        mapFragment.getMapAsync { map = it }
        panoramaFragment.getStreetViewPanoramaAsync { panorama = it }
        idle()
        assertEquals(LatLng(48.8584, 2.2945), panorama!!.location.position)
        assertEquals(LatLng(48.8584, 2.2945), map!!.cameraPosition.target)

        // a long press off the map's centre moves the panorama there and the map after it
        val mapView = mapFragment.requireView()
        // A quarter of the width and height is well away from the map's centre, and a 1000 ms hold
        // makes the press a long one.
        touch(mapView, mapView.width / 4f to mapView.height / 4f, holdMs = 1000)
        val moved = panorama!!.location.position
        assertNotEquals(LatLng(48.8584, 2.2945), moved)
        assertEquals(moved, map!!.cameraPosition.target)

        // turning the panorama keeps the map on the panorama's place
        map!!.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 3f)); idle()
        val panoramaView = panoramaFragment.requireView()
        touch(panoramaView, 100f to 100f, 160f to 110f, 220f to 120f)
        assertEquals(moved, map!!.cameraPosition.target)

        activity.findViewById<View>(R.id.styleButton)!!.performClick(); idle()
        val styles = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's views level by level. Each step yields the children of the
        // previous level's ViewGroups, and an empty level ends the sequence, so the first ListView
        // at any depth is found.
        val list = generateSequence(listOf<View>(styles.window!!.decorView)) { level -> level.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null } }
            .flatten().filterIsInstance<ListView>().first()
        list.performItemClick(null, 3, 3L); idle()   // 3: night, a raw JSON style
        activity.findViewById<View>(R.id.imageButton)!!.performClick(); idle()
        val upsell = ShadowDialog.getLatestDialog()
        // The full-screen button on this screen opens the support dialog, identified by its title
        // text.
        assertEquals(activity.getString(R.string.support_developer), upsell.findViewById<TextView>(R.id.customDialogTitle)!!.text.toString())

        activity.onBackPressed(); idle()
        // The chosen style is stored under its name by the time back has been handled.
        assertEquals("night", PreferenceManager.getDefaultSharedPreferences(app).getString("map_style", null))
    }

    @Test
    fun fullScreenPanoramaReturnsLocationBearingAndTiltOnBack() {
        // The input bundle mirrors the result extras: location as a LatLng, bearing and tilt as
        // floats.
        val bundle = Bundle().apply {
            putParcelable("location", LatLng(40.6892, -74.0445)); putFloat("bearing", 120f); putFloat("tilt", 15f)
        }
        val intent = Intent(app, FullScreenStreetViewPanoramaActivity::class.java).putExtra("bundle", bundle)
        val activity = Robolectric.buildActivity(FullScreenStreetViewPanoramaActivity::class.java, intent).setup().get()
        idle()
        var panorama: StreetViewPanorama? = null
        (activity.supportFragmentManager.findFragmentById(R.id.streetviewpanorama) as SupportStreetViewPanoramaFragment)
            .getStreetViewPanoramaAsync { panorama = it }
        idle()
        assertEquals(LatLng(40.6892, -74.0445), panorama!!.location.position)
        // The bearing from the bundle reaches the panorama camera; tilt is checked only in the
        // result below.
        assertEquals(120f, panorama!!.panoramaCamera.bearing)

        activity.onBackPressed(); idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(LatLng(40.6892, -74.0445), data.getParcelableExtra<LatLng>("location"))
        assertEquals(120f, data.getFloatExtra("bearing", 0f))
        // The result carries the same three values under the same keys, set directly on the intent
        // rather than in a bundle.
        assertEquals(15f, data.getFloatExtra("tilt", 0f))
    }
}
