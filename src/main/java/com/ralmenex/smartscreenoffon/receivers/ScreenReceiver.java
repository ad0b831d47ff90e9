package com.ralmenex.smartscreenoffon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.brightness.AppState;
import app.lock.Prefs;

import com.ralmenex.smartscreenoffon.services.DoubleTapService;

/**
 * Registered by StarterService for screen on and off: the screen going off starts the black
 * screen of DoubleTapService.
 */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        updateScreenState(context, Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
    }

    /**
     * Starts DoubleTapService when the screen went off with double unlock on and not paused, and
     * neither a call nor a delay stop holds it back.
     */
    public static void updateScreenState(Context context, boolean screenOn) {
        if (screenOn || AppState.inCall || AppState.delayStopped) {
            return;
        }
        if (Prefs.getDoubleUnlockSettings(context).getEnabled() && !Prefs.isPauseDoubleScreen(context)) {
            context.startService(new Intent(context, DoubleTapService.class));
        }
    }
}
