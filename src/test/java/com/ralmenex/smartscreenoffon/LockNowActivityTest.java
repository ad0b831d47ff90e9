/*
 * Robolectric tests for the activity that locks the device at once. With device admin it locks,
 * clears the pause flag, marks lockNowTriggered, sends an update to ServiceControler and finishes.
 * Without admin it requests the right and locks only if the right is granted. It plays the sound
 * and vibration feedback saved for each direction, and on one manufacturer it opens a system lock
 * activity instead.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.ralmenex.smartscreenoffon.activity.LockNowActivity;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import app.lock.AdminHelper;
import app.lock.Prefs;

public class LockNowActivityTest extends AppTest {

    private LockNowActivity open() {
        return Robolectric.buildActivity(LockNowActivity.class).setup().get();
    }

    @Test
    public void withDeviceAdminItLocksAtOnce() {
        grantAdmin();
        Prefs.setPauseDoubleScreen(app, true);
        LockNowActivity activity = open();
        assertTrue(locked());
        assertFalse(Prefs.isPauseDoubleScreen(app));
        assertTrue(ServiceControler.lockNowTriggered);
        assertTrue(startedServices().contains(ServiceControler.class.getName() + "#" + ServiceControler.UPDATE_SERVICE_ACTION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLockAndTheWakeGiveTheFeedbackChosenForEachDirection() {
        // The last argument picks the direction: false holds the lock feedback (Beep, no
        // vibration) and true the wake feedback (Chime, with vibration). The played tones show
        // Beep maps to TONE_PROP_BEEP and Chime to TONE_PROP_ACK.
        Prefs.saveSoundVibrate(app, new Prefs.SoundVibrateSettings(false, "Beep"), false);
        Prefs.saveSoundVibrate(app, new Prefs.SoundVibrateSettings(true, "Chime"), true);
        grantAdmin();
        open();
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());

        Prefs.setVolume(app, true);
        // With the volume feature on, a volume change on stream type 3, the music stream, wakes
        // the device and plays the second tone with vibration.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
        idleMain();
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void withoutDeviceAdminItAsksAndLocksOnceGranted() {
        LockNowActivity activity = open();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The admin request uses REQUEST_CODE_ADD_ADMIN, and the activity stays open and unlocked
        // while it waits.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(AdminHelper.REQUEST_CODE_ADD_ADMIN, request.requestCode);
        assertFalse(locked());
        assertFalse(activity.isFinishing());

        grantAdmin();
        // Sending the result back with RESULT_OK after granting admin completes the lock and then
        // finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingDeviceAdminFinishesWithoutLocking() {
        LockNowActivity activity = open();
        // A cancelled admin request finishes the activity without locking.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onHuaweiItOpensTheSystemLockScreen() {
        // With this manufacturer string the activity starts the lock activity in the system UI
        // package directly and finishes, with no admin involved.
        ShadowBuild.setManufacturer("HUAWEI");
        LockNowActivity activity = open();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminHelper.SYSTEM_UI_PACKAGE, lock.getComponent().getPackageName());
        assertEquals(AdminHelper.HUAWEI_LOCK_ACTIVITY, lock.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
