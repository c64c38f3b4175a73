/*
 * Adds int, long and flag accessors and a saved state string to the SDK's prefs helper, all read
 * and written through its prefs store.
 */
package com.vellatia.wifipoint.common;

import android.content.Context;

/**
 * The app's values kept across launches, in the same store as the SDK's.
 */
public class PrefsHelper extends cn.tallavo.bmconfig.settings.PrefsHelper {
    private static final String KEY_ROOT_REPORTED = "root_reported";
    private static final String KEY_STATE = "state";

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after this sees the new value.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    /**
     * False until setRootReported(true) has been called for this store.
     */
    public static boolean isRootReported(Context context) {
        return prefs(context).getBoolean(KEY_ROOT_REPORTED, false);
    }

    public static void setRootReported(Context context, boolean reported) {
        prefs(context).edit().putBoolean(KEY_ROOT_REPORTED, reported).apply();
    }

    public static void saveState(Context context, String state) {
        putString(context, KEY_STATE, state);
    }
}
