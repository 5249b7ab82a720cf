/*
 * Hands the autocomplete API key to a callback and caches it in the "app_settings" preferences. A
 * stored key fetched less than 12 hours ago is passed on at once. Otherwise Firebase Remote Config
 * is fetched and activated. On success, the new key and the request time are stored before the
 * callback runs. So the callback runs either synchronously or later, when the task completes.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class RemoteConfigKeys {

    public static final void fetchAutocompleteKey(Context context, Function1 onApiKeyReady) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onApiKeyReady, "onApiKeyReady");

        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        long lastFetchTime = prefs.getLong("last_fetch_time", 0L);
        long currentTime = System.currentTimeMillis();

        // Reuse the stored key if it was fetched less than 12 hours (12 * 60 * 60 * 1000 milliseconds) ago
        if (currentTime - lastFetchTime < 12 * 60 * 60 * 1000) {
            String existingKey = prefs.getString("google_autocomplete_key", null);
            // A recent timestamp with no stored key still falls through to the fetch.
            if (existingKey != null) {
                onApiKeyReady.invoke(existingKey);
                return;
            }
        }

        // Otherwise fetch it from Firebase Remote Config
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // currentTime is taken before the fetch and is the value stored later, so the 12-hour
        // window counts from the request, not from its completion.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> onRemoteConfigFetched(remoteConfig, prefs, currentTime, onApiKeyReady, task));
    }

    private static final void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig, SharedPreferences prefs, long currentTime, Function1 onApiKeyReady, Task task){
        Intrinsics.checkNotNullParameter(remoteConfig, "$remoteConfig");
        Intrinsics.checkNotNullParameter(onApiKeyReady, "$onApiKeyReady");
        Intrinsics.checkNotNullParameter(task, "task");

        // On failure the callback is never called, and the stored key and time stay as they were.
        if (task.isSuccessful()){
            String newKey = remoteConfig.getString("google_autocomplete_key");
            prefs.edit()
                    .putString("google_autocomplete_key", newKey)
                    .putLong("last_fetch_time", currentTime)
                    .apply();
            onApiKeyReady.invoke(newKey);
        }
    }

}
