/*
 * Sets up a long-press peek over the location details layout that shows a location's name as text.
 * run() builds a PeekAndPop popup on rlLocationDetails with the text_peek layout, and both the pop
 * and the fling give a 10 ms vibration. It then sets the peek background colour, fills the
 * TextView from LocationDatabase using preferenceLocation and locationIndex, and animates the text
 * in.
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

class LocationPeekCoroutine(
        private val activity: Activity,
        private val rlLocationDetails: RelativeLayout,
        private val generalBackground: String,
        private val locationDatabase: LocationDatabase,
        private val preferenceLocation: String,
        private val locationIndex: Int,
        private val mVibrator: Vibrator
) {

    /**
     * Vibrates for 10 ms on pop, using VibrationEffect on API 26 and up and the plain duration
     * overload below that; onPeek does nothing.
     */
    inner class LocationPeekVibrateListener(private val vibrator: Vibrator): PeekAndPop.OnGeneralActionListener{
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
     * Fling-to-action callback giving the same 10 ms pulse; the view and coordinates are not read.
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
                .peekLayout(R.layout.text_peek)
                .longClickViews(rlLocationDetails)
                .parentViewGroupToDisallowTouchEvents(rlLocationDetails)
        val peekView = myPeek.onGeneralActionListener(LocationPeekVibrateListener(mVibrator))
                .onFlingToActionListener { view, x, y -> vibrate(mVibrator, view, x, y) }
                .build()
                .peekView
        // generalBackground must be a colour string that Color.parseColor accepts, or this throws.
        peekView.setBackgroundColor(Color.parseColor(generalBackground))
        val tvPeek = peekView.findViewById<TextView>(R.id.text)
        // The name is looked up by the stored location key and its index, so both must refer to
        // the same entry in the database.
        tvPeek.text = locationDatabase.getLocationName(preferenceLocation, locationIndex)
        AppUtils.animateText(tvPeek, "scaleIn")
    }
}
