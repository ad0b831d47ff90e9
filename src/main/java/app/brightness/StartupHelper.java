package app.brightness;

import android.content.Context;

import app.core.PreferenceHelper;
import app.lock.Prefs;

import com.ralmenex.smartscreenoffon.activity.SettingActivity;

/**
 * Writes the first-run defaults once and loads the double-tap options from the app's default
 * preferences.
 */
public class StartupHelper {
    public Context context;
    /** Raising the phone, rather than the screen going off, starts the black screen. */
    public boolean useAccelerometer;
    /** 1: a double tap ends the black screen; 0: double taps do nothing. */
    public int doubleTapMode;
    public boolean proximityEnabled;
    public boolean lightEnabled;
    /** Minutes after which the black screen really locks; 0 never. */
    public int delayMinutes;

    public StartupHelper(Context context) {
        this.context = context;
    }

    public void init() {
        if (!Prefs.isOpenFirst(context)) {
            SettingActivity.resetDefaultSettings(context);
            Prefs.setOpenFirst(context, true);
        }
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        useAccelerometer = preferences.getBoolean(context, "useAccelerometer", false);
        doubleTapMode = preferences.getInt(context, "doubleTapMode", 1);
        proximityEnabled = preferences.getBoolean(context, "proximityEnabled", false);
        lightEnabled = preferences.getBoolean(context, "lightEnabled", false);
        delayMinutes = preferences.getInt(context, "delayMinutes", 0);
    }
}
