/*
 * Stores each location's picture as a PNG named from a string prefix and the location id in the
 * app-private "imageDir" folder, and records that path through LocationOpenHelper.setImage.
 * loadBitmapFromUri decodes a picked Uri and passes the bitmap to saveScreenshot. saveScreenshot
 * writes the file, raises preference flags and calls setupCards. setupCards shows the file or a
 * placeholder resource, tints the detail cards from the image's dominant colour, and wires tap and
 * long-press previews. deleteScreenshot removes the file and clears the stored path. All four
 * methods rebuild the same "prefix + id + .png" path independently, so they must agree on the
 * prefix.
 */
package net.dalsaro.intellox.ui.views

import com.bumptech.glide.request.RequestOptions
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import com.bumptech.glide.signature.ObjectKey
import app.kml.LocationDatabase.LocationOpenHelper
import androidx.palette.graphics.Palette
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.bumptech.glide.load.engine.DiskCacheStrategy
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.FullScreenImage
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import app.backup.AppUtils
import app.backup.FormatUtils

/**LocationShot
 *
 * Saves, deletes and shows the screenshots of a location kept in the "imageDir" folder.
 */

object LocationShot : AppCompatActivity() {

    /**
     * Writes bmp to "image + id + .png", records that path in the database, marks the matching
     * list as changed, then redraws the screen through setupCards. setupCards looks for "section +
     * id + .png", so the new picture is found only when image and section are the same string.
     */
    @JvmStatic
    fun saveScreenshot(
        activity: Activity, bmp: Bitmap, id: Int, image: String,
        section: String?, placeholder_image: Int, dialog: MaterialDialog?,
        primary_color_default: String?, mVibe: Vibrator
    ) {

        val cw = ContextWrapper(activity.applicationContext)
        // getDir creates the private directory on first use, so the file can be created without
        // checking for the folder.
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        // For example, image "fav" and id 12 give imageDir/fav12.png.
        val mypath = File(directory, image + id + ".png")
        try {
            // createNewFile returns false for an existing file, so an old picture is removed
            // first; otherwise the write below would be skipped.
            if (mypath.exists()) {
                mypath.delete()
            }
            // If creation still fails, nothing is written or recorded, but the dialog is still
            // dismissed below.
            if (mypath.createNewFile()) {
                val fos = FileOutputStream(mypath)
                try {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    val locationSaver =
                        LocationOpenHelper.getInstance(activity)
                    // The path is stored only after the bitmap has been compressed and flushed, so
                    // the database never points at a half-written file. Any exception here is
                    // caught by the outer catch.
                    locationSaver!!.setImage(image, id, mypath.toString())
                } finally {
                    // Closing in finally releases the stream even when compress or setImage
                    // throws.
                    fos.close()
                }
                val sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = sharedPref.edit()
                // The favourites flag is raised only while settings_in_effect_fav is false.
                // History ("his") is flagged unconditionally, and any other section raises no
                // flag.
                val settings_in_effect_fav = sharedPref.getBoolean("settings_in_effect_fav", false)
                when {
                    section != null && section == "fav" && !settings_in_effect_fav -> editor.putBoolean(
                        "changes_in_effect_fav",
                        true
                    )
                    section != null && section == "his" -> editor.putBoolean(
                        "changes_in_effect_hist",
                        true
                    )
                }
                // apply writes the preferences asynchronously, so the flags may reach disk after
                // setupCards has started.
                editor.apply()
                setupCards(
                    activity,
                    id,
                    section,
                    placeholder_image,
                    dialog,
                    primary_color_default,
                    mVibe
                )
            }
            // The dialog is dismissed on the success path, on the create-failed path and in the
            // catch.
            dialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
            dialog!!.dismiss()
        }
    }

    //setupCards
    @JvmStatic
    fun setupCards(
        activity: Activity, id: Int, section: String?, placeholder_image: Int,
        dialog: MaterialDialog?, primary_color_default: String?, mVibe: Vibrator
    ) {
        //Load Shared Prefs
        val loxdb = LocationOpenHelper.getInstance(activity)
        // Reads the wallpaper option and resets "new_screenshot" to false before any image work
        // begins.
        val sp =
            PreferenceManager.getDefaultSharedPreferences(activity)
        val se = sp.edit()
        // When wallpaper is true, the Palette tinting below is skipped and only the image views
        // change.
        val wallpaper = sp.getBoolean("wallpaper", false)
        se.putBoolean("new_screenshot", false)
        se.apply()

        // Decoding and palette work run on the IO dispatcher. Every view change is wrapped in
        // withContext(Dispatchers.Main) because views may only be touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {

            val remcard = activity.findViewById<CardView>(R.id.rem_card)
            val info = activity.findViewById<TextView>(R.id.rem_details_info)

            val cw = ContextWrapper(activity)
            val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
            val mImageView = activity.findViewById<ImageView>(R.id.backdrop)
            val ab = activity.findViewById<AppBarLayout>(R.id.appbar)
            // A hardware layer is kept on the backdrop while it loads and is switched back to none
            // further down.
            withContext(Dispatchers.Main) { mImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null) }
            // For example, section "his" and id 7 resolve to imageDir/his7.png.
            val f = File(directory.absolutePath + "/" + section + id + ".png")
            // Without a saved file, the placeholder resource supplies both the tint colour and the
            // backdrop, and the card showing the image size is hidden.
            if (!f.exists()) {
                //LOAD PLACEHOLDER FALLBACK IMAGE
                if (!wallpaper) {
                    val bitmap = BitmapFactory.decodeResource(activity.resources, placeholder_image)
                    // Limits the palette to 6 colours. dominantSwatch is the swatch covering the
                    // most pixels, or null when no swatch is found.
                    val p = Palette.from(bitmap).maximumColorCount(6).generate()
                    val vs = p.dominantSwatch
                    if (vs != null) {
                        val mutedColor = vs.rgb
                        // A colour value of 0 (fully transparent black) is treated as having no
                        // usable colour, and the cards keep their current backgrounds.
                        if (mutedColor != 0) {
                            withContext(Dispatchers.Main) {
                            activity.findViewById<RelativeLayout>(R.id.nav_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.nav_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.map_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.map_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.street_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.street_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.notes_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.notes_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.fav_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.fav_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.label_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.label_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<RelativeLayout>(R.id.edit_card_layout)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.edit_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            activity.findViewById<ImageView>(R.id.rem_image)
                                .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    // Loads the drawable resource itself into the backdrop, centre-cropped, and
                    // uses the same resource as the placeholder.
                    Glide.with(activity.applicationContext)
                        .load(placeholder_image)
                        .apply(RequestOptions.placeholderOf(placeholder_image))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(mImageView)
                    remcard.visibility = View.GONE
                }
            } else {
                withContext(Dispatchers.Main) {
                    // With a saved file, the card is shown with a label built from
                    // R.string.image_size and the file length formatted by FormatUtils.
                    remcard.visibility = View.VISIBLE
                    val details =
                        activity.applicationContext.getString(R.string.image_size) + ": " + FormatUtils.Companion.formatBytes(f.length())
                    info.text = details
                }

                if (!wallpaper) {
                    val file = directory.absolutePath + "/" + section + id + ".png"
                    // Decodes the full file only to sample its colours. Glide loads the displayed
                    // copy separately below.
                    val bitmap = BitmapFactory.decodeFile(file)
                    val p = Palette.from(bitmap).maximumColorCount(6).generate()
                    val vs = p.dominantSwatch
                    if (vs != null) {
                        val mutedColor = vs.rgb
                        // Same tint rule as the placeholder branch: the dominant colour at alpha
                        // 63 on every card layout and icon.
                        if (mutedColor != 0) {
                            withContext(Dispatchers.Main) {
                                activity.findViewById<RelativeLayout>(R.id.nav_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.nav_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.map_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.map_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.street_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.street_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.notes_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.notes_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.fav_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.fav_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.label_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.label_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<RelativeLayout>(R.id.edit_card_layout)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.edit_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                                activity.findViewById<ImageView>(R.id.rem_image)
                                    .setBackgroundColor(ColorUtils.setAlphaComponent(mutedColor, 63))
                            }
                        }
                    }
                }
                // The signature uses the current time, so each call makes a new cache key. This
                // stops Glide from reusing a cached bitmap of an older file at the same path.
                withContext(Dispatchers.Main) {
                    //Apply Change
                    Glide.with(activity.applicationContext)
                        .load(directory.absolutePath + "/" + section + id + ".png")
                        .apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(mImageView)
                }
                // Records the path again for this section and id. section must be non-null here,
                // or the assertion throws inside the coroutine.
                loxdb!!.setImage(
                    section!!,
                    id,
                    directory.absolutePath + "/" + section + id + ".png"
                )
                // The dialog is dismissed only in this branch. When the placeholder is shown, the
                // caller's own dismissal applies.
                dialog?.dismiss()
            }

            withContext(Dispatchers.Main) { mImageView.setLayerType(View.LAYER_TYPE_NONE, null) }

            // Open the screenshot in full screen on tap
            mImageView.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("image", directory.absolutePath + "/" + section + id + ".png")
                val newIntent = Intent(activity, FullScreenImage::class.java)
                newIntent.putExtra("bundle", bundle)
                activity.startActivity(newIntent)
            }

            withContext(Dispatchers.Main) {
                // A long press on the backdrop shows the image_peek layout. The app bar is told
                // not to intercept touches so that the gesture reaches the peek view.
                val peekView = PeekAndPop.Builder(activity)
                    .peekLayout(R.layout.image_peek)
                    .parentViewGroupToDisallowTouchEvents(ab)
                    .longClickViews(mImageView)
                    .onGeneralActionListener(object : PeekAndPop.OnGeneralActionListener {
                        override fun onPeek(longClickView: View, index: Int) {

                        }

                        // Popping the preview gives a 10 ms vibration: a VibrationEffect from API
                        // 26 (O) and the deprecated millisecond overload below that.
                        override fun onPop(longClickView: View, index: Int) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mVibe.vibrate(
                                    VibrationEffect.createOneShot(
                                        10,
                                        VibrationEffect.DEFAULT_AMPLITUDE
                                    )
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                mVibe.vibrate(10)
                            }
                        }
                    })
                    .onFlingToActionListener { view, motionEvent, hasPeeked ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A fling gives the same 10 ms vibration as a pop.
                            mVibe.vibrate(
                                VibrationEffect.createOneShot(
                                    10,
                                    VibrationEffect.DEFAULT_AMPLITUDE
                                )
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            mVibe.vibrate(10)
                        }
                    }
                    .build()
                    .peekView

                // primary_color_default must be a string that Color.parseColor accepts, such as
                // "#RRGGBB"; otherwise parseColor throws.
                peekView.setBackgroundColor(Color.parseColor(primary_color_default))

                val img = peekView.findViewById<ImageView>(R.id.image)

                // The preview bypasses both the memory and disk caches and is keyed on the file's
                // modification time, so it always shows the current file. If the file does not
                // exist, lastModified is 0.
                Glide.with(activity.applicationContext)
                    .load(directory.absolutePath + "/" + section + id + ".png")
                    .apply(RequestOptions.placeholderOf(placeholder_image))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .signature(ObjectKey(f.lastModified()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(img)
                AppUtils.animateImage(img, "scaleIn")
            }

        }

    }

    //delete_screenshot
    @JvmStatic
    fun deleteScreenshot(activity: Activity?, id: Int, type: String) {
        // A null activity fails here with an exception, before any file is touched.
        val locationSaver = LocationOpenHelper.getInstance(activity!!)
        val cw = ContextWrapper(activity)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        // The path uses type as its prefix, matching the "section + id" scheme used by setupCards.
        val mypath = File(directory.absolutePath + "/" + type + id + ".png")
        if (mypath.exists()) {
            // The stored path is cleared only when the file existed and was deleted. A missing
            // file leaves the database unchanged.
            if (mypath.delete())
                locationSaver!!.setImage(type, id, null)
        }
    }

    //Load Bitmap from Uri
    @JvmStatic
    fun loadBitmapFromUri(
        activity: Activity, imageUri: Uri, id: Int, image: String,
        type: String, placeholder_image: Int, dialog: MaterialDialog?,
        mColor: String, mVibe: Vibrator
    ) {
        try {
            // ImageDecoder requires API 28. Older versions use the deprecated MediaStore decoder,
            // which here runs on the calling thread.
            if (Build.VERSION.SDK_INT < 28) {
                // An IOException from this decode is caught by the outer try, which prints it and
                // dismisses the dialog.
                @Suppress("DEPRECATION") val bitmap =
                    MediaStore.Images.Media.getBitmap(activity.contentResolver, imageUri)
                //Save Screenshot
                CoroutineScope(Dispatchers.IO).launch {

                    // Saving runs on the IO dispatcher. image is used as the file prefix and type
                    // as the section, and mColor becomes the peek background colour.
                    saveScreenshot(
                        activity,
                        bitmap,
                        id,
                        image,
                        type,
                        placeholder_image,
                        dialog,
                        mColor,
                        mVibe
                    )
                }
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    // The decode runs inside the launched coroutine, where the outer try cannot
                    // catch its exceptions, so the coroutine needs its own try.
                    try {
                    val source = ImageDecoder.createSource(activity.contentResolver, imageUri)
                    // decodeBitmap throws IOException on an unreadable Uri, which is handled below
                    // by dismissing the dialog.
                    val bitmap = ImageDecoder.decodeBitmap(source)
                    //Save Screenshot
                    saveScreenshot(
                        activity,
                        bitmap,
                        id,
                        image,
                        type,
                        placeholder_image,
                        dialog,
                        mColor,
                        mVibe
                    )
                    } catch (e: IOException) {
                        e.printStackTrace()
                        dialog!!.dismiss()
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            dialog!!.dismiss()
        }
    }

}//end LocationShot
