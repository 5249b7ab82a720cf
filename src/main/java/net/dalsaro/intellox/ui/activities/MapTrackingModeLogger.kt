/*
 * Logs one "TrackingMode" action carrying the info sheet's isRecording flag as text, only when
 * tracking is true.
 */
package net.dalsaro.intellox.ui.activities

import app.theme.AnalyticsLogger

class MapTrackingModeLogger(private val tracking: Boolean, private val map: Map) {

    fun run() {
        // Log analytics tracking mode settings
        if (tracking) AnalyticsLogger.logContentSelect(map.infoSheet!!.analytics!!, "Action", "TrackingMode", map.infoSheet!!.isRecording.toString())
    }
}
