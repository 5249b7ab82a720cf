// Stand-in for Firebase Remote Config (firebase-config is not served): no server, so a fetch completes with nothing new and a key with no value reads as the empty string.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Completes at once; false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** The app sets no defaults and nothing is fetched, so every key has no value. */
    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
