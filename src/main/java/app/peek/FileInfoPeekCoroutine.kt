/*
 * Builds a long-press peek over mainLayout that shows a stored PNG's file name and formatted size,
 * or an error line for the size when that file is missing. PeekAndPop builds the peek with
 * FileInfoVibrationListener for pops and vibrateForFileInfo for flings, and both give the same 10
 * ms pulse. The file is looked up in the app's private "imageDir" directory under imageName
 * followed by counterY, so only a file saved under that exact name is found. The text then gets
 * AppUtils' "scaleIn" animation.
 */
package app.peek

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.backup.AppUtils
import app.backup.FormatUtils
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import java.io.File
import net.dalsaro.intellox.R

/**
 * Shows file info peek for a stored image file.
 */
fun fileInfoPeekCoroutine(
	activity: Activity?,
	mainLayout: RelativeLayout,
	colorString: String,
	imageName: String,
	counterY: Int,
	vibrator: Vibrator
) {
	// activity!! throws when activity is null; long-clicking mainLayout opens the text_peek
	// layout, and mainLayout is also the parent given to the library to hold back touch events
	// while peeking.
	val fileInfoPeekView = PeekAndPop.Builder(activity!!).peekLayout(R.layout.text_peek).longClickViews(mainLayout).parentViewGroupToDisallowTouchEvents(mainLayout)
		.onGeneralActionListener(FileInfoVibrationListener(vibrator))
		.onFlingToActionListener { longClickView, position, direction -> vibrateForFileInfo(vibrator, longClickView, position, direction) }
		.build().peekView
	// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as an
	// empty one; "#FF0000" works.
	fileInfoPeekView.setBackgroundColor(Color.parseColor(colorString))
	val warningMessage = fileInfoPeekView.findViewById<TextView>(R.id.text)

	val cw = ContextWrapper(activity)
	val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
	// Example: imageName "shot" and counterY 3 give "<dir>/shot3.png", where <dir> is the absolute
	// path getDir returned.
	val path = "${directory.absolutePath}/$imageName$counterY.png"
	val file = File(path)
	// trimIndent drops the blank first and last lines and the shared indentation, so each label
	// starts at column zero.
	if (file.exists()) {
		warningMessage.text = """
                    ${activity.applicationContext.getString(R.string.file_name)}: ${imageName}${counterY}.png
                    ${activity.applicationContext.getString(R.string.image_size)}: ${FormatUtils.Companion.formatBytes(file.length())}
                    
                    """.trimIndent()
	} else warningMessage.text = """
                    ${activity.applicationContext.getString(R.string.image_size)}: ${activity.applicationContext.getString(R.string.error)}
                    
                    """.trimIndent()
	AppUtils.animateText(warningMessage, "scaleIn")
}

/**
 * Vibration confirmation for file info.
 */
private fun vibrateForFileInfo(vibrator: Vibrator, longClickView: View, position: Int, direction: Int) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
	} else {
		@Suppress("DEPRECATION")
		vibrator.vibrate(10)
	}
}
