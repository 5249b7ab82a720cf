/*
 * When logAnalytics is true, records the "Intel"/"url" action, requiring non-null searchState and
 * analytics.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun PrimaryFragment.logUrlAction(logAnalytics: Boolean) {
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            searchState!!.analytics!!,
            "Action",
            "Intel",
            "url"
        )
    }
}
