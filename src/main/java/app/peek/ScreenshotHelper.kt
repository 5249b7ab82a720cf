/*
 * Captures a web view as a PNG in the app's private "imageDir" and records the file path against
 * an id under a location key in the location database. handleScreenshotAction reads that key
 * ("image"), the id and the type from default shared preferences, hides the floating buttons,
 * schedules the capture, sets change flags and shows a snackbar. captureWebViewAfterDelay widens
 * the view by 10 pixels and waits 2000 ms on the main looper. captureView then draws the view into
 * a bitmap, restores the layout params and passes the bitmap to saveScreenshot, which writes the
 * file. The capture runs after handleScreenshotAction has already returned.
 */
package app.peek

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.kml.LocationDatabase
import app.theme.AnalyticsLogger
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ScreenshotHelper {

    // Function to save the screenshot
    @JvmStatic
    fun saveScreenshot(helper: ScreenshotHelper, context: Activity, bitmap: Bitmap, selectedId: Int, location: String) {
        // Forwards to the private writeBitmapToFile through the passed instance; the only shown
        // caller passes ScreenshotHelper itself.
        helper.writeBitmapToFile(context, bitmap, selectedId, location)
    }

    private fun writeBitmapToFile(context: Activity, bitmap: Bitmap, selectedId: Int, location: String) {
        val cw = ContextWrapper(context.applicationContext)
        val directory: File = cw.getDir("imageDir", MODE_PRIVATE)
        // The name is the key followed by the id, so "fav" and 12 give "fav12.png", and a repeat
        // for the same pair replaces the earlier file.
        val path = File(directory, location + selectedId + ".png")

        try {
            if (path.exists()) path.delete()

            // If createNewFile returns false, both the write and the database update are skipped,
            // but the bitmap is still recycled.
            if (path.createNewFile()) {
                val out = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()

                val dbHelper = LocationDatabase.getInstance(context)!!
                // The stored path is built the same way as the file path above, so the database
                // points at the file just written.
                dbHelper.setImage(location, selectedId, "${directory.absolutePath}/$location$selectedId.png")
                out.close()
            }

            // After recycle the bitmap can no longer be drawn; an exception earlier in the try
            // skips this call.
            bitmap.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun handleScreenshotAction(
        ignoredView: View,
        activity: Activity,
        wv: WebView?,
        menuMultipleActions: FloatingActionsMenu,
        floatingIntelViewButton: FloatingActionButton,
        floatingMapsActionButton: FloatingActionButton,
        floatingStreetViewActionButton: FloatingActionButton,
        floatingActionButton: FloatingActionButton,
        mFirebaseAnalytics: FirebaseAnalytics?
    ) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val analyticsEnabled = sharedPref.getBoolean("analytics", false)
        val type = sharedPref.getString("type", null)
        val editor = sharedPref.edit()
        // The id is stored as a Long and narrowed to Int, defaulting to 0.
        val selectedId = sharedPref.getLong("id", 0).toInt()
        val screenshotLocation = sharedPref.getString("image", null)

        // With no "image" key nothing is captured and the buttons are left unchanged.
        if (screenshotLocation != null) {
            menuMultipleActions.visibility = View.GONE
            floatingIntelViewButton.visibility = View.GONE
            floatingMapsActionButton.visibility = View.GONE
            floatingStreetViewActionButton.visibility = View.GONE
            floatingActionButton.visibility = View.GONE

            // Returns at once; the bitmap is taken about two seconds later.
            captureWebViewAfterDelay(activity, wv, selectedId, screenshotLocation)

            // Only the menu is shown again; the four single buttons stay GONE.
            menuMultipleActions.visibility = View.VISIBLE
            // Keys other than "fav" and "his" set neither change flag but still set
            // "new_screenshot".
            if (screenshotLocation == "fav") {
                editor.putBoolean("changes_in_effect_fav", true)
            } else if (screenshotLocation == "his") {
                editor.putBoolean("changes_in_effect_hist", true)
            }
            editor.putBoolean("new_screenshot", true)
            editor.apply()
        }

        // Repeats the size checks made by captureWebViewAfterDelay, so the snackbar appears only
        // when a capture was scheduled, before the file exists.
        if (screenshotLocation != null && wv != null && wv.measuredWidth > 0 && wv.measuredHeight > 0) {
            val snackbarText = activity.resources.getString(R.string.screenshot_saved)
            val dismissText = activity.resources.getString(R.string.dismiss)
            AppUtils.showSnackbar(wv, snackbarText, dismissText)
        }

        CoroutineScope(Dispatchers.IO).launch {
            if (analyticsEnabled)
                AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "Screenshot", type)
        }
    }

    @JvmStatic
    fun captureWebViewAfterDelay(activity: Activity, webView: View?, selectedId: Int, location: String?) {
        // A view with zero measured width or height is skipped silently, with no capture and no
        // error.
        if (webView != null && location != null && webView.measuredWidth > 0 && webView.measuredHeight > 0) {
            // The original params are kept so captureView can put them back after drawing.
            val prevParams: ViewGroup.LayoutParams = webView.layoutParams
            CoroutineScope(Dispatchers.Main).launch {
                // Launching on Main posts the change, so when called from the main thread it is
                // applied after this method returns.
                webView.layoutParams = RelativeLayout.LayoutParams(webView.width + 10, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            // Because the capture runs 2000 ms later on the main thread, the widened params are
            // already set when the view is drawn.
            Handler(Looper.getMainLooper()).postDelayed({
                captureView(webView, prevParams, activity, selectedId, location)
            }, 2000)
        }
    }

    private fun captureView(
        view: View,
        prevParams: ViewGroup.LayoutParams,
        context: Activity,
        selectedId: Int,
        location: String
    ) {
        // The bitmap takes the view's current width and height, which include the extra 10 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        canvas.drawBitmap(bitmap, 0f, bitmap.height.toFloat(), paint)
        view.draw(canvas)
        // Restoring the params, setting a hardware layer and writing the PNG all run on the main
        // thread, in that order.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                view.layoutParams = prevParams
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                saveScreenshot(ScreenshotHelper, context, bitmap, selectedId, location)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
