/*
 * Thin facade over the app's default SharedPreferences: a lazily created shared instance exposes
 * typed getters and setters, and each call resolves the preference file from the Context passed in
 * rather than from stored state. Reads return the caller's default when the key is absent. Writes
 * go through apply(), so later reads see the value at once while the disk write happens in the
 * background.
 */
package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    public static PreferenceHelper mInstance;
    public static Context mAppContext;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static PreferenceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceHelper();
        }
        return mInstance;
    }

    /**
     * The Boolean default is unboxed for the getBoolean call, so passing null throws
     * NullPointerException.
     */
    public boolean getBoolean(Context context, String key, Boolean defaultvalue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultvalue);
    }

    public int getInt(Context context, String key, int defaultvalue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultvalue);
    }

    public float getFloat(Context context, String key, float defaultvalue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultvalue);
    }

    public String getString(Context context, String key, String defaultvalue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultvalue);
    }

    public void putBoolean(Context context, String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public void putFloat(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    public void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
