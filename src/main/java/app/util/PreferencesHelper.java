/*
 * Reads and writes the app's settings in one private SharedPreferences file, found by name on each
 * call. The config goes in as Gson JSON under its own key, and plain long, string and boolean
 * values sit beside it under the caller's keys. Writes use apply.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolin.wappstatussaver.model.ConfigData;
import com.google.gson.Gson;

/**
 * The app's settings in one SharedPreferences file; the config is kept there as Gson JSON.
 */
public final class PreferencesHelper {
    private static final String PREFS = "status_saver_prefs";
    private static final String CONFIG = "configData";

    private PreferencesHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * With none saved, the defaults of a new ConfigData.
     */
    public static ConfigData getConfigData(Context context) {
        // The config shares this file with other keys, such as the tree-uri keys ImageFragment
        // stores.
        String json = prefs(context).getString(CONFIG, null);
        // A stored value that Gson turns into null also falls through to the default below.
        ConfigData config = json == null ? null : new Gson().fromJson(json, ConfigData.class);
        return config != null ? config : new ConfigData();
    }

    public static void saveConfigData(ConfigData config, Context context) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new config.
        prefs(context).edit().putString(CONFIG, new Gson().toJson(config)).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
