/*
 * Logs a load-image content-select event for LocationDetails when the "analytics" preference is
 * true; activity.analytics must already be set, as analyticsLogger does.
 */
package net.dalsaro.intellox.ui.activities

import android.content.SharedPreferences
import app.theme.AnalyticsLogger

fun loadImageLogger(analyticsPref: SharedPreferences, activity: LocationDetailActivity) {
    if (analyticsPref.getBoolean("analytics", false)) {
        AnalyticsLogger.logContentSelect(activity.analytics!!, "Action", "Load_image", "LocationDetails")
    }
}
