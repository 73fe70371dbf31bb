/*
 * Stand-in for the LVL PreferenceObfuscator, modified by the app (obfuscated as com.android.vending.licensing.c_2), which no registry serves.
 * The app used a modified copy of the Play licensing library (LVL); no licence key is made.
 */
package com.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * Shared preferences whose values may pass through the obfuscator. The flag on each call says
 * whether the value goes through it.
 */
public class PreferenceObfuscator {
    public final SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    private final AESObfuscator obfuscator;

    public PreferenceObfuscator(SharedPreferences preferences, AESObfuscator obfuscator) {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    private String read(String key, boolean obfuscated) {
        String value = preferences.getString(key, null);
        return value != null && obfuscated ? obfuscator.unobfuscate(value, key) : value;
    }

    private void write(String key, String value, boolean obfuscate) {
        edit().putString(key, obfuscate ? obfuscator.obfuscate(value, key) : value);
        // Nothing in the app commits after a write, so each write is applied at once.
        commit();
    }

    public void putString(String key, String value, boolean obfuscate) {
        write(key, value, obfuscate);
    }

    public void putInt(String key, int value, boolean obfuscate) {
        write(key, String.valueOf(value), obfuscate);
    }

    public void putBoolean(String key, boolean value, boolean obfuscate) {
        write(key, String.valueOf(value), obfuscate);
    }

    public void putFloat(String key, float value) {
        write(key, String.valueOf(value), false);
    }

    public void putLong(String key, long value) {
        write(key, String.valueOf(value), false);
    }

    public String getString(String key, String defValue, boolean obfuscated) {
        String value = read(key, obfuscated);
        return value != null ? value : defValue;
    }

    public int getInt(String key, int defValue, boolean obfuscated) {
        String value = read(key, obfuscated);
        try {
            return value != null ? Integer.parseInt(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue, boolean obfuscated) {
        String value = read(key, obfuscated);
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public float getFloat(String key, float defValue) {
        String value = read(key, false);
        try {
            return value != null ? Float.parseFloat(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String value = read(key, false);
        try {
            return value != null ? Long.parseLong(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** A text in its obfuscated form, as the app keeps messages in the database and in intents. */
    public String getRawValue(String text) {
        return text == null ? null : obfuscator.obfuscate(text, "raw");
    }

    /** A text made by getRawValue, back in the clear. */
    public String getRawText(String text) {
        return text == null ? null : obfuscator.unobfuscate(text, "raw");
    }

    public void remove(String key, boolean commit) {
        edit().remove(key);
        // As with writes, nothing in the app commits after removeKey, so the removal is applied at once.
        commit();
    }

    public void remove(boolean commit, String... keys) {
        for (String key : keys) {
            edit().remove(key);
        }
        if (commit) {
            commit();
        }
    }

    public void removeAll(String[] keys) {
        remove(true, keys);
    }

    public void commit() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
