/*
 * Only when analyticsEnabled is true, logs an "Action" event labelled "RemoveScreenshot" with
 * imageName as its value.
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs remove screenshot analytics.
 */
fun removeScreenshotAnalyticsCoroutine(
	analyticsEnabled: Boolean,
	firebaseAnalytics: FirebaseAnalytics?,
	imageName: String
) {
	if (!analyticsEnabled) return

	// firebaseAnalytics!! throws when analytics is on and the instance is null.
	AnalyticsLogger.logContentSelect(
		mFirebaseAnalytics = firebaseAnalytics!!,
		eventName = "Action",
		keyLabel = "RemoveScreenshot",
		keyValue = imageName
	)
}
