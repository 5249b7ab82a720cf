/*
 * Logs a "SwipeRefresh" content-select event for "Primary", only when logAnalytics is true.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun logSwipeRefreshAnalytics(
    logAnalytics: Boolean,
    primaryFragment: PrimaryFragment
) {
    // When this is false, searchState and analytics are never read.
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            primaryFragment.searchState!!.analytics!!,
            "Action",
            "SwipeRefresh",
            "Primary"
        )
    }
}
