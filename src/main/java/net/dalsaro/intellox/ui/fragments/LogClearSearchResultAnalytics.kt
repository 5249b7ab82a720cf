/*
 * Logs a "Clear_SearchResult" content-select event through the fragment's analytics object, only
 * when logAnalytics is true.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun logClearSearchResultAnalytics(
    logAnalytics: Boolean,
    primaryFragment: PrimaryFragment
) {
    // When this is false, searchState and analytics are never read.
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            primaryFragment.searchState!!.analytics!!, "Action",
            "Clear_SearchResult", ""
        )
    }
}
