/*
 * When tracking is on, logs one "infoWindow" content-select action whose value is the info sheet's
 * isLoading flag as text.
 */
package net.dalsaro.intellox.ui.activities

import app.theme.AnalyticsLogger

class MapInfoWindowLogger(private val tracking: Boolean, private val map: Map) {

    fun run() {
        if (tracking) {
            // Log analytics info window settings
            AnalyticsLogger.logContentSelect(map.infoSheet!!.analytics!!, "Action", "infoWindow", map.infoSheet!!.isLoading.toString())
        }
    }
}
