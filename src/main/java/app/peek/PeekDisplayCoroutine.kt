/*
 * Attaches one of two long-press peeks to mainLayout: a non-empty imageName gives an image peek
 * and anything else gives a text peek of the coordinates. The image branch turns imageName into a
 * drawable through CountryFlags.getFlagResource and loads it with Glide, showing resource as a
 * placeholder. The text branch shows latitude, longitude[0] and elevation, and puts "///" before
 * elevation when the "default_coordinates_view" preference is "w3w". Each branch uses its own pop
 * listener and fling handler, and every one of them vibrates for 10 ms.
 */
package app.peek

import com.bumptech.glide.request.RequestOptions
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.theme.CountryFlags
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import net.dalsaro.intellox.R

/**
 * Displays peek view with image or text content.
 */
fun peekDisplayCoroutine(
	imageName: String?,
	activity: Activity?,
	mainLayout: RelativeLayout,
	colorString: String,
	latitude: String,
	longitude: Array<String?>,
	elevation: String,
	resource: Int,
	vibrator: Vibrator
) {
    // null and "" both take the text branch.
    if (imageName != null && imageName != "") {
        // activity!! throws in either branch when activity is null.
        val imagePeekView = PeekAndPop.Builder(activity!!).peekLayout(R.layout.image_peek).longClickViews(mainLayout).parentViewGroupToDisallowTouchEvents(mainLayout)
            .onGeneralActionListener(ImagePeekVibrationListener(vibrator))
            .onFlingToActionListener { longClickView, position, direction -> vibrateForImagePeek(vibrator, longClickView, position, direction) }
            .build().peekView
        imagePeekView.setBackgroundColor(Color.parseColor(colorString))
        val image = imagePeekView.findViewById<ImageView>(R.id.image)
        val flagResource = CountryFlags.getFlagResource(imageName)
        		// Glide is tied to the application context; the memory cache stays on, the disk
        		// cache is automatic, and the image is fit-centred with no fade.
        		com.bumptech.glide.Glide.with(activity.applicationContext)
            		.load(flagResource)
            		.apply(RequestOptions.placeholderOf(resource))
            		.apply(RequestOptions.skipMemoryCacheOf(false))
            		.apply(RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC))
            		.apply(RequestOptions.fitCenterTransform())
            		.apply(RequestOptions.noAnimation())
            		.into(image)
    } else {
        val textPeekView = PeekAndPop.Builder(activity!!).peekLayout(R.layout.text_peek).longClickViews(mainLayout).parentViewGroupToDisallowTouchEvents(mainLayout)
            .onGeneralActionListener(TextPeekVibrationListener(vibrator))
            .onFlingToActionListener { longClickView, position, direction -> vibrateForTextPeek(vibrator, longClickView, position, direction) }
            .build().peekView
        textPeekView.setBackgroundColor(Color.parseColor(colorString))
        val warningMessage = textPeekView.findViewById<TextView>(R.id.text)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // An unset preference returns null, which falls through to the plain layout.
        if (prefs.getString("default_coordinates_view", null) == "w3w") {
            // Example: latitude "a", longitude[0] "b" and elevation "c" give "a\nb\n\n///c" after
            // trimIndent removes the blank edge lines and the five-space indent. A null
            // longitude[0] is joined in as the text "null".
            warningMessage.text = ("\n     " + latitude + "\n     " + longitude[0] + "\n     \n     ///" + elevation + "\n     ").trimIndent()
        } else {
            warningMessage.text = ("\n     " + latitude + "\n     " + longitude[0] + "\n     \n     " + elevation + "\n     ").trimIndent()
        }
        AppUtils.animateText(warningMessage, "scaleIn")
    }
}

/**
 * Vibration confirmation for text peek.
 */
private fun vibrateForTextPeek(vibrator: Vibrator, longClickView: View, position: Int, direction: Int) {
	// The view, position and direction arguments are ignored; only the API level picks the call.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
	} else {
		@Suppress("DEPRECATION")
		vibrator.vibrate(10)
	}
}

/**
 * Vibration confirmation for image peek.
 */
private fun vibrateForImagePeek(vibrator: Vibrator, longClickView: View, position: Int, direction: Int) {
	// Same 10 ms pulse as the text peek, chosen by API level alone.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
	} else {
		@Suppress("DEPRECATION")
		vibrator.vibrate(10)
	}
}
