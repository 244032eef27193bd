/*
 * Wraps one private SharedPreferences file with typed getters and setters. Missing keys read as
 * false, 0, 0L, 0f or null. Each put writes one key with commit(), which saves to disk before
 * returning, so the caller waits for the write. Counts live under prefixed keys so they stay apart
 * from a plain key of the same name.
 */
package com.baidu.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.panocam.PanoApplication;

/**
 * The app's settings. Every name reads and writes the one preferences file "baidu_panocam", the
 * same file the welcome flags use.
 */
public final class PreferenceUtil {
    private static final String PREF_NAME = "baidu_panocam";
    private static final String COUNT_PREFIX = "share_count_";

    private static SharedPreferences prefs() {
        // The file is looked up on each call; Android returns the same instance for the same name,
        // so all methods see one set of values.
        return PanoApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasKey(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static boolean getBooleanWithDefault(String key, boolean def) {
        return getBoolean(key, def);
    }

    /** The camera probe at start sets this flag once it has written the camera values. */
    public static boolean isInitFinished(String key) {
        return getBoolean(key, false);
    }

    public static int getInt(String key) {
        // Reading a key that was stored with another type throws ClassCastException rather than
        // returning the default.
        return prefs().getInt(key, 0);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static float getFloat(String key) {
        return prefs().getFloat(key, 0f);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void put(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /** Failed-report counts per event, kept apart from the other keys. */
    public static int getCount(String func) {
        // getCount("upload") reads the key "share_count_upload", and setCount writes the same key.
        return getInt(COUNT_PREFIX + func);
    }

    public static void setCount(String func, int count) {
        putInt(COUNT_PREFIX + func, count);
    }
}
