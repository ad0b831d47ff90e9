/*
 * Listens for shakes through a MotionDetector while running and reacts to each one. A shake stops
 * DoubleTapService while double unlock is enabled and not paused. Otherwise, if getLacSettings
 * reports enabled and ServiceControler has recorded a double-home lock, the shake wakes the
 * screen. The wake runs on a new thread, is throttled through ServiceControler.lastWakeTime, lifts
 * the keyguard until the next screen-off and pulses a wake lock.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import app.lock.Prefs;
import app.common.config.service.LockServiceState;
import app.common.config.service.VibrateEvent;
import app.core.MotionDetector;
import app.core.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;

public class ShakeDetectionService extends Service implements MotionDetector.OnShakeListener {
    public MotionDetector mSensorListener;

    public ShakeDetectionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        SensorManager mSensorManager = (SensorManager)
                getSystemService(Context.SENSOR_SERVICE);

        // A stored SENSITIVITY value takes priority. The table threshold for the current level is
        // only the default.
        mSensorListener = new MotionDetector(this);
        // Sensitivity level is 1-based; level 1 maps to SHAKE_THRESHOLDS[0], so a stored 0 would
        // index out of range.
        MotionDetector.setThreshold(PreferenceHelper.getInstance().getInt(getApplicationContext(), "SENSITIVITY", Prefs.SHAKE_THRESHOLDS[Prefs.getLacSettings(getApplicationContext()).getLevel()-1]));
        // From here the detector calls onShake, and onDestroy must stop it.
        mSensorListener.start(mSensorManager);
    }

    @Override
    public void onDestroy() {
        mSensorListener.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onShake() {

        // The branches exclude each other: while double unlock is active and unpaused, a shake
        // never wakes the screen.
        if (Prefs.getDoubleUnlockSettings(getApplicationContext()).getEnabled() && !Prefs.isPauseDoubleScreen(getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), DoubleTapService.class));
        }

        else if (Prefs.getLacSettings(getApplicationContext()).isEnabled() && ServiceControler.lockNowTriggered){
            wakeScreen(getApplicationContext());
        }
        // Every shake posts the sticky vibrate event, whichever branch ran, including when neither
        // did.
        EventBus.getDefault().postSticky(new VibrateEvent(true));
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Returns at once. The wake happens on a new thread after a 500 ms pause.
     */
    public void wakeScreen(Context context){
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // If the pause is interrupted, the stack trace is printed and the wake carries
                    // on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Example: with lastWakeTime at 5,000 ms, a wake reaching here at 6,800 ms is
                // dropped (difference 1,800) and one at 7,200 ms goes ahead (difference 2,200).
                long now = System.currentTimeMillis();

                // Wake at most once every two seconds
                if ((now - ServiceControler.lastWakeTime) > 2000) {
                    KeyguardManager keyguardManager = (KeyguardManager) ShakeDetectionService.this.getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
                    PowerManager powerManager = (PowerManager) ShakeDetectionService.this.getSystemService(Context.POWER_SERVICE);
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on; releasing the lock straight away
                    // lets the screen time out as usual.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TAG");

                    // The keyguard is disabled before the screen is woken. The receiver registered
                    // next re-enables it at the following screen-off.
                    keyguardLock.disableKeyguard();
                    ServiceControler.reenableKeyguardOnScreenOff(ShakeDetectionService.this, keyguardLock);

                    // The lock service state is turned back on only when DoubleTapService is not
                    // in proximity-lock mode.
                    if (!DoubleTapService.proximityLockEnabled) {
                        LockServiceState.setEnabled(ShakeDetectionService.this.getApplicationContext(), true);
                    }
                    // The throttle timestamp is stored before the wake lock is taken.
                    ServiceControler.lastWakeTime = now;
                    wakeLock.acquire();
                    wakeLock.release();

                }


            }
        }.start();

    }
}
