/*
 * Logs one single-pair bundle to Firebase Analytics as select_content and again under the caller's
 * event, in a new Default-dispatcher coroutine, so the call returns at once.
 */
package app.theme

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AnalyticsLogger {
    /**
     * Helper to log select_content events and the provided eventName to FirebaseAnalytics
     */
    @JvmStatic
    fun logContentSelect(mFirebaseAnalytics: FirebaseAnalytics, eventName: String?, keyLabel: String?, keyValue: String?) {
        CoroutineScope(Dispatchers.Default).launch {
            val bundle = Bundle()
            bundle.putString(keyLabel, keyValue)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            // A null eventName throws here, after select_content was already logged.
            mFirebaseAnalytics.logEvent(eventName!!, bundle)
        }
    }
}
