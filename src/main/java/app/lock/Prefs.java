/*
 * Reads and writes the app's settings in one SharedPreferences file named "data", opened with
 * MODE_PRIVATE, so only the app reads it. Each getter reopens the file and returns the stored
 * value, or a fixed default when the key is absent: false, the empty string, 4 or 6. Each setter
 * writes with commit, which writes to disk synchronously before returning. Grouped settings travel
 * as small holder classes of plain public fields, with no validation.
 */
package app.lock;

import android.content.Context;

public class Prefs {
    // Khai báo các hằng số sử dụng trong việc lưu trữ setting qua SharedPreference

    public static int[] SHAKE_THRESHOLDS = {800, 500, 230, 190, 150, 110};
    /**
     * Every key below lives in this one file; renaming the file or a key leaves values saved
     * earlier unread, and the getters fall back to their defaults.
     */
    public static final String PREFS_NAME = "data";
    public static final String KEY_NOTIFICATION_TURN_OFF = "notification_turn_off";
    public static final String KEY_FLOATING = "floating";
    public static final String KEY_TIME_FLOATING = "time_floating";
    public static final String KEY_DO_SANG_FLOATING = "do_sang_floating";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_NOTIFI_DOUBLE_TOUCH_OPEN = "notifi_double_touch_open";
    public static final String KEY_LAC_ENABLE = "lac_enable";
    public static final String KEY_LAC_LEVEL = "lac_level";
    public static final String KEY_DOUBLEUNLOCK_ENABLE = "doubleunlock_enable";
    public static final String KEY_DOUBLEUNLOCK_TIME = "doubleunlock_time";
    public static final String KEY_OPEN_TO_LOCK = "opentolock";
    public static final String KEY_DOUBLE_HOME = "double_home";
    public static final String KEY_SOUND_ON = "sound_on";
    public static final String KEY_SOUND_OFF = "sound_off";
    public static final String KEY_VIBRATE_ON = "vibrate_on";
    public static final String KEY_VIBRATE_OFF = "vibrate_off";
    public static final String KEY_OPEN_FIRST = "open_first"; // Khi lan dau mo ung dung
    public static final String KEY_SHOW_NOTIFI_OPEN_SCREEN = "show_notifi_open_screen";
    /**
     * The lock paths in FloatingWidget and AdminHelper set this to false before calling lockNow.
     */
    public static final String KEY_PAUSE_DOUBLE_SCREEN = "pause_double_screen";

    public static boolean isOpenFirst (Context context) {
        // Reads false until setOpenFirst stores a value.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OPEN_FIRST, false);
    }

    public static boolean isPauseDoubleScreen(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PAUSE_DOUBLE_SCREEN, false);
    }

    public static boolean isShowNotifiOpenScreen (Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_NOTIFI_OPEN_SCREEN, false);
    }

    public static DoubleUnlockSettings getDoubleUnlockSettings(Context context) {
        boolean switchState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DOUBLEUNLOCK_ENABLE, false);
        // The unlock time is kept as a string; when it was never saved the result is the empty
        // string.
        String seekBarState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DOUBLEUNLOCK_TIME, "");
        return new Prefs.DoubleUnlockSettings(switchState, seekBarState);
    }


    /**
     * The return type is a boxed Boolean but never null, because getBoolean yields a primitive
     * that is then boxed.
     */
    public static Boolean isDoubleHome(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DOUBLE_HOME, false);
    }

    public static Boolean isNotifiDoubleTouchOpen(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFI_DOUBLE_TOUCH_OPEN, false);
    }

    public static Boolean isOpenToLock(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OPEN_TO_LOCK, false);
    }

    /**
     * Enable switch plus an integer level; the no-argument constructor leaves false and 0.
     */
    public static class LacSettings {
        public boolean enabled;
        public int level;

        public LacSettings(boolean switchState, int seekbarState) {
            this.enabled = switchState;
            this.level = seekbarState;
        }

        public int getLevel() {
            return level;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public LacSettings() {
        }
    }

    public static LacSettings getLacSettings(Context context) {
        boolean switchState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LAC_ENABLE, false);
        // The level defaults to 4 when it was never saved.
        int seekBarState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_LAC_LEVEL, 4);
        return new LacSettings(switchState, seekBarState);
    }

    /**
     * Defaults are disabled, empty time text and level 6. FloatingWidget reads the empty text as a
     * 0 timeout (no fade) and turns level 6 into alpha 150.
     */
    public static FloatingSettings getFloatingSettings(Context context) {
        boolean switchState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FLOATING, false);
        String textState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TIME_FLOATING, "");
        int seekbarState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_DO_SANG_FLOATING, 6);
        return new Prefs.FloatingSettings(switchState, textState, seekbarState);
    }

    public static Boolean isNotificationTurnOff(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_NOTIFICATION_TURN_OFF, false);
    }

    public static Boolean isVolumeOn(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VOLUME, false);
    }

    /**
     * The flag picks one key pair: true reads KEY_VIBRATE_ON and KEY_SOUND_ON, false reads the
     * _OFF pair, and both come back in the same holder type.
     */
    public static SoundVibrateSettings getSoundVibrateSettings(Context context, boolean on) {
        if (on) {
            boolean switchState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VIBRATE_ON, false);
            String textState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SOUND_ON, "");
            return new Prefs.SoundVibrateSettings(switchState, textState);
        } else {
            boolean switchState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VIBRATE_OFF, false);
            String textState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SOUND_OFF, "");
            return new Prefs.SoundVibrateSettings(switchState, textState);
        }
    }



    /**
     * Each key is written by its own edit and commit, so the two values are stored one after the
     * other rather than as one change; the boolean that commit returns is not checked.
     */
    public static void saveDoubleUnlock (Context context, DoubleUnlockSettings settings) {
        // getEnabled returns a Boolean that putBoolean unboxes.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DOUBLEUNLOCK_ENABLE, settings.getEnabled()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DOUBLEUNLOCK_TIME, settings.getTime()).commit();
    }

    public static void setDoubleHome (Context context, boolean enabled) {
        // commit blocks until the file is written, so a call from the main thread waits on disk.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DOUBLE_HOME, enabled).commit();
    }

    public static void setNotifiDoubleTouchOpen (Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFI_DOUBLE_TOUCH_OPEN, enabled).commit();
    }

    public static void setOpenFirst (Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPEN_FIRST, enabled).commit();
    }

    public static void setOpenToLock (Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPEN_TO_LOCK, enabled).commit();
    }

    public static void setPauseDoubleScreen(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAUSE_DOUBLE_SCREEN, enabled).commit();
    }

    /**
     * Same pattern as saveDoubleUnlock: two keys, two separate commits.
     */
    public static void saveLacSettings (Context context, LacSettings settings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LAC_ENABLE, settings.isEnabled()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LAC_LEVEL, settings.getLevel()).commit();
    }

    public static void setShowNotifiOpenScreen (Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_NOTIFI_OPEN_SCREEN, enabled).commit();
    }

    /**
     * Three keys, three commits; the time string saved here is what FloatingWidget later splits
     * and parses.
     */
    public static void saveFloatingSettings(Context context, FloatingSettings settings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_FLOATING, settings.isEnabled()).commit();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TIME_FLOATING, settings.getTime()).commit();
        // The level is stored as is; FloatingWidget multiplies it by 25 to get the alpha.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_DO_SANG_FLOATING, settings.getLevel()).commit();
    }

    public static void setNotificationTurnOff (Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_NOTIFICATION_TURN_OFF, enabled).commit();
    }

    public static void setVolume(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VOLUME, enabled).commit();
    }

    /**
     * The flag selects the same key pair as in getSoundVibrateSettings, so a save and a later read
     * must pass the same value to meet.
     */
    public static void saveSoundVibrate(Context context, SoundVibrateSettings settings, boolean on) {
        if (on) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIBRATE_ON, settings.isVibrate()).commit();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SOUND_ON, settings.getSound()).commit();
        } else {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIBRATE_OFF, settings.isVibrate()).commit();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_SOUND_OFF, settings.getSound()).commit();

        }
    }

    /**
     * Holder for the overlay settings. A holder made with the no-argument constructor has a null
     * time; passing null to putString removes the key, so the next read returns the empty default.
     */
    public static class FloatingSettings {
        public boolean enabled;
        public String time;
        public int level;

        public FloatingSettings(boolean switchState, String textState, int seekbarState) {
            this.enabled = switchState;
            this.time = textState;
            this.level = seekbarState;
        }

        public int getLevel() {
            return level;
        }

        public String getTime() {
            return time;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public FloatingSettings() {
        }
    }

    /**
     * Vibrate switch and sound string for one direction, on or off, as chosen by the caller's
     * flag.
     */
    public static class SoundVibrateSettings {
        public boolean vibrate;
        public String sound;

        public SoundVibrateSettings(boolean switchState, String textState) {
            this.vibrate = switchState;
            this.sound = textState;
        }

        public String getSound() {
            return sound;
        }

        public boolean isVibrate() {
            return vibrate;
        }

        public void setVibrate(boolean vibrate) {
            this.vibrate = vibrate;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public SoundVibrateSettings() {
        }
    }

    /**
     * Stores a primitive boolean behind Boolean accessors, so passing null to setEnabled or to the
     * two-argument constructor throws NullPointerException on unboxing.
     */
    public static class DoubleUnlockSettings {

        public boolean enabled;
        public String time;

        public DoubleUnlockSettings() {

        }

        public Boolean getEnabled() {
            return enabled;
        }

        public String getTime() {
            return time;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public DoubleUnlockSettings(Boolean enabled, String time) {
            this.enabled = enabled;
            this.time = time;
        }
    }
}
