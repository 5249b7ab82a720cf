/*
 * Logs an "Intel"/"search" content-select event with the fragment's analytics object, only when
 * logAnalytics is true.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun logIntelSearchAnalytics(logAnalytics: Boolean, primaryFragment: PrimaryFragment) {
    // When this is false, searchState and analytics are never read.
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            primaryFragment.searchState!!.analytics!!,
            "Action",
            "Intel",
            "search"
        )
    }
}
