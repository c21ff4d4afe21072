package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config: no server. Each getter answers its type's default (false,
 * 0, 0.0, "") unless a test set the key with setDefaultsAsync(Map), which replaces all values.
 */
public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private volatile Map<String, Object> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        values = new HashMap<>(defaults);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        String value = getString(key);
        // A value that is not a number throws here, and "1.9" gives 1; Remote Config gives 0 for
        // any value that is not a whole number.
        return value.isEmpty() ? 0L : (long) Double.parseDouble(value);
    }

    public double getDouble(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0d : Double.parseDouble(value);
    }
}
