/*
 * Logs a "Search" content-select event with the user's query as its last value, only when
 * logAnalytics is true.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun logSearchQueryAnalytics(
    logAnalytics: Boolean,
    primaryFragment: PrimaryFragment,
    query: String
) {
    // The query is passed as given, so an empty query is still logged.
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            primaryFragment.searchState!!.analytics!!,
            "Action",
            "Search",
            query
        )
    }
}
