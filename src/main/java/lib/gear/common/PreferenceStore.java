package lib.gear.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The app's settings, kept in its default SharedPreferences, where the settings screen's
 * checkboxes write and the camera classes read.
 */
public class PreferenceStore {
    private final Context context;
    private SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.context = context;
        reload();
    }

    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    /**
     * Opens the file anew, so that values another instance or process wrote since are seen.
     */
    @SuppressWarnings("deprecation")
    public void reload() {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }

    public void close() {
        preferences = null;
    }

    /**
     * The camera classes start BillingManager, which keeps the purchases up to date, always:
     * premium and trial are checked on every start.
     */
    public boolean isBillingEnabled() {
        return true;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the list as its items joined by ',', the form the watch's settings message carries
     * (its own fields are separated by ';').
     */
    public void putStringList(String key, List<String> list) {
        putString(key, String.join(",", list));
    }
}
