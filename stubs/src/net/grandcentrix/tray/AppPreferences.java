package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Tray library's AppPreferences (net.grandcentrix.tray), which no registry here
 * serves. Only the members the app calls: one key/value store for the whole process, shared by
 * every Activity, Service and Receiver and kept across instances and restarts.
 *
 * Values are kept as text and parsed by the getter that reads them, because the app writes a key
 * with one type (an int, a boolean, a float, a String) and may read it with another getter. A key
 * that is absent answers the default. It is backed by its own private file, not by "DataFile",
 * which the app migrates from.
 */
public class AppPreferences {

    private static final String FILE = "tray_app_preferences";

    private final SharedPreferences store;

    public AppPreferences(Context context) {
        // Tray keeps values in a database behind a ContentProvider that every process shares. This
        // stub uses one private SharedPreferences file instead, whose in-memory copy in one
        // process does not pick up writes from another.
        store = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        if (value == null) {
            return remove(key);
        }
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }


    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    public boolean clear() {
        return store.edit().clear().commit();
    }
}
