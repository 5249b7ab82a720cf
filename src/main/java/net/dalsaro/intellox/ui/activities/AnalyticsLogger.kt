/*
 * Sets the activity's analytics field to the Firebase Analytics instance, but only when analytics
 * is available.
 */
package net.dalsaro.intellox.ui.activities

import com.google.firebase.analytics.FirebaseAnalytics

fun analyticsLogger(analyticsAvailable: Boolean, activity: LocationDetailActivity) {
    // Obtain the Firebase Analytics instance.
    if (analyticsAvailable) {
        activity.analytics = FirebaseAnalytics.getInstance(activity)
    }
}
