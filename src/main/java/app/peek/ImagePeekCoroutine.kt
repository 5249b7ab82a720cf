/*
 * Sets up a long-press peek over the location details layout that shows a Google Static Maps
 * image. run() attaches a PeekAndPop popup to rlLocationDetails, where both the pop and the fling
 * give a short vibration. It then takes the search text and zoom from locationList, pulls
 * coordinates out of Intel links, and loads the map into the peek's ImageView with Glide. The
 * current_location and map_type preferences choose the extra marker and the map style.
 */
package app.peek

import android.app.Activity
import android.content.ActivityNotFoundException
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import com.bumptech.glide.Glide
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import net.dalsaro.intellox.R
import java.net.URLEncoder
import java.util.Objects
import java.util.regex.Pattern

/**
 * locationList is read by position: index 1 must be a String holding the search text or link, and
 * index 2 a String zoom level. icMenuGallery is the drawable shown while the map loads.
 */
class ImagePeekCoroutine(
        private val activity: Activity,
        private val rlLocationDetails: RelativeLayout,
        private val generalBackground: String,
        private val locationList: ArrayList<*>,
        private val icMenuGallery: Int,
        private val mVibrator: Vibrator
) {

    /**
     * Vibrates for 10 ms when the peek pops and does nothing on peek. API 26 and up use a one-shot
     * VibrationEffect, and older devices use the duration overload.
     */
    inner class ImagePeekVibrateListener(private val vibrator: Vibrator): PeekAndPop.OnGeneralActionListener{
        override fun onPeek(longClickView: View, position: Int) {
            //DO NOTHING
        }

        override fun onPop(longClickView: View, position: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
            } else{
                vibrator.vibrate(10)
            }
        }
    }

    /**
     * Gives the same 10 ms pulse as onPop and serves as the fling-to-action callback; view, x and
     * y are not read.
     */
    private fun vibrate(vibrator: Vibrator, view:View, x:Int, y:Int){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } else{
            vibrator.vibrate(10)
        }
    }

    fun run(){
        val myPeek: PeekAndPop.Builder = PeekAndPop.Builder(activity)
                .peekLayout(R.layout.image_peek)
                .longClickViews(rlLocationDetails)
                .parentViewGroupToDisallowTouchEvents(rlLocationDetails)
        val peekView = myPeek.onGeneralActionListener(ImagePeekVibrateListener(mVibrator))
                .onFlingToActionListener { view, x, y -> vibrate(mVibrator, view, x, y) }
                .build()
                .peekView
        // generalBackground must be a colour string that Color.parseColor accepts, such as
        // #RRGGBB; a bad value throws before the try block below.
        peekView.setBackgroundColor(Color.parseColor(generalBackground))
        val ivPeek = peekView.findViewById<ImageView>(R.id.image)
        try {
            // A non-String at index 1 or 2 throws ClassCastException, which the catch below does
            // not handle.
            var mapSearch = locationList[1] as String
            val zoom = locationList[2] as String
            val p = Pattern.compile("https://intel.ingress.com/intel")
            val p2 = Pattern.compile("https://ingress.com/intel")
            val m = p.matcher(mapSearch)
            val m2 = p2.matcher(mapSearch)
            // Either Intel URL form, found anywhere in the text, triggers coordinate extraction;
            // any other text is used as the map centre unchanged.
            if (m.find() || m2.find()) {
                // Intel links carry the coordinates in the "ll" query parameter
                val pll = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                // The pattern takes ? or & followed by ll and everything up to the next & or ?, or
                // to the end; substring(4) drops the leading ?ll=. For example,
                // ...intel?ll=45.1,7.6&z=17 yields 45.1,7.6. If there is no ll parameter, the full
                // link stays.
                val mll = pll.matcher(mapSearch)
                if (mll.find()) {
                    mapSearch = Objects.requireNonNull(mll.group(0))!!.substring(4)
                }
            }
            // Encoded so that commas and spaces are safe inside the query: 45.1,7.6 becomes
            // 45.1%2C7.6.
            mapSearch = URLEncoder.encode(mapSearch, "UTF-8")
            // Null when no current location is stored, which selects the single-marker URL below.
            val preferenceLocation = PreferenceManager.getDefaultSharedPreferences(activity).getString("current_location",null)
            val scale = activity.applicationContext.resources.displayMetrics
            // 300 by 900 dp are converted to pixels; at a density of 2.0 that is 600 by 1800, sent
            // as size=600x1800.
            val sizeX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300f,
                    scale).toInt()
            val sizeY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    900f,
                    scale).toInt()
            // Defaults to normal, which becomes the Static Maps name roadmap; the other listed
            // values and any unlisted value are sent as they are.
            var mapType = PreferenceManager.getDefaultSharedPreferences(activity).getString("map_type", "normal")!!
            when (mapType) {
                "normal" -> mapType = "roadmap"
                "hybrid" -> mapType = "hybrid"
                "satellite" -> mapType = "satellite"
                "terrain" -> mapType = "terrain"
            }
            // With a stored location, the map gets a green G marker there plus the red C marker at
            // the target; %7C is the encoded pipe that separates marker fields. preferenceLocation
            // is inserted without encoding.
            if (preferenceLocation != null){
                Glide.with(activity.applicationContext)
                        .load("https://maps.googleapis.com/maps/api/staticmap?center=$mapSearch&zoom=$zoom&size=$sizeX" +
                                "x$sizeY&maptype=$mapType" +
                                "&scale=3" +
                                "&markers=color:green%7Clabel:G%7C$preferenceLocation" +
                                "&markers=color:red%7Clabel:C%7C$mapSearch" +
                                "&key=" + activity.applicationContext.resources.getString(R.string.google_staticmap_key)
                        )
                        .apply(RequestOptions.placeholderOf(icMenuGallery))
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .apply(RequestOptions.fitCenterTransform())
                        .apply(RequestOptions.noAnimation())
                        .into(ivPeek)
            } else {
                // Without a stored location, only the red C marker at the target is drawn.
                Glide.with(activity.applicationContext)
                        .load("https://maps.googleapis.com/maps/api/staticmap?center=$mapSearch&zoom=$zoom&size=$sizeX" +
                                "x$sizeY&maptype=$mapType" +
                                "&scale=3" +
                                "&markers=color:red%7Clabel:C%7C$mapSearch" +
                                "&key=" + activity.applicationContext.resources.getString(R.string.google_staticmap_key)
                        )
                        .apply(RequestOptions.placeholderOf(icMenuGallery))
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .apply(RequestOptions.fitCenterTransform())
                        .apply(RequestOptions.noAnimation())
                        .into(ivPeek)
            }
        } catch (k: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; it shows an error snackbar with a dismiss
            // action on the location details layout.
            val contextView = activity.findViewById<View>(R.id.location_details_layout)
            val sError= activity.applicationContext.getString(R.string.error)
            val sDismiss= activity.applicationContext.getString(R.string.dismiss)
            AppUtils.showSnackbar(contextView, sError, sDismiss)
        }
        // Runs after both paths, so the peek image scales in even when loading failed or the
        // placeholder is still showing.
        AppUtils.animateImage(ivPeek, "scaleIn")
    }
}
