package app.adapter

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import app.backup.AppUtils
import app.kml.LocationEntry
import app.theme.AnalyticsLogger
import app.theme.ThemeLists
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R

class CardAdapter {

    //##########################################
    //  Add Google Analytics Tracking
    //##########################################
    private fun navigateLocationTracker() {
        // firebaseAnalytics must be non-null whenever analyticsEnabled is true, or the !! throws.
        // The same holds for every tracker below.
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "NavigateLocation",
                "Card_menu"
            )
        }
    }

    private fun compassTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "Compass",
                "Card_menu"
            )
        }
    }

    private fun googleEarthTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "GoogleEarthLocation",
                "Card_menu"
            )
        }
    }

    private fun deleteLocationTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "DeleteLocation",
                "Card_menu"
            )
        }
    }


    private fun favoritesTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "AddToFavorites",
                "Card_menu"
            )
        }
    }

    private fun updateAddress(
        l: LocationEntry,
        holder: CardViewHolder,
        res: Resources
    ) {  //update address text
        // An address made only of spaces or control characters (all chars <= ' ') counts as empty.
        // For example, "  " shows no_adr_found.
        if (!l.address.isNullOrEmpty() && l.address.trim { it <= ' ' }.isNotEmpty()) {
            holder.nameView.text = l.address
        } else {
            holder.nameView.text =
                res.getString(R.string.no_adr_found)
        }
        // The image view shows refreshLayout until loadPalette replaces it.
        holder.imageView.setImageDrawable(refreshLayout)
    }

    private fun CoroutineScope.loadPalette(
        l: LocationEntry,
        holder: CardViewHolder,
    ) {
        if (l.imagePath != null) {
            val cacheFile = File(l.imagePath)
            var swatchId: Int = 0

            // decodeFile returns null for a missing or unreadable file. The bitmap!! below then
            // throws, and the catch builds the palette from the placeholder image instead.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(l.imagePath)
            var darkVibrantSwatch: Palette.Swatch

            var palette: Palette
            try {
                palette =
                    Palette.from(bitmap!!).maximumColorCount(6)
                        .generate()
                // If the palette yields no swatch here, the createBlackOutline swatch is used, so
                // darkVibrantSwatch always has a value past this block.
                darkVibrantSwatch = palette.f() ?: ThemeLists().createBlackOutline()
            } catch (e: Exception) {
                e.printStackTrace()
                // fall back to the placeholder image's colours
                palette = Palette.from(
                    BitmapFactory.decodeResource(
                        activity.resources,
                        placeholderResId
                    )
                )
                    .maximumColorCount(6).generate()
                darkVibrantSwatch = palette.f() ?: ThemeLists().createBlackOutline()
            }
            swatchId = darkVibrantSwatch.e()
            // A colour of 0 leaves the card background as it is. Any other colour has its alpha
            // forced to 255, so a semi-transparent swatch still paints the card fully opaque.
            if (swatchId != 0) {
                // Views may only be touched on the main thread, while the decoding and palette
                // work above run on whatever dispatcher this scope uses.
                launch(Dispatchers.Main) {
                    holder.cardLinearLayout.setBackgroundColor(
                        ColorUtils.setAlphaComponent(
                            swatchId,
                            255
                        )
                    )
                }
            }

            launch(Dispatchers.Main) {
                try {
                    Glide.with(activity.applicationContext)
                        .load(Uri.parse("file://" + l.imagePath))
                        .apply(RequestOptions.p0(placeholderResId))
                        .apply(RequestOptions.m0())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.b))
                        .signature(ObjectKey(cacheFile.lastModified()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(
                            (RequestOptions()
                                .V(refreshLayout))
                                .j(placeholderResId)
                        )
                        .into(holder.imageView)

                    holder.imageView.setClipToOutline(true)
                    AppUtils.instance.playAnimation(holder.imageView, "fadeIn")
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }


        } else {

            var swatchId: Int = 0
            val darkVibrantSwatch: Palette.Swatch
            val palette = Palette.from(
                BitmapFactory.decodeResource(
                    activity.resources,
                    placeholderResId
                )
            )
                .maximumColorCount(6).generate()
            darkVibrantSwatch = palette.f()!!

            // Here the background is set inside the main-thread block, after the Glide request is
            // queued.
            launch(Dispatchers.Main) {
                try {
                    Glide.with(activity.applicationContext)
                        .load(placeholderResId)
                        .apply(RequestOptions.m0())
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.d))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(
                            (RequestOptions()
                                .V(refreshLayout))
                                .j(placeholderResId)
                        )
                        .into(holder.imageView)


                    swatchId = darkVibrantSwatch.e()
                    if (swatchId != 0) {
                        holder.cardLinearLayout.setBackgroundColor(
                            ColorUtils.setAlphaComponent(
                                swatchId,
                                255
                            )
                        )
                    }
                    holder.imageView.setClipToOutline(true)
                    AppUtils.instance.playAnimation(holder.imageView, "fadeIn")
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun updateTitleAndSubtitle(holder: CardViewHolder, title: String, l: LocationEntry) {
        holder.titleView.text = title
        holder.zoomLevelView.text = l.zoomLevel
    }

    private fun updateElevationLevel(holder: CardViewHolder, title: String) {
        holder.elevationLevelView.text = title
    }

    private fun updateTitleAndHideButtons(
        holder: CardViewHolder,
        title: String,
        l: LocationEntry
    ) {
        // Both the elevation button and its value are hidden, leaving only title and zoom level.
        holder.elevationButton.visibility = View.GONE // Hide the button
        holder.elevationLevelView.visibility = View.GONE // Hide the text view
        holder.titleView.text = title
        holder.zoomLevelView.text = l.zoomLevel
    }

    private fun updateDistanceLevel(holder: CardViewHolder, title: String) {
        holder.distanceLevelView.text = title
    }
}
