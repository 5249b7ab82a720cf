/*
 * Loads the flag for the activity's address text into the external navigation view through
 * AppUtils. It passes a started circular progress drawable with a 5 px stroke and a 30 px radius.
 */
package net.dalsaro.intellox.ui.activities

import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import app.backup.AppUtils
import net.dalsaro.intellox.R

suspend fun navIndicatorCoroutine(activity: LocationDetailActivity) {
    val externalNav = activity.findViewById<ImageView>(R.id.external_nav)
    val circularProgressDrawable = CircularProgressDrawable(activity)
    circularProgressDrawable.strokeWidth = 5f
    circularProgressDrawable.centerRadius = 30f
    circularProgressDrawable.start()
    AppUtils.loadFlagImage(activity,activity.addressText!!, externalNav, circularProgressDrawable)
}
