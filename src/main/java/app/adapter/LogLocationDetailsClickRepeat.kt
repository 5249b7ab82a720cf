package app.adapter

import app.theme.AnalyticsLogger

/**
 * Analytics for clicking on location details.
 */
fun logLocationDetailsClickRepeat(myAdapter: CardAdapter) {
	// firebaseAnalytics must be non-null whenever analytics is enabled, or this throws.
	if (myAdapter.analyticsEnabled) {
		AnalyticsLogger.logContentSelect(myAdapter.firebaseAnalytics!!, "Action", "LocationDetails", "normalClick")
	}
}
