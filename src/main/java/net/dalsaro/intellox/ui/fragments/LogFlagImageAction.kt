/*
 * When logAnalytics is true, records a "flag_image" action labelled with the
 * searchState.imageTitle string resource; searchState and analytics must be non-null.
 */
package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

internal suspend fun PrimaryFragment.logFlagImageAction(logAnalytics: Boolean) {
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            searchState!!.analytics!!,
            "Action",
            "flag_image",
            getString(searchState!!.imageTitle),
        )
    }
}
