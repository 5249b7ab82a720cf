/*
 * Moves a WebView and a floating-action-button menu clear of the system navigation bar, using the
 * height NavigationBarHelper reports. In portrait that height becomes bottom space: WebView bottom
 * padding, plus a menu bottom margin that is 5 dp shorter. In landscape it becomes right-side
 * space, and the menu and all four buttons get the same right margin, 15 dp shorter. A null
 * WebView makes the call do nothing.
 */
package app.theme

import android.app.Activity
import android.content.res.Configuration
import android.view.ViewGroup
import android.webkit.WebView
import app.backup.AppUtils
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu

object FabLayoutHelper {
    @JvmStatic
    fun applyLayoutMargins(
        activity: Activity,
        view: WebView?,
        menuMultipleActions: FloatingActionsMenu,
        floatingActionButton: FloatingActionButton,
        floatingStreetViewActionButton: FloatingActionButton,
        floatingMapsActionButton: FloatingActionButton,
        floatingIntelViewButton: FloatingActionButton
    ) {
        if (view != null) {
            val navigationBarHeight = NavigationBarHelper.getNavigationBarHeight(activity)
            val currentOrientation = activity.resources.configuration.orientation
            
            // Only portrait and landscape are handled; any other orientation value leaves every
            // view as it was.
            when (currentOrientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    view.setPadding(0, 0, 0, navigationBarHeight)
                    val margin = menuMultipleActions.layoutParams as ViewGroup.MarginLayoutParams
                    // The margin is the bar height less AppUtils.dpToPx(5f) truncated to Int, e.g.
                    // a 126 px bar with dpToPx returning 15.0 gives 111 px.
                    margin.setMargins(0, 0, 0, navigationBarHeight - AppUtils.dpToPx(5f, activity).toInt())
                    // Assigning layoutParams back, rather than only mutating them, makes the view
                    // request a new layout.
                    menuMultipleActions.layoutParams = margin
                    
                    // The buttons get zero margins in portrait, which undoes the right margins the
                    // landscape branch gives them.
                    floatingActionButton.layoutParams = (floatingActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, 0, 0) }
                    floatingStreetViewActionButton.layoutParams = (floatingStreetViewActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, 0, 0) }
                    floatingMapsActionButton.layoutParams = (floatingMapsActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, 0, 0) }
                    floatingIntelViewButton.layoutParams = (floatingIntelViewButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, 0, 0) }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    view.setPadding(0, 0, navigationBarHeight, 0)
                    val margin = menuMultipleActions.layoutParams as ViewGroup.MarginLayoutParams
                    // Landscape subtracts 15 dp instead of 5 dp, and the buttons below receive
                    // this same right margin.
                    margin.setMargins(0, 0, navigationBarHeight - AppUtils.dpToPx(15f, activity).toInt(), 0)
                    menuMultipleActions.layoutParams = margin
                    
                    floatingActionButton.layoutParams = (floatingActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, navigationBarHeight - AppUtils.dpToPx(15f, activity).toInt(), 0) }
                    floatingStreetViewActionButton.layoutParams = (floatingStreetViewActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, navigationBarHeight - AppUtils.dpToPx(15f, activity).toInt(), 0) }
                    floatingMapsActionButton.layoutParams = (floatingMapsActionButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, navigationBarHeight - AppUtils.dpToPx(15f, activity).toInt(), 0) }
                    floatingIntelViewButton.layoutParams = (floatingIntelViewButton.layoutParams as ViewGroup.MarginLayoutParams).apply { setMargins(0, 0, navigationBarHeight - AppUtils.dpToPx(15f, activity).toInt(), 0) }
                }
            }
        }
    }
}
