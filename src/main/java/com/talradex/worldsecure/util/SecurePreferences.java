package com.talradex.worldsecure.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's state in its own private preferences file.
 */
public class SecurePreferences {

    /**
     * Apply writes in the background; Commit writes before returning.
     */
    public enum CommitMode {Apply, Commit}

    private final SharedPreferences preferences;

    public SecurePreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value, CommitMode mode) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, value);
        if (mode == CommitMode.Commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
