/*
 * Records an add-to-favorites action through AnalyticsLogger when enabled; firebaseAnal must then
 * be non-null, because it is force-unwrapped.
 */
package app.peek

import app.theme.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class FavoritesLogger(
        private val enabled: Boolean,
        private val firebaseAnal: FirebaseAnalytics?
) {
    fun run(){
        if (enabled) {
            AnalyticsLogger.logContentSelect(firebaseAnal!!, "Action",
                    "AddToFavorites", "LocationDetails")
        }
    }
}
