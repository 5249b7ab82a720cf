package net.dalsaro.intellox.ui.fragments

import app.theme.AnalyticsLogger

/**
 * The label is the selectedImage string resource, so it follows the app's current locale.
 */
internal suspend fun PrimaryFragment.logFlagImageAction(logAnalytics: Boolean) {
    if (logAnalytics) {
        AnalyticsLogger.logContentSelect(
            getSearchState()!!.analytics!!,
            "Action",
            "flag_image",
            getString(getSearchState()!!.selectedImage),
        )
    }
}
