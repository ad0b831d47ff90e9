/*
 * Reads the system screen brightness level and brightness mode at construction and keeps them in
 * fields for callers. restore writes a given level and mode back to system settings and first
 * re-enables the lock service unless the double-screen pause preference is on.
 */
package app.brightness;

import android.content.Context;
import android.provider.Settings;

import app.lock.Prefs;
import app.common.config.service.LockServiceState;

public class BrightnessManager {

    public int savedBrightness = 100;
    public Context context;

    public int brightnessMode;

    public BrightnessManager(Context context) {
        this.context = context;
        // A missing mode reads as manual and a missing level as 100.
        brightnessMode =  Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        savedBrightness =  Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
    }

    public int getBrightness() {
        return savedBrightness;
    }

    public int getBrightnessMode() {
        return brightnessMode;
    }

    public void restore(int savedBrightness, int brightnessMode) {
        // With a mode of 0 and a level of 0 the sum is 0 and the lock service is left alone; mode
        // 1 with level 0 gives 1 and re-enables it.
        if (brightnessMode + savedBrightness > 0) {
            if (!Prefs.isPauseDoubleScreen(context)) {
                LockServiceState.setEnabled(context, true);
            }
        }
        // The level is written before the mode.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
    }

}
