/*
 * Gives screens a dark, see-through look with white icons and text, from one stateless object with
 * no fields. Each entry point starts a coroutine on the main dispatcher. It gets its views either
 * by looking up fixed ids or from its parameters. It then sets backgrounds to a faint dark wash or
 * to transparent, and foregrounds to white. The call returns before any styling happens, because
 * the launched block runs on a later main-thread turn. So the views, or the inflated layout
 * holding those ids, must still exist at that point. styleMainLayout also switches the window to
 * edge-to-edge and hides the system bars.
 */
package app.theme

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import net.dalsaro.intellox.R
import android.widget.FrameLayout as ContentLayout

/**
 * Nothing is cached between calls, so calling a method twice reapplies the same colors. Calling it
 * after a layout is re-inflated styles the new views.
 */
object UiStyler {

    @JvmStatic
    fun styleNavCards(activity: Activity) {
        // A new scope is built for each call and not stored, so the returned Job is dropped and
        // nothing outside can wait on or cancel the styling.
        CoroutineScope(Dispatchers.Main).launch {
        // A declared non-null type makes Kotlin check the platform-typed result, so a missing id
        // throws NullPointerException at this lookup. Lookups written as findViewById<T> with no
        // declared type fail later, at the first setter call on that view.
        val navCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.nav_card)
        val navImage: ImageView = activity.findViewById(R.id.nav_image)
        val navDetails = activity.findViewById<TextView>(R.id.nav_details)
        val navDetailsInfo = activity.findViewById<TextView>(R.id.nav_details_info)
        val mapCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.map_card)
        val mapImage: ImageView = activity.findViewById(R.id.map_image)
        val mapDetails = activity.findViewById<TextView>(R.id.map_details)
        val mapDetailsInfo = activity.findViewById<TextView>(R.id.map_details_info)
        val streetCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.street_card)
        val streetImage: ImageView = activity.findViewById(R.id.street_image)
        val streetviewDetails = activity.findViewById<TextView>(R.id.streetview_details)
        // Each instrument row pairs an ImageButton with a level TextView. The wind-degree button
        // has no level text, so it gets only the icon tint and wash.
        val zoomButton = activity.findViewById<ImageButton>(R.id.zoom_button)
        val zoomLevel = activity.findViewById<TextView>(R.id.zoom_level)
        val elevationButton = activity.findViewById<ImageButton>(R.id.elevation_button)
        val elevationLevel = activity.findViewById<TextView>(R.id.elevation_level)
        val distanceButton = activity.findViewById<ImageButton>(R.id.distance_button)
        val distanceLevel = activity.findViewById<TextView>(R.id.distance_level)
        val weatherButton = activity.findViewById<ImageButton>(R.id.weather_button)
        val weatherLevel = activity.findViewById<TextView>(R.id.weather_level)
        val windSpeedButton = activity.findViewById<ImageButton>(R.id.wind_speed_button)
        val windSpeedLevel = activity.findViewById<TextView>(R.id.wind_speed_level)
        val windDegreeButton = activity.findViewById<ImageButton>(R.id.wind_degree_button)
        val notesImage: ImageView = activity.findViewById(R.id.notes_image)
        val notesDetails = activity.findViewById<TextView>(R.id.notes_details)
        val notesDetailsInfo = activity.findViewById<TextView>(R.id.notes_details_info)
        val favImage: ImageView = activity.findViewById(R.id.fav_image)
        val favDetails = activity.findViewById<TextView>(R.id.fav_details)
        val labelImage: ImageView = activity.findViewById(R.id.label_image)
        val labelDetails = activity.findViewById<TextView>(R.id.label_details)
        val editCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.edit_card)
        val editImage: ImageView = activity.findViewById(R.id.edit_image)
        val editDetails = activity.findViewById<TextView>(R.id.edit_details)
        val editDetailsInfo = activity.findViewById<TextView>(R.id.edit_details_info)
        val menuButton = activity.findViewById<ImageButton>(R.id.menu_button)
        val streetMenuButton = activity.findViewById<ImageButton>(R.id.street_menu_button)
        val notesMenuButton = activity.findViewById<ImageButton>(R.id.notes_menu_button)
        val editMenuButton = activity.findViewById<ImageButton>(R.id.edit_menu_button)
        val labelCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.label_card)
        val labelDetailsInfo = activity.findViewById<TextView>(R.id.label_details_info)
        val favCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.fav_card)
        val notesCard: androidx.cardview.widget.CardView = activity.findViewById(R.id.notes_card)
        val remImage: ImageView = activity.findViewById(R.id.rem_image)

            // Views are looked up and styled on the main thread
            withContext(Dispatchers.Main) {
            // The block is entered from a coroutine already on Main, so no thread switch happens
            // and the styling follows the lookups in order. "#20111111" is parsed as AARRGGBB:
            // alpha 0x20 = 32/255, about 12.5 % opacity, over dark gray 0x111111.
            navCard.setBackgroundColor(Color.parseColor("#20111111"))
            // A color filter given only a color uses SRC_ATOP mode, so every opaque pixel of the
            // icon turns white and transparent pixels stay clear.
            navImage.setColorFilter(Color.WHITE)
            navImage.setBackgroundColor(Color.parseColor("#20111111"))
            // setTextColor with an int replaces the whole ColorStateList, so pressed, disabled and
            // default states all show white.
            navDetails.setTextColor(Color.WHITE)
            navDetails.setBackgroundColor(Color.parseColor("#20111111"))
            navDetailsInfo.setTextColor(Color.WHITE)
            navDetailsInfo.setBackgroundColor(Color.parseColor("#20111111"))
            // Where a tinted child sits inside a tinted card, the washes compound. With 32/255
            // each, the combined cover is 1 − (1 − 0.1255)² ≈ 0.235, about twice the card alone.
            mapCard.setBackgroundColor(Color.parseColor("#20111111"))
            mapImage.setColorFilter(Color.WHITE)
            mapImage.setBackgroundColor(Color.parseColor("#20111111"))
            mapDetails.setTextColor(Color.WHITE)
            mapDetails.setBackgroundColor(Color.parseColor("#20111111"))
            mapDetailsInfo.setTextColor(Color.WHITE)
            mapDetailsInfo.setBackgroundColor(Color.parseColor("#20111111"))
            streetCard.setBackgroundColor(Color.parseColor("#20111111"))
            streetImage.setColorFilter(Color.WHITE)
            streetImage.setBackgroundColor(Color.parseColor("#20111111"))
            streetviewDetails.setTextColor(Color.WHITE)
            streetviewDetails.setBackgroundColor(Color.parseColor("#20111111"))
            zoomButton.setColorFilter(Color.WHITE)
            zoomButton.setBackgroundColor(Color.parseColor("#20111111"))
            zoomLevel.setBackgroundColor(Color.parseColor("#20111111"))
            zoomLevel.setTextColor(Color.WHITE)
            elevationButton.setColorFilter(Color.WHITE)
            elevationButton.setBackgroundColor(Color.parseColor("#20111111"))
            elevationLevel.setBackgroundColor(Color.parseColor("#20111111"))
            elevationLevel.setTextColor(Color.WHITE)
            distanceButton.setColorFilter(Color.WHITE)
            distanceButton.setBackgroundColor(Color.parseColor("#20111111"))
            distanceLevel.setBackgroundColor(Color.parseColor("#20111111"))
            distanceLevel.setTextColor(Color.WHITE)
            weatherButton.setColorFilter(Color.WHITE)
            weatherButton.setBackgroundColor(Color.parseColor("#20111111"))
            weatherLevel.setBackgroundColor(Color.parseColor("#20111111"))
            weatherLevel.setTextColor(Color.WHITE)
            windSpeedButton.setColorFilter(Color.WHITE)
            windSpeedButton.setBackgroundColor(Color.parseColor("#20111111"))
            windSpeedLevel.setBackgroundColor(Color.parseColor("#20111111"))
            windSpeedLevel.setTextColor(Color.WHITE)
            windDegreeButton.setColorFilter(Color.WHITE)
            windDegreeButton.setBackgroundColor(Color.parseColor("#20111111"))
            notesCard.setBackgroundColor(Color.parseColor("#20111111"))
            notesImage.setColorFilter(Color.WHITE)
            notesImage.setBackgroundColor(Color.parseColor("#20111111"))
            notesDetails.setTextColor(Color.WHITE)
            notesDetails.setBackgroundColor(Color.parseColor("#20111111"))
            notesDetailsInfo.setTextColor(Color.WHITE)
            notesDetailsInfo.setBackgroundColor(Color.parseColor("#20111111"))
            favCard.setBackgroundColor(Color.parseColor("#20111111"))
            favImage.setColorFilter(Color.WHITE)
            favImage.setBackgroundColor(Color.parseColor("#20111111"))
            favDetails.setTextColor(Color.WHITE)
            favDetails.setBackgroundColor(Color.parseColor("#20111111"))
            labelCard.setBackgroundColor(Color.parseColor("#20111111"))
            labelImage.setColorFilter(Color.WHITE)
            labelImage.setBackgroundColor(Color.parseColor("#20111111"))
            labelDetails.setTextColor(Color.WHITE)
            labelDetails.setBackgroundColor(Color.parseColor("#20111111"))
            labelDetailsInfo.setTextColor(Color.WHITE)
            labelDetailsInfo.setBackgroundColor(Color.parseColor("#20111111"))
            editCard.setBackgroundColor(Color.parseColor("#20111111"))
            editImage.setColorFilter(Color.WHITE)
            editImage.setBackgroundColor(Color.parseColor("#20111111"))
            editDetails.setTextColor(Color.WHITE)
            editDetails.setBackgroundColor(Color.parseColor("#20111111"))
            editDetailsInfo.setTextColor(Color.WHITE)
            editDetailsInfo.setBackgroundColor(Color.parseColor("#20111111"))
            menuButton.setColorFilter(Color.WHITE)
            menuButton.setBackgroundColor(Color.parseColor("#20111111"))
            streetMenuButton.setColorFilter(Color.WHITE)
            streetMenuButton.setBackgroundColor(Color.parseColor("#20111111"))
            notesMenuButton.setColorFilter(Color.WHITE)
            notesMenuButton.setBackgroundColor(Color.parseColor("#20111111"))
            editMenuButton.setColorFilter(Color.WHITE)
            editMenuButton.setBackgroundColor(Color.parseColor("#20111111"))
            // The rem image is tinted like the other icons, but no card or text with that prefix
            // is styled here.
            remImage.setColorFilter(Color.WHITE)
            remImage.setBackgroundColor(Color.parseColor("#20111111"))

            }
        }
    }
    /**
     * Gives the single external-navigation image the same white tint and 12.5 % wash. It also runs
     * later on the main thread, and a missing id only surfaces when the first setter is called.
     */
    @JvmStatic
    fun styleExternalNav(activity: Activity) {
        CoroutineScope(Dispatchers.Main).launch {
         val mLInearExternal1 = activity.findViewById<ImageView>(R.id.external_nav)
        mLInearExternal1.setColorFilter(Color.WHITE)
        mLInearExternal1.setBackgroundColor(Color.parseColor("#20111111"))
        }
    }
    /**
     * Every view arrives as a parameter, so this method looks nothing up. Container views are
     * cleared to transparent, while bars and controls get the wash. The window is then made
     * edge-to-edge with its system bars hidden.
     */
    @JvmStatic
    fun styleMainLayout(activity: Activity, viewPager: ViewPager,
                        rootDrawerView: View, layout :  ContentLayout,
                        toolbar: Toolbar,
                        appbar: AppBarLayout,
                        mDrawerQuote : TextView,
                        mBottomNavigationView : BottomNavigationView,
                        fabBtn : ExtendedFloatingActionButton,
                        tabLayout :  TabLayout) {
        CoroutineScope(Dispatchers.Main).launch {

            val window: Window = activity.window

            // Containers are made fully transparent rather than tinted, so nested containers do
            // not stack extra darkness.
            viewPager.setBackgroundColor(Color.TRANSPARENT)
            rootDrawerView.setBackgroundColor(Color.TRANSPARENT)
            // The status-bar color set here is overwritten by TRANSPARENT at the end of the block.
            // Only the navigation bar keeps this wash.
            window.setStatusBarColor(Color.parseColor("#20111111"))
            window.setNavigationBarColor(Color.parseColor("#20111111"))

            layout.setBackgroundColor(Color.TRANSPARENT)
            toolbar.setBackgroundColor(Color.TRANSPARENT)
            appbar.setBackgroundColor(Color.parseColor("#20111111"))
            mDrawerQuote.setBackgroundColor(Color.parseColor("#20111111"))

        mDrawerQuote.setTextColor(Color.WHITE)
        // The bottom navigation uses alpha 0x40 = 64/255, about 25 %, twice the wash used
        // elsewhere. Its background drawable is replaced outright with a ColorDrawable.
        mBottomNavigationView.setBackground(ColorDrawable(Color.parseColor("#40111111")))
        // Each item's background is swapped for the transparent drawable resource, so items add no
        // fill of their own over the 25 % bar.
        mBottomNavigationView.setItemBackground(ContextCompat.getDrawable(activity.applicationContext, R.drawable.transparent))
        fabBtn.setBackgroundColor(Color.parseColor("#20111111"))
        // Text and icon both take the white color resource, resolved through the application
        // context. setIconTint wraps it in a single-color ColorStateList, so every button state
        // shows white.
        fabBtn.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.white))
        fabBtn.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(activity.applicationContext, R.color.white)))
            // Both calls leave the tab strip transparent. setBackground replaces whatever drawable
            // setBackgroundColor just produced, so the second call alone decides the final
            // background.
            tabLayout.setBackgroundColor(Color.TRANSPARENT)
            tabLayout.setBackground(ColorDrawable(Color.TRANSPARENT))

        // With decor fitting off, content lays out behind the status and navigation bars and no
        // longer gets inset padding from the framework. Views near the edges can therefore sit
        // under the bars when those bars appear.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The insets controller is created for this window and the content frame's view. Hiding
        // and bar behavior are then requested through the compat inset APIs, not older flags.
        val controller = WindowInsetsControllerCompat(window, layout!!)
        // Status and navigation bars are hidden together. Under the transient behavior set next,
        // an edge swipe shows them over the content for a while, and they hide again by
        // themselves.
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            // A transparent status bar means a transiently shown status bar reveals the
            // edge-to-edge content under it.
            window.setStatusBarColor(Color.TRANSPARENT)

        }
    }

    /**
     * The two cards, infoText and tv_card_about_2_1 are looked up under mView, so mView must be
     * the inflated root containing those ids. All other views are taken as given. A missing id
     * throws NullPointerException inside the coroutine.
     */
    @JvmStatic
    fun styleSearchBar(mView: View,
                       satImageview: ImageView,
                       imageview: ImageView,
                       menu_button: ImageButton,
                       speech_menu_button: ImageButton,
                       addressText: TextView,
                       coordText : TextView,
                       search_box : AutoCompleteTextView,
                       btnSpeak: ImageButton


                       ) {
        CoroutineScope(Dispatchers.Main).launch {
        val intelCard: androidx.cardview.widget.CardView = mView.findViewById(R.id.intel_card)
        val searchCard: androidx.cardview.widget.CardView = mView.findViewById(R.id.search_card)
        intelCard.setBackgroundColor(Color.parseColor("#20111111"))
        searchCard.setBackgroundColor(Color.parseColor("#20111111"))
        satImageview.setBackgroundColor(Color.parseColor("#20111111"))
        satImageview.setColorFilter(Color.WHITE)
        imageview.setColorFilter(Color.WHITE)
        imageview.setBackgroundColor(Color.parseColor("#20111111"))
        val infoText: TextView = mView.findViewById(R.id.infoText)
        val tvCardAbout: TextView = mView.findViewById(R.id.tv_card_about_2_1)

        menu_button.setColorFilter(Color.WHITE) 
        menu_button.setBackgroundColor(Color.parseColor("#20111111"))
        speech_menu_button.setColorFilter(Color.WHITE) 
        speech_menu_button.setBackgroundColor(Color.parseColor("#20111111"))
        infoText.setTextColor(Color.WHITE)
        addressText.setTextColor(Color.WHITE)
        coordText.setTextColor(Color.WHITE)
        // Typed text and hint are both white, so the hint differs from entered text only by its
        // words, not by its color.
        search_box.setTextColor(Color.WHITE)
        search_box.setHintTextColor(Color.WHITE)
        tvCardAbout.setTextColor(Color.WHITE)
        tvCardAbout.setBackgroundColor(Color.parseColor("#20111111"))
        infoText.setBackgroundColor(Color.parseColor("#20111111"))
        addressText.setBackgroundColor(Color.parseColor("#20111111"))
        coordText.setBackgroundColor(Color.parseColor("#20111111"))
        search_box.setBackgroundColor(Color.parseColor("#20111111"))
        // The speak button gets the same wash and white icon tint as the two menu buttons above.
        btnSpeak.setBackgroundColor(Color.parseColor("#20111111"))
        btnSpeak.setColorFilter(Color.WHITE)

            }
        }
}
