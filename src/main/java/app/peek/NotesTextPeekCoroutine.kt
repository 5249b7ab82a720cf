/*
 * Reads the notes stored under the key lat from LocationDatabase and shows them in a long-press
 * text peek over mainLayout, tinted with colorString and animated with "scaleIn". Pops go to
 * NotesVibrationListener and flings to vibrateForNotes, and each gives a 10 ms vibration.
 */
package app.peek

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.backup.AppUtils
import app.kml.LocationDatabase
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import net.dalsaro.intellox.R

/**
 * Shows text peek for notes content.
 */
fun notesTextPeekCoroutine(
	database: LocationDatabase,
	lat: Int,
	activity: Activity?,
	mainLayout: RelativeLayout,
	colorString: String,
	vibrator: Vibrator
) {
	// The one-slot array holds the notes text, which is read on the calling thread before any view
	// is built.
	val notes = arrayOfNulls<String>(1)
	notes[0] = database.getNotes(lat)
	// activity!! throws when activity is null, before any view is built.
	val notesPeekView = PeekAndPop.Builder(activity!!).peekLayout(R.layout.text_peek).longClickViews(mainLayout).parentViewGroupToDisallowTouchEvents(mainLayout)
		.onGeneralActionListener(NotesVibrationListener(vibrator))
		.onFlingToActionListener { longClickView, position, direction -> vibrateForNotes(vibrator, longClickView, position, direction) }
		.build().peekView
	notesPeekView.setBackgroundColor(Color.parseColor(colorString))
	val warningMessage = notesPeekView.findViewById<TextView>(R.id.text)
	warningMessage.text = notes[0]
	AppUtils.animateText(warningMessage, "scaleIn")
}

/**
 * Vibration confirmation for notes.
 */
private fun vibrateForNotes(vibrator: Vibrator, longClickView: View, position: Int, direction: Int) {
	// API 26+ uses a VibrationEffect one-shot; older devices fall back to the deprecated
	// millisecond overload, both for 10 ms.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
	} else {
		@Suppress("DEPRECATION")
		vibrator.vibrate(10)
	}
}
