package app.adapter

import app.theme.AnalyticsLogger

/**
 * Analytics for clicking on the card's menu icon.
 */
fun logIntelCardMenuClick(myAdapter: CardAdapter) {
	// firebaseAnalytics must be non-null whenever analytics is enabled, or this throws.
	if (myAdapter.analyticsEnabled) {
		AnalyticsLogger.logContentSelect(myAdapter.firebaseAnalytics!!, "Action", "Intel", "Card_menu_icon")
	}
}
