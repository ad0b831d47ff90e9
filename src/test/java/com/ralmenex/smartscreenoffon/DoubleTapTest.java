/*
 * Robolectric tests for the black-screen service, which sets system brightness to 0, holds a wake
 * lock and lays a touch overlay while the screen is off. The overlay is ended by a double tap, by
 * an unlock broadcast or by a timer that really locks the device. Each test starts a service
 * through the controller and then drives it with broadcasts, touches, sensor events or saved
 * settings. The tests share state with the code under test through Prefs, the static AppState
 * fields and system settings, and they check the results there.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;

import com.ralmenex.smartscreenoffon.receivers.ScreenReceiver;
import com.ralmenex.smartscreenoffon.services.DoubleTapService;
import com.ralmenex.smartscreenoffon.services.StarterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.brightness.AppState;
import app.core.PreferenceHelper;
import app.lock.Prefs;

public class DoubleTapTest extends AppTest {

    /**
     * Every test starts with the overlay right granted, system brightness at 120 and the
     * double-unlock feature on with the "always" time option. Restoring brightness is checked
     * against that 120.
     */
    @Before
    public void doubleUnlockOn() {
        Prefs.setOpenFirst(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_alway)));
    }

    private int brightness() {
        // The default of -1 is returned when no brightness value is stored at all.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private ServiceController<DoubleTapService> blackScreen() {
        // Delivers one start command with start id 1; tests that start the service again use id 2,
        // so the service sees a second, separate start.
        return Robolectric.buildService(DoubleTapService.class).create().startCommand(0, 1);
    }

    /** Waits up to 3 s for the timer thread to lock. */
    private boolean awaitLock() throws InterruptedException {
        // The lock happens on a background timer thread and not on the main looper, so idleMain
        // cannot drive it and the test thread has to poll. The last call reads the state again, so
        // a lock that lands just after the final sleep still counts.
        for (int i = 0; i < 60 && !locked(); i++) {
            Thread.sleep(50);
        }
        return locked();
    }

    private boolean started(Class<?> service) {
        // Matches only an entry that is exactly the class name; entries that carry an action look
        // like "name#action" and do not match here.
        return startedServices().contains(service.getName());
    }

    @Test
    public void theScreenGoingOffStartsTheBlackScreenWhichADoubleTapEnds() {
        // Creating StarterService is what lets the SCREEN_OFF broadcast reach a receiver; idleMain
        // delivers that broadcast on the main looper.
        Robolectric.buildService(StarterService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        assertTrue(started(DoubleTapService.class));

        ServiceController<DoubleTapService> controller = blackScreen();
        DoubleTapService service = controller.get();
        assertEquals(0, brightness());
        assertTrue(service.wakeLock.isHeld());
        assertTrue(service.touchLayout.isAttachedToWindow());
        assertTrue(service.touchLayout.getWidth() > 0 && service.touchLayout.getHeight() > 0);

        long time = SystemClock.uptimeMillis();
        // All three events share the same down time, with offsets of 0, 50 and 150 ms. That gives
        // down, up, down, with the second down 150 ms after the first, and the isStoppedBySelf
        // check shows the service takes this as a double tap.
        for (long[] event : new long[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 50}, {MotionEvent.ACTION_DOWN, 150}}) {
            service.touchLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + event[1], (int) event[0], 100, 100, 0));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping itself does not run onDestroy under the controller, so destroy is called here
        // to check that teardown puts brightness back to 120, releases the wake lock and detaches
        // the overlay.
        controller.destroy();
        assertEquals(120, brightness());
        assertFalse(service.wakeLock.isHeld());
        assertFalse(service.touchLayout.isAttachedToWindow());
    }

    @Test
    public void unlockingEndsTheBlackScreen() {
        blackScreen();
        // The USER_PRESENT broadcast has to reach the running service, and its stop request is
        // what stoppedServices records.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleMain();
        assertTrue(stoppedServices().contains(DoubleTapService.class.getName()));
    }

    @Test
    public void afterTheChosenTimeTheBlackScreenReallyLocks() throws InterruptedException {
        grantAdmin();
        // With device admin granted and a one-second time, the timer thread locks. After the lock
        // the pause flag is set and brightness goes from 0 back to 120.
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, "1 second"));
        DoubleTapService service = blackScreen().get();
        assertTrue(awaitLock());
        assertTrue(Prefs.isPauseDoubleScreen(app));
        assertEquals(120, brightness());
    }

    @Test
    public void theTimerEndsWithItsService() throws InterruptedException {
        grantAdmin();
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, "1 second"));
        // The service is destroyed before its one-second timer can fire. If that timer still ran,
        // it would lock, set the pause flag and write its saved brightness over the 200 set next.
        blackScreen().destroy();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // 1.5 s is longer than the one-second timeout, so a timer that survived destroy would have
        // acted by now.
        Thread.sleep(1500);
        assertFalse(Prefs.isPauseDoubleScreen(app));
        assertFalse(locked());
        assertEquals(200, brightness());
    }

    @Test
    public void theTimerLocksAgainAfterItRemovedTheOverlay() throws InterruptedException {
        grantAdmin();
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, "1 second"));
        ServiceController<DoubleTapService> controller = blackScreen();
        assertTrue(awaitLock());
        // Removing the overlay after the lock runs on the main looper, so it is idled before the
        // attachment is checked.
        idleMain();
        assertFalse(controller.get().touchLayout.isAttachedToWindow());
        // The keyguard is reported unlocked before the second start, so that start has to arm a
        // new timer; the second awaitLock checks that this timer locks too.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceLocked(false);
        controller.startCommand(0, 2);
        assertTrue(awaitLock());
        idleMain();
    }

    @Test
    public void aNewStartReplacesTheRunningTimer() throws InterruptedException {
        grantAdmin();
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, "1 second"));
        ServiceController<DoubleTapService> controller = blackScreen();
        // The saved time is changed to 30 seconds before the second start. Staying unlocked for
        // 2.5 s shows the first one-second timer was replaced and not left running.
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, "30 seconds"));
        controller.startCommand(0, 2);
        Thread.sleep(2500);
        assertFalse(locked());
        // Destroying the service ends the 30-second timer so it cannot act after this test.
        controller.destroy();
    }

    @Test
    public void theTouchLayerIsAddedOnceTheOverlayRightIsGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the overlay right the touch layout stays detached. A later start command tries
        // again once the right is granted.
        ServiceController<DoubleTapService> controller = blackScreen();
        assertFalse(controller.get().touchLayout.isAttachedToWindow());
        ShadowSettings.setCanDrawOverlays(true);
        controller.startCommand(0, 2);
        assertTrue(controller.get().touchLayout.isAttachedToWindow());
    }

    @Test
    public void theDelayedStopEndsWithItsService() {
        // A delay of one minute arms a delayed stop. Destroying the service has to cancel it, so
        // idling the main looper for 61 s, just past the minute, leaves delayStopped false.
        PreferenceHelper.getInstance().putInt(app, "delayMinutes", 1);
        blackScreen().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(AppState.delayStopped);
    }

    @Test
    public void aFarProximityReadingAfterANearOneMarksTheScreenActive() {
        DoubleTapService service = blackScreen().get();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A reading of 0 is near. Near on its own leaves active false, and only the far reading of
        // 5 that follows sets it.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0}).build());
        assertFalse(AppState.active);
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5}).build());
        assertTrue(AppState.active);
    }

    @Test
    public void theBlackScreenWaitsForNoCallNoDelayStopAndNoPause() {
        // The screen is first reported on. Each blocker, a call, a delayed stop and the pause
        // flag, is set alone and cleared before the next, so each screen-off call is held back by
        // exactly one condition.
        ScreenReceiver.updateScreenState(app, true);
        AppState.inCall = true;
        ScreenReceiver.updateScreenState(app, false);
        AppState.inCall = false;
        AppState.delayStopped = true;
        ScreenReceiver.updateScreenState(app, false);
        AppState.delayStopped = false;
        Prefs.setPauseDoubleScreen(app, true);
        ScreenReceiver.updateScreenState(app, false);
        assertFalse(started(DoubleTapService.class));
        Prefs.setPauseDoubleScreen(app, false);
        // Once all three are clear, the same screen-off report starts the black-screen service.
        ScreenReceiver.updateScreenState(app, false);
        assertTrue(started(DoubleTapService.class));
    }

    @Test
    public void raisingThePhoneWhileTheScreenIsOffStartsTheBlackScreen() {
        // The accelerometer option and double home must both be on, and StarterService must be
        // created after the sensor is added so that its listener is registered on it.
        PreferenceHelper.getInstance().putBoolean(app, "useAccelerometer", true);
        Prefs.setDoubleHome(app, true);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildService(StarterService.class).create();
        // Readings are x, y and z in m/s²: y rises from 2 to 6 while z falls from 9 to 7, which is
        // the tilt of lifting the phone.
        float[][] raise = {{0, 2, 9}, {0, 6, 7}};
        for (float[] values : raise) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        assertFalse(started(DoubleTapService.class));

        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // The same two readings start the service only once the default display reports STATE_OFF.
        shadowOf(display).setState(Display.STATE_OFF);
        for (float[] values : raise) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        assertTrue(started(DoubleTapService.class));
    }
}
