package app.adapter

import app.theme.AnalyticsLogger

/**
 * Analytics for clicking on location details.
 */
fun logLocationDetailsClick(myAdapter: CardAdapter) {
	// Nothing is logged unless analytics is enabled. firebaseAnalytics must then be non-null.
	if (myAdapter.analyticsEnabled) {
		AnalyticsLogger.logContentSelect(myAdapter.firebaseAnalytics!!, "Action", "LocationDetails", "normalClick")
	}
}
