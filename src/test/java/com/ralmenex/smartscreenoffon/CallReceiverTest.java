/*
 * Tests call handling in two ways. The app's own receivers must pause the black screen while a
 * call rings or is under way, and clear AppState.inCall when it ends. A CallStateReceiver subclass
 * that records each callback must turn a sequence of phone-state broadcasts into the expected
 * callbacks.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralmenex.smartscreenoffon.services.DoubleTapService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.brightness.AppState;
import app.calls.CallStateReceiver;

public class CallReceiverTest extends AppTest {

    private Intent phoneState(String state) {
        // Every phone-state intent carries the same incoming number, so the recorded callbacks
        // show which number each one received.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234");
    }

    @Test
    public void aCallPausesTheBlackScreenUntilItEnds() {
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        idleMain();
        assertTrue(AppState.inCall);
        // Ringing must stop DoubleTapService as well as set inCall.
        assertTrue(stoppedServices().contains(DoubleTapService.class.getName()));

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        idleMain();
        assertTrue(AppState.inCall);
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        idleMain();
        assertFalse(AppState.inCall);

        // A call that rings and is never answered must also leave inCall clear.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        idleMain();
        assertFalse(AppState.inCall);

        // For an outgoing call, the number broadcast alone starts nothing; the off-hook broadcast
        // that follows marks the call.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        idleMain();
        assertTrue(AppState.inCall);
    }

    /** Records which callback each broadcast led to. */
    private static class Recorder extends CallStateReceiver {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onIncomingCallReceived(Context ctx, String number, Date start) {
            calls.add("received " + number);
        }

        @Override
        public void onIncomingCallAnswered(Context ctx, String number, Date start) {
            calls.add("answered " + number);
        }

        @Override
        public void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("ended " + number);
        }

        @Override
        public void onOutgoingCallStarted(Context ctx, String number, Date start) {
            calls.add("outgoing " + number);
        }

        @Override
        public void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("outgoing ended " + number);
        }

        @Override
        public void onMissedCall(Context ctx, String number, Date start) {
            calls.add("missed " + number);
        }
    }

    @Test
    public void phoneStatesTurnIntoCallCallbacks() {
        Recorder recorder = new Recorder();
        // The second ringing repeats the state and is dropped, so only one received entry appears.
        // Ringing followed by idle gives missed rather than ended.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_IDLE}) {
            // onReceive is called directly here, and AppTest's reset of lastState to idle makes
            // the first ringing count as a change.
            recorder.onReceive(app, phoneState(state));
        }
        // The outgoing number replaces savedNumber, so both outgoing callbacks report 5559876
        // rather than the earlier incoming number.
        recorder.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        recorder.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        recorder.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(Arrays.asList("received 5551234", "answered 5551234", "ended 5551234", "received 5551234", "missed 5551234",
                "outgoing 5559876", "outgoing ended 5559876"), recorder.calls);
    }
}
