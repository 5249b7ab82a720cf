/*
 * Sets the activity's Firebase analytics instance only when analytics is enabled; otherwise it is
 * left unchanged.
 */
package net.dalsaro.intellox.ui.activities

import com.google.firebase.analytics.FirebaseAnalytics

suspend fun firebaseLogCoroutine(analyticsEnabled: Boolean, activity: LocationDetailActivity) {
    if (analyticsEnabled) {
        LocationDetailActivity.setAnalytics(activity,
            FirebaseAnalytics.getInstance(activity)
        )
    }
}
