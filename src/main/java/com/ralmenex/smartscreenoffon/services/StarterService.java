/*
 * Starts DoubleTapService when the device is raised while its screen is off, or listens for screen
 * on/off broadcasts instead, depending on what StartupHelper reports. With double unlock enabled,
 * onCreate registers an accelerometer listener if useAccelerometer is set and a ScreenReceiver
 * otherwise. With double unlock disabled, it only makes sure no receiver remains. Each
 * accelerometer reading is compared with the previous Y value, and a sharp change starts
 * DoubleTapService with the raise_to_wake extra. onDestroy removes whichever registration was
 * made.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.Display;

import app.brightness.CompatHelper;
import app.brightness.StartupHelper;
import app.lock.Prefs;

import com.ralmenex.smartscreenoffon.receivers.ScreenReceiver;

public class StarterService extends Service implements SensorEventListener {
    public BroadcastReceiver screenReceiver;
    /**
     * Tracks whether screenReceiver is registered, so unregistering before any registration, or a
     * second time, is skipped.
     */
    public boolean receiverRegistered = false;
    /**
     * Integer.MIN_VALUE marks that no Y reading has been stored yet.
     */
    public float lastAccelY = Integer.MIN_VALUE;
    public SensorManager sensorManager = null;

    public StarterService() {
    }

    private void registerScreenReceiver() {
        // Unregistering first means a second call replaces the receiver instead of adding another.
        unregisterScreenReceiver();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;

    }

    private void unregisterScreenReceiver() {
        if (!receiverRegistered)
            return;
        try {
            this.unregisterReceiver(screenReceiver);
            if (screenReceiver.isOrderedBroadcast())
                screenReceiver.abortBroadcast();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Clearing the flag in finally means a failed unregister is not retried later.
            receiverRegistered = false;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * With display states supported, the screen counts as on when any display is in a state other
     * than STATE_OFF, so a dozing display also returns true. Without that support it falls back to
     * PowerManager.isScreenOn.
     */
    public boolean isScreenOn() {
        if (CompatHelper.supportsDisplayState()) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CompatHelper.log(StarterService.class.getSimpleName(), "Starter Service started");
        StartupHelper startupHelper = new StartupHelper(getApplicationContext());
        // init runs before useAccelerometer is read, so the choice of listener follows the
        // initialised helper.
        startupHelper.init();
        if (Prefs.getDoubleUnlockSettings(this).getEnabled()) {
            if (startupHelper.useAccelerometer) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                registerScreenReceiver();
            }
        } else {
            unregisterScreenReceiver();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CompatHelper.log(StarterService.class.getSimpleName(), "Starter Service destroyed");
        unregisterScreenReceiver();
        // sensorManager is set only on the accelerometer path, so this null check skips sensor
        // cleanup when the screen receiver was used.
        if (sensorManager != null)
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // Readings are tracked only while the screen is off. The first reading of a new off period
        // is therefore compared with the last Y value of the previous one.
        if (!isScreenOn()) {
            // The very first reading is stored before subtracting, giving a delta of 0 instead of
            // a huge jump from the sentinel.
            if (lastAccelY == Integer.MIN_VALUE)
                lastAccelY = event.values[1];
            // Example: a previous Y of 2.0 and a new Y of 6.5 give deltaY = 2.0 - 6.5 = -4.5,
            // which is below -3.0 and counts as a raise. A change from 2.0 to 4.0 gives -2.0 and
            // does not.
            final float deltaY = lastAccelY - event.values[1];
            lastAccelY = event.values[1];

            // Device raised while the screen is off
            if (deltaY < -3.0) {
                if (!Prefs.isPauseDoubleScreen(getApplicationContext()) && Prefs.isDoubleHome(getApplication())) {
                    // Each qualifying reading starts DoubleTapService again, with no time throttle
                    // here.
                    final Intent dtIntent = new Intent(this, DoubleTapService.class);
                    dtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dtIntent.putExtra("raise_to_wake", true);
                    startService(dtIntent);
                }
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }
}
