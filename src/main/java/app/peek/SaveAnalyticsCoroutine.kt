/*
 * If analyticsEnabled, logs "Action" with label "Notes" and value "Save"; a null firebaseAnalytics
 * then throws.
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs notes save analytics.
 */
fun saveAnalyticsCoroutine(analyticsEnabled: Boolean, firebaseAnalytics: FirebaseAnalytics?) {
	if (analyticsEnabled) {
		AnalyticsLogger.logContentSelect(firebaseAnalytics!!, "Action", "Notes", "Save")
	}
}
