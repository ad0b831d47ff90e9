package app.common.config.service;

/**
 * Posted sticky by ShakeDetectionService on each shake; SettingActivity vibrates on it while its
 * shake dialog is open.
 */
public class VibrateEvent {
    public final boolean vibrate;

    public VibrateEvent(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean shouldVibrate() {
        return vibrate;
    }
}
