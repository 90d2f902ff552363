// Stand-in for Firebase Remote Config and its server: the published template is the Properties
// file that the system property firebase.remoteconfig.template names.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_REMOTE = 2;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Properties active = new Properties();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) { return Tasks.forResult(null); }

    /** A missing or unreadable template fails, as a fetch offline does. */
    public Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        try (FileReader r = new FileReader(System.getProperty("firebase.remoteconfig.template", ""))) {
            fetched.load(r);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        active = fetched;
        return Tasks.forResult(true);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = active.getProperty(key);
        return new FirebaseRemoteConfigValue() {
            public String asString() { return value == null ? "" : value; }
            public int getSource() { return value == null ? VALUE_SOURCE_STATIC : VALUE_SOURCE_REMOTE; }
        };
    }
}
