/*
 * Reads and writes single values in the private preferences file "adconnect", opening it again on
 * each call.
 */
package cn.tallavo.bmconfig.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small store of values kept across launches.
 */
public class PrefsHelper {
    /**
     * A separate file from ConfigManager's "bmconfig", so the two never clash on keys.
     */
    public static final String PREFS_NAME = "adconnect";

    protected static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background; a later getString still sees the new value at
        // once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
