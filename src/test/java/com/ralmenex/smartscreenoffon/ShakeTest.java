/*
 * Feeds fake accelerometer readings to ShakeDetectionService and MotionDetector, then checks the
 * result: waking the screen, stopping DoubleTapService, or vibrating while the shake dialog is
 * open. The @Before hook registers a shadow accelerometer that the events below are addressed to.
 * Wake locks are polled in a bounded sleep loop, since the wake may happen after the sensor call
 * returns. The last test calls MotionDetector.SampleWindow directly to fix the timing rule for a
 * shake.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.ralmenex.smartscreenoffon.activity.SettingActivity;
import com.ralmenex.smartscreenoffon.services.DoubleTapService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;
import com.ralmenex.smartscreenoffon.services.ShakeDetectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import app.core.MotionDetector;
import app.core.PreferenceHelper;
import app.lock.Prefs;

public class ShakeTest extends AppTest {
    /**
     * Every simulated event is built for this sensor, so only listeners registered on it receive
     * the events.
     */
    private Sensor accelerometer;

    @Before
    public void accelerometer() {
        Prefs.setOpenFirst(app, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /** Four strong readings over 300 ms: one shake. */
    private void shake() {
        // The timestamps are 0, 100, 200 and 300 ms, given in nanoseconds. The tests expect each
        // 20/20/20 reading to count as active, and 300 ms is past the quarter-second minimum
        // checked in the last test.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 100_000_000L).setValues(new float[]{20, 20, 20}).build());
        }
    }

    private PowerManager.WakeLock awaitWakeLock() throws InterruptedException {
        // Waits at most 40 × 50 ms, which is two seconds, for a wake lock that has been held at
        // least once. It returns null if no wake lock was ever created, which is how the tests
        // assert that nothing woke the screen.
        for (int i = 0; i < 40 && (ShadowPowerManager.getLatestWakeLock() == null || shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld() == 0); i++) {
            Thread.sleep(50);
        }
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void aShakeAfterAnAppLockWakesTheScreen() throws InterruptedException {
        // Level 4 selects SHAKE_THRESHOLDS[3], the level minus one. A shake before any lock by the
        // app must not create a wake lock.
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 4));
        Robolectric.buildService(ShakeDetectionService.class).create();
        assertEquals(Prefs.SHAKE_THRESHOLDS[3], MotionDetector.getThreshold());
        shake();
        assertNull(awaitWakeLock());

        // Once lockNowTriggered is set, the same shake takes a wake lock exactly once, has
        // released it by the time the test checks, records lastWakeTime and disables the keyguard.
        // A later screen-off broadcast enables the keyguard again.
        ServiceControler.lockNowTriggered = true;
        shake();
        PowerManager.WakeLock wakeLock = awaitWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        assertTrue(ServiceControler.lastWakeTime > 0);
        assertFalse(new ShadowKeyguardManager.ShadowKeyguardLock().isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        assertTrue(new ShadowKeyguardManager.ShadowKeyguardLock().isEnabled());
    }

    @Test
    public void aPhoneAtRestGivesNoShakeAfterTheShakeDialogsDone() {
        // Saves level 5, opens the shake dialog and closes it with the negative button. After
        // that, 20 readings 50 ms apart with only gravity on z must not count as a shake, so
        // DoubleTapService is not stopped.
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 5));
        Prefs.setShowNotifiOpenScreen(app, true);
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.layoutShakeOn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_alway)));
        Robolectric.buildService(ShakeDetectionService.class).create();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{0, 0, 9.81f}).build());
        }
        assertFalse(stoppedServices().contains(DoubleTapService.class.getName()));
    }

    @Test
    public void aShakeAfterTheServiceStoppedDoesNothing() {
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 4));
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_alway)));
        // The service is created and then destroyed at once, so the shake that follows must stop
        // nothing.
        Robolectric.buildService(ShakeDetectionService.class).create().destroy();
        shake();
        assertFalse(stoppedServices().contains(DoubleTapService.class.getName()));
    }

    @Test
    public void withDoubleUnlockActiveAShakeOnlyEndsTheBlackScreen() throws InterruptedException {
        // A threshold stored under SENSITIVITY beforehand takes priority over the level 4 in the
        // Lac settings, as the threshold assertion shows.
        PreferenceHelper.getInstance().putInt(app, "SENSITIVITY", Prefs.SHAKE_THRESHOLDS[0]);
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 4));
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_alway)));
        ServiceControler.lockNowTriggered = true;
        Robolectric.buildService(ShakeDetectionService.class).create();
        assertEquals(Prefs.SHAKE_THRESHOLDS[0], MotionDetector.getThreshold());
        // With double unlock on, a shake stops DoubleTapService and does not take a wake lock,
        // even though lockNowTriggered is set.
        shake();
        assertTrue(stoppedServices().contains(DoubleTapService.class.getName()));
        assertNull(awaitWakeLock());
    }

    @Test
    public void eachShakeVibratesWhileTheShakeDialogIsOpen() {
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 4));
        Prefs.setShowNotifiOpenScreen(app, true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Robolectric.buildService(ShakeDetectionService.class).create();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Without the shake dialog open, a shake does not vibrate.
        shake();
        idleMain();
        assertFalse(shadowOf(vibrator).isVibrating());

        settings.findViewById(R.id.layoutShakeOn).performClick();
        shake();
        idleMain();
        assertTrue(shadowOf(vibrator).isVibrating());

        // The vibrator is cancelled so that the last check starts from a fresh state. After the
        // dialog is closed, shakes stop vibrating again.
        vibrator.cancel();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        shake();
        idleMain();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aShakeNeedsASpanOfAQuarterSecondWithThreeQuartersActive() {
        MotionDetector.SampleWindow window = new MotionDetector.SampleWindow();
        // Three active samples at 0, 100 and 200 ms span only 200 ms, which is not enough. An
        // inactive one at 300 ms makes the span 300 ms with 3 of 4 active, which counts as a
        // shake. Samples at 350 and 400 ms bring it to 3 of 6 active, below three quarters.
        for (int i = 0; i < 3; i++) {
            window.add(i * 100_000_000L, true);
        }
        assertFalse(window.isShaking());
        window.add(300_000_000L, false);
        assertTrue(window.isShaking());
        window.add(350_000_000L, false);
        window.add(400_000_000L, false);
        assertFalse(window.isShaking());

        window.clear();
        // All four samples are kept, size 4, even though they lie 1.2 s apart from first to last.
        for (int i = 0; i < 4; i++) {
            window.add(i * 400_000_000L, true);
        }
        assertEquals(4, window.size);
        // Past the half-second window, but eviction stops once three samples are left.
        window.add(1_300_000_000L, true);
        // Of the five samples, only the one at 0 is dropped. The 400 ms sample becomes the head,
        // although it too is more than half a second older than the one at 1.3 s.
        assertEquals(4, window.size);
        assertEquals(400_000_000L, window.head.timestamp);
    }
}
