/*
 * Gives the text peek a 10 ms vibration on pop through VibrationEffect on API 26+ or the
 * deprecated duration call on older versions. onPeek does nothing, so only popping vibrates.
 */
package app.peek

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import com.peekandpop.shalskar.peekandpop.PeekAndPop

class TextPeekVibrationListener(private val vibrator: Vibrator) : PeekAndPop.OnGeneralActionListener {
    override fun onPeek(longClickView: View, position: Int) {}

    override fun onPop(longClickView: View, position: Int) {
        // Use compatible vibration methods
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(10)
        }
    }
}
