/*
 * When logAnalytics is true, records the "Intel"/"search" action, requiring non-null searchState
 * and analytics.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun PrimaryFragment.logIntelSearch(logAnalytics: Boolean) {
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            searchState!!.analytics!!,
            "Action",
            "Intel",
            "search"
        )
    }
}
