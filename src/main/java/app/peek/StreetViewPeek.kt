/*
 * Attaches a long-press peek preview to a layout that shows a Street View static image for a
 * location taken from the second element of list. If that element is an Ingress intel URL, its ll
 * parameter is extracted; otherwise the string is used as the location as it is. The image URL
 * combines a size converted from dp to pixels, a source chosen by isDefault and a key from
 * resources, and Glide loads it into the peek layout's image view. Fling actions trigger a short
 * vibration, and general actions go to PeekVibrationListener with the same vibrator.
 */
package app.peek

import com.bumptech.glide.request.RequestOptions
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.res.Resources
import android.graphics.Color
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.backup.AppUtils
import com.bumptech.glide.Glide
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import java.util.ArrayList
import java.util.Objects
import java.util.regex.Pattern
import com.bumptech.glide.load.engine.DiskCacheStrategy
import net.dalsaro.intellox.R

/**
 * list must hold a String at index 1; color must be a string Color.parseColor accepts, such as
 * "#RRGGBB"; placeholder is a drawable resource shown until the image loads.
 */
class StreetViewPeek(
    private val activity: Activity,
    private val layout: RelativeLayout,
    private val color: String,
    private val list: ArrayList<*>,
    private val isDefault: Boolean,
    private val placeholder: Int,
    private val vibrator: Vibrator
) {

    /**
     * Builds the peek, colors it and starts the image load right away, before any long press, so
     * the image may already be loaded when the preview opens.
     */
    fun show() {
        val peek = PeekAndPop.Builder(activity)
            .peekLayout(R.layout.image_peek)
            .longClickViews(layout)
            .parentViewGroupToDisallowTouchEvents(layout)
            .onGeneralActionListener(PeekVibrationListener(vibrator))
            .onFlingToActionListener { v, x, y -> vibrate(vibrator, v, x, y) }
            .build()
            .peekView
        peek.setBackgroundColor(Color.parseColor(color))

        val imageView = peek.findViewById<ImageView>(R.id.image)

        try {
            val coordinates = list[1] as String
            val p = Pattern.compile("https://intel.ingress.com/intel")
            val m = p.matcher(coordinates)
            val p2 = Pattern.compile("https://ingress.com/intel")
            val m2 = p2.matcher(coordinates)
            (if (m.find() || m2.find()) {
                // Matches from "?ll" or "&ll" lazily up to the next & or ? or the end of the
                // string. For "...intel?ll=1.5,2.5&z=17" the match is "?ll=1.5,2.5", and
                // substring(4) drops "?ll=" to give "1.5,2.5".
                val p3 = Pattern.compile("[&?]ll.*?(?=&|\\?|\$)")
                val m3 = p3.matcher(coordinates)
                if (m3.find()) {
                    val key = m3.group(0)
                    Objects.requireNonNull(key)
                    key.substring(4)
                } else {
                    // An intel URL without an ll parameter falls back to the whole URL as the
                    // location.
                    coordinates
                }
            } else {
                coordinates
            }).apply {
                val resources: Resources = activity.applicationContext.resources
                // Unit 1 is dip, so 300 by 900 dp becomes pixels for this display; at density 2.0
                // the size parameter is 600x1800.
                val width =
                    TypedValue.applyDimension(1, 300f, resources.displayMetrics).toInt()
                val height =
                    TypedValue.applyDimension(1, 900f, resources.displayMetrics).toInt()
                // isDefault picks source=default; otherwise the request uses source=outdoor.
                val source: String = if (isDefault) {
                    "default"
                } else {
                    "outdoor"
                }
                // Inside apply, this is the location string chosen above, appended to the query as
                // is.
                Glide.with(activity.applicationContext)
                    .load(
                        "https://maps.googleapis.com/maps/api/streetview?size=" + width + "x" + height + "&location=" + this +
                                "&fov=120&radius=150&source=" + source + "&key=" + activity.applicationContext.resources.getString(
                            R.string.google_streetview_key
                        )
                    )
                    .apply(
                        RequestOptions.placeholderOf(placeholder)
                    )
                    .apply(
                        RequestOptions.skipMemoryCacheOf(false)
                    )
                    .apply(
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                    )
                    .apply(
                        RequestOptions.fitCenterTransform()
                    )
                    .apply(
                        RequestOptions.noAnimation()
                    )
                    .into(imageView)
            }
        } catch (e: ActivityNotFoundException) {
            AppUtils.showSnackbar(
                activity.findViewById(R.id.location_details_layout),
                activity.applicationContext.getString(R.string.error), activity.applicationContext.getString(
                    R.string.dismiss
                )
            )
        }
    }

    /**
     * Plays a fixed 10 ms one-shot at the default amplitude (-1) on API 26 and later, and the
     * plain duration call below that.
     */
    private fun vibrate(vibrator: Vibrator, view: View, x: Int, y: Int) {
        val duration = 10
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    duration.toLong(),
                    -1
                )
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(10)
        }
    }
}
