package app.brightness;

import android.provider.Settings;

public interface BrightnessConstants {

    boolean ENABLED = true;

    boolean DISABLED = false;

    /**
     * Device brightness mode in manual mode.
     */
    int MODE_MANUAL = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

    /**
     * Device brightness mode in automatic mode.
     */
    int MODE_AUTOMATIC = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

    /**
     * Not a platform brightness mode constant; only 0 and 1 are defined by Settings.System.
     */
    int MODE_SENSOR = 2;

    /**
     * Minimal brightness level.
     */
    int LEVEL_MIN = 0;

}
