package com.ralmenex.smartscreenoffon.receivers;

import android.content.Context;

import app.brightness.AppState;
import app.brightness.CompatHelper;
import app.calls.CallStateReceiver;

import java.util.Date;

/**
 * Broadcast receiver that detects calls.
 */
public class CallReceiver extends CallStateReceiver {

    /**
     * Called when an incoming call is received.
     */
    @Override
    public void onIncomingCallReceived(Context ctx, String number, Date start) {
        // Marks the call as active before pausing, so other components can see the state during
        // the pause.
        AppState.inCall = true;
        CompatHelper.pauseForCall(ctx);
        CompatHelper.log(CallReceiver.class.getSimpleName(), "Call detected");
    }

    /**
     * Called when an incoming call ends.
     */
    @Override
    public void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        AppState.inCall = false;
    }

    /**
     * Called when an outgoing call is started.
     */
    @Override
    public void onOutgoingCallStarted(Context ctx, String number, Date start) {
        AppState.inCall = true;
        CompatHelper.pauseForCall(ctx);
        CompatHelper.log(CallReceiver.class.getSimpleName(), "Call detected");
    }

    /**
     * Called when an outgoing call ends.
     */
    @Override
    public void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        AppState.inCall = false;
    }

    /**
     * Called when an incoming call was answered.
     */
    @Override
    public void onIncomingCallAnswered(Context ctx, String number, Date start) {
        AppState.inCall = true;
        CompatHelper.pauseForCall(ctx);
        CompatHelper.log(CallReceiver.class.getSimpleName(), "Call detected");
    }

    /**
     * Called when an incoming call was missed.
     */
    @Override
    public void onMissedCall(Context ctx, String number, Date start) {
        AppState.inCall = false;
    }
}
