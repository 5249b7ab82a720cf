/*
 * Records the chosen location name as a content-select event when enabled; firebaseAnal must then
 * be non-null because of the force-unwrap.
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class LocationNameLogger(
        private val enabled: Boolean,
        private val firebaseAnal: FirebaseAnalytics?,
        private val locationName: String
) {
    fun run(){
        if (enabled) {
            AnalyticsLogger.logContentSelect(firebaseAnal!!, "Action",
                    "Location name set", locationName)
        }
    }
}
