// Stand-in for Firebase Remote Config (firebase-config is not served): in place of the server, a fetch loads the
// parameters of stubs/remote-config.properties (on the class path); a key that the file lacks reads as the empty string.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Properties activated = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Loads the parameters file and activates its values; fails when the file can't be read. */
    public Task<Boolean> fetchAndActivate() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote-config.properties")) {
            if (in == null) throw new IOException("remote-config.properties is not on the class path");
            Properties fetched = new Properties();
            fetched.load(in);
            synchronized (activated) {
                boolean changed = !fetched.equals(activated);
                activated.clear();
                activated.putAll(fetched);
                return Tasks.forResult(changed);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        synchronized (activated) {
            return activated.getProperty(key, DEFAULT_VALUE_FOR_STRING);
        }
    }
}
