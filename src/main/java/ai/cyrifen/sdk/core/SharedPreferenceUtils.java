/*
 * Wraps the app's default SharedPreferences for one boolean read and one long read and write. Each
 * getInstance call makes a new wrapper over the same preferences.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default SharedPreferences.
 */
public class SharedPreferenceUtils {

    private final SharedPreferences preferences;

    private SharedPreferenceUtils(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferenceUtils getInstance(Context context) {
        return new SharedPreferenceUtils(context);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLongValue(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setValue(String key, long value) {
        // apply writes to disk in the background but updates memory at once, so a following
        // getLongValue already sees the value.
        preferences.edit().putLong(key, value).apply();
    }
}
