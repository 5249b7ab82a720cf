package app.adapter

import android.os.Build
import android.os.VibrationEffect
import android.view.View
import com.peekandpop.shalskar.peekandpop.PeekAndPop

/**
 * Listener that vibrates briefly when a view is long held.
 */
class VibrateOnLongClickListener internal constructor(private val myAdapter: CardAdapter) : PeekAndPop.OnGeneralActionListener {

	/**
	 * Intentionally empty; only onPop gives feedback.
	 */
	override fun onPeek(longClickView: View, itemPosition: Int) {
		//NOP
	}

	override fun onPop(longClickView: View, itemPosition: Int) {
		// VibrationEffect exists from API 26. Both paths vibrate 10 ms, and -0x1 is the default
		// amplitude.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			myAdapter.vibrator.vibrate(VibrationEffect.createOneShot(10, -0x1))
		} else {
			myAdapter.vibrator.vibrate(10)
		}
	}
}
