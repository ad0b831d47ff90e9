package com.ralmenex.smartscreenoffon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmenex.smartscreenoffon.services.DoubleTapService;

/**
 * Registered by DoubleTapService for ScreenActions.ACTIONS: the user unlocking ends the black
 * screen.
 */
public class UnlockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, DoubleTapService.class));
    }
}
