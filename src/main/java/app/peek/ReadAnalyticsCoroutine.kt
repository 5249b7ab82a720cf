/*
 * Only when analyticsEnabled is true, logs an "Action" content-select event with label "Notes" and
 * value "Read".
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs notes read analytics.
 */
fun readAnalyticsCoroutine(
	analyticsEnabled: Boolean,
	firebaseAnalytics: FirebaseAnalytics?
) {
	if (!analyticsEnabled) return

	// firebaseAnalytics!! throws if analytics is enabled but no instance was given.
	AnalyticsLogger.logContentSelect(
		mFirebaseAnalytics = firebaseAnalytics!!,
		eventName = "Action",
		keyLabel = "Notes",
		keyValue = "Read"
	)
}
