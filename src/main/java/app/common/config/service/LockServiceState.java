package app.common.config.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Arrays;

import app.lock.Prefs;

import com.ralmenex.smartscreenoffon.R;

/**
 * The feedback given when the app turns the screen off or on: the vibration and the sound saved
 * for that direction, and their previews in the settings dialogs.
 */
public class LockServiceState {

    /**
     * The tones behind the entries of R.array.choose_sound_setting after the first, which is
     * am_im_lang (silent).
     */
    public static final int[] TONES = {ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_ACK};
    public static final int DURATION_MS = 300;

    /** Plays the feedback chosen for the screen turning on (true) or off (false). */
    public static void setEnabled(Context context, boolean screenOn) {
        Prefs.SoundVibrateSettings settings = Prefs.getSoundVibrateSettings(context, screenOn);
        if (settings.isVibrate()) {
            setVibrate(context, screenOn);
        }
        setSound(context, screenOn, settings.getSound());
    }

    /** Vibrates once. */
    public static void setVibrate(Context context, boolean screenOn) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(DURATION_MS);
        }
    }

    /** Plays the sound of that name from R.array.choose_sound_setting; silent or unknown plays none. */
    public static void setSound(Context context, boolean screenOn, String sound) {
        int index = Arrays.asList(context.getResources().getStringArray(R.array.choose_sound_setting)).indexOf(sound);
        if (index < 1) {
            return;
        }
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(TONES[index - 1], DURATION_MS);
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, DURATION_MS * 2);
    }
}
