/*
 * When logAnalytics is true, records an "Action"/"Intel"/"current" selection; searchState and its
 * analytics must be non-null.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun PrimaryFragment.logCurrentAction(logAnalytics: Boolean) {
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            searchState!!.analytics!!,
            "Action",
            "Intel",
            "current"
        )
    }
}
