package belbeno.ufukbagci.com.belbeno;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The activity's stored settings (colour, launch count, rate prompt, first run), saved at once.
 * Kept in a file of their own: the service's "prefs" holds a "firstRun" key of another meaning.
 */
public class FlashlightSettings {

    /**
     * One instance per process; it is created on first use and never replaced.
     */
    private static FlashlightSettings mInstance;
    private final SharedPreferences mPreferences;

    private FlashlightSettings(Context context) {
        mPreferences = context.getSharedPreferences("flashlight_settings", Context.MODE_PRIVATE);
    }

    public static synchronized FlashlightSettings getInstance(Context context) {
        if (mInstance == null) {
            // Keeps the application context rather than the caller's, because the instance lives
            // as long as the process, past any activity.
            mInstance = new FlashlightSettings(context.getApplicationContext());
        }
        return mInstance;
    }

    public void putInt(String key, int value) {
        // commit() writes before returning, so a value is stored even if the process ends next;
        // its false result on failure is dropped.
        mPreferences.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }
}
