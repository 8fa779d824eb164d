/*
 * Reads and writes typed settings through static helpers, each of which reopens the same private
 * preferences file by name. Getters return the given default when the key is absent. Setters and
 * the delete helper commit with apply(), which updates the in-memory values at once and writes to
 * disk in the background, so a read right after a write sees the new value.
 */
package net.melvono.tunnelingbase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, all in one private preferences file.
 */
public class SharedPreferenceHelper {
    private static final String PREFS_NAME = "tunnelingbase";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void delSharedPreferenceKey(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
