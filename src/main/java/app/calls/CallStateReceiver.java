/*
 * Maps phone-state broadcasts to six abstract call callbacks that a subclass implements. onReceive
 * either stores the number of an outgoing call, or turns the state extra into a TelephonyManager
 * call state for onCallStateChanged. onCallStateChanged compares that state with the previous one
 * and picks a callback. The static lastState, callStartTime, isIncoming and savedNumber carry one
 * call across broadcasts, so the result depends on states arriving in the order the phone reports
 * them.
 */
package app.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns phone-state and outgoing-call broadcasts into call callbacks. The state is static because
 * Android makes a new receiver for every broadcast.
 */
public abstract class CallStateReceiver extends BroadcastReceiver {

    /**
     * Starts at idle, so the first ringing or off-hook broadcast counts as a change.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    public static Date callStartTime;
    public static boolean isIncoming;
    /**
     * Holds the number reported to every callback after ringing: the incoming number, or the one
     * stored by the outgoing-call broadcast.
     */
    public static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // Only the number is known here; the call starts with the off-hook state that follows.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A missing or unrecognised state extra counts as idle, which can end a call or report a
        // missed one.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    /**
     * Ringing starts an incoming call; off-hook answers it, or starts an outgoing call when
     * nothing rang; idle ends the call, or marks it missed when it only rang.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated state is dropped. Two ringing broadcasts in a row, for example, give one
        // received callback and keep the first start time.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStartTime = new Date();
                // Off-hook reached from idle means the user dialled, and savedNumber then holds
                // the number from the outgoing-call broadcast.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Ringing straight to idle was never answered; the start passed is when the
                // ringing began.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Set after the callback, so the branches above still compare against the previous state.
        lastState = state;
    }

    public abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    public abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    public abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    public abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    public abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    public abstract void onMissedCall(Context ctx, String number, Date start);
}
