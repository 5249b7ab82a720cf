/*
 * Returns the navigation bar height in pixels, or 0 when no bar is detected or the platform
 * dimension is missing. Detection compares the display size from getMetrics with the current
 * window bounds on API 30+, or with the real display size on older versions. A positive difference
 * in either dimension counts as a bar.
 */
package app.theme

import android.content.Context
import android.util.DisplayMetrics
import android.os.Build
import android.view.WindowManager

/**
 * Helper to check for presence of system navigation bar and return its height.
 */
object NavigationBarHelper {
    private fun hasNavigationBar(context: Context): Boolean {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val realDisplayMetrics = DisplayMetrics()
        display.getMetrics(realDisplayMetrics)
        
        val realHeight = realDisplayMetrics.heightPixels
        val realWidth = realDisplayMetrics.widthPixels
        
        var hasNavigationBar = false
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val bounds = windowMetrics.currentWindowMetrics.bounds
            // For example, a bound height of 2400 against a metrics height of 2274 leaves 126, so
            // a bar is reported.
            hasNavigationBar = (bounds.width() - realWidth > 0) || (bounds.height() - realHeight > 0)
        } else {
            val displayMetrics = DisplayMetrics()
            display.getRealMetrics(displayMetrics)
            hasNavigationBar = (displayMetrics.widthPixels - realWidth > 0) || (displayMetrics.heightPixels - realHeight > 0)
        }
        return hasNavigationBar
    }

    fun getNavigationBarHeight(context: Context): Int {
        if (!hasNavigationBar(context)) return 0
        // This reads the system's navigation_bar_height dimen; an identifier of 0 means the
        // resource is absent, and the result is then 0.
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
