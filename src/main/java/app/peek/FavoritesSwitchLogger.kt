package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class FavoritesSwitchLogger(
        private val enabled: Boolean,
        private val firebaseAnal: FirebaseAnalytics?
) {
    /**
     * Sends the label-switch event only when enabled is true; firebaseAnal must then be non-null.
     */
    fun run(){
        if (enabled) {
            AnalyticsLogger.logContentSelect(firebaseAnal!!, "Action",
                    "SwitchLabel", "LocationDetails")
        }
    }
}
