package cn.tallavo.bmconfig.settings;

import android.content.Context;
import android.content.SharedPreferences;

import cn.tallavo.bmconfig.AdSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the online config, a JSON object of keys and values, and keeps the last one received in
 * SharedPreferences so it still holds offline. A value that is itself an object or array reads
 * back as its JSON text.
 */
public class ConfigManager {
    private static final String PREFS_NAME = "bmconfig";
    private static final String KEY_CONFIG = "config";
    private static ConfigManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject config;

    private ConfigManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            String saved = prefs.getString(KEY_CONFIG, null);
            config = saved == null ? null : new JSONObject(saved);
        } catch (JSONException e) {
            config = null;
        }
    }

    /** One per application, as AdSdk's. */
    public static synchronized ConfigManager getInstance(Context context) {
        Context app = AdSdk.currentApplication(context);
        if (instance == null || instance.context != app) {
            instance = new ConfigManager(app);
        }
        return instance;
    }

    /** Takes a newly fetched config; a body that is not a JSON object is refused and the old one kept. */
    public synchronized boolean update(String json) {
        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }
        prefs.edit().putString(KEY_CONFIG, json).apply();
        return true;
    }

    public synchronized boolean isReady() {
        return config != null;
    }

    public synchronized String getString(String key, String def) {
        return config != null && config.has(key) && !config.isNull(key) ? config.optString(key, def) : def;
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        return config == null ? def : config.optBoolean(key, def);
    }

    public synchronized int getInt(String key, int def) {
        return config == null ? def : config.optInt(key, def);
    }
}
