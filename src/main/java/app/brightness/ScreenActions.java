package app.brightness;

import android.content.Intent;

/**
 * Broadcast actions on which UnlockReceiver ends the black screen: the user unlocking.
 */
public class ScreenActions {
    public static final String[] ACTIONS = {Intent.ACTION_USER_PRESENT};
}
