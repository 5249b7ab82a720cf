package app.theme

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Helper for the status bar height: the system's status_bar_height dimension, or else the
 * difference between the system display height and the height of the app's display area.
 */
object StatusBarHelper {
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val size = Rect()
        val w = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        w.defaultDisplay.getRectSize(size)

        val resources: Resources = Resources.getSystem()
        val dm: DisplayMetrics = resources.displayMetrics
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) return resources.getDimensionPixelSize(resId)
        val screenHeight = size.height()
        val deviceHeight = dm.heightPixels

        // Otherwise the result is system display height minus the app's display rect height, e.g. 2400 -
        // 2337 = 63. If the system height is not larger, it returns 0.
        return if (deviceHeight > screenHeight) {
            deviceHeight - screenHeight
        } else {
            0
        }
    }
}
