/*
 * When analyticsEnabled is true, logs "Action" with label "RemoveScreenshot" and value imageName;
 * a null firebaseAnalytics then throws.
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs the remove screenshot action for analytics.
 */
fun removeScreenshotLogger(
	analyticsEnabled: Boolean,
	firebaseAnalytics: FirebaseAnalytics?,
	imageName: String
) {
	if (analyticsEnabled) {
		AnalyticsLogger.logContentSelect(firebaseAnalytics!!, "Action", "RemoveScreenshot", imageName)
	}
}
