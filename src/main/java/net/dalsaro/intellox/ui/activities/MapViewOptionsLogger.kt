/*
 * When tracking is on, logs three content-select actions through the info sheet's analytics
 * object, each label paired with a different info-sheet flag written as text.
 */
package net.dalsaro.intellox.ui.activities

import app.theme.AnalyticsLogger

class MapViewOptionsLogger(private val tracking: Boolean, private val map: Map) {

    fun run() {
        if(tracking) {
            // Log analytics mapView options settings
            AnalyticsLogger.logContentSelect(map.infoSheet!!.analytics!!, "Action", "keepScreenOn", map.infoSheet!!.isAutoZoom.toString())
            AnalyticsLogger.logContentSelect(map.infoSheet!!.analytics!!, "Action", "trueNorth", map.infoSheet!!.isFirstFix.toString())
            AnalyticsLogger.logContentSelect(map.infoSheet!!.analytics!!, "Action", "imperial", map.infoSheet!!.isFollowingLocation.toString())
        }
    }
}
