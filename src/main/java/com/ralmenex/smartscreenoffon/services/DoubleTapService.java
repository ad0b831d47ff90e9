/*
 * Runs as a started service that lays a transparent touch overlay over the screen. Depending on
 * stored preferences, it also watches the proximity and light sensors, stops itself after a fixed
 * number of minutes, or, after an inactivity timeout, wakes the screen, restores the brightness
 * and locks the device. onCreate reads the preferences, builds the views and wake locks, registers
 * the screen-state receiver and the sensors, and schedules the delayed stop; onStartCommand adds
 * the overlay once and starts the timeout thread. Several flags are static or live in AppState, so
 * they are shared with receivers and other components and outlive any single instance. onDestroy
 * undoes this setup by clearing the handler, ending the timer thread, releasing the wake locks,
 * removing the overlays and unregistering the listeners.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.lock.AdminHelper;
import app.lock.PowerHelper;
import app.lock.Prefs;
import app.brightness.AppState;
import app.brightness.BrightnessConstants;
import app.brightness.BrightnessManager;
import app.brightness.CompatHelper;
import app.brightness.ScreenActions;
import app.brightness.StartupHelper;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.HomeActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.receivers.ScreenReceiver;
import com.ralmenex.smartscreenoffon.receivers.UnlockReceiver;

import java.util.concurrent.TimeUnit;

public class DoubleTapService extends Service implements SensorEventListener, BrightnessConstants {
    /**
     * When proximityLockEnabled is set, a near reading shows the black overlay and locks the
     * device, applyBrightness does not acquire the wake lock, and a far reading skips the
     * ScreenReceiver update. stopRequested is set to true just before each self-stop and reset to
     * false in onCreate.
     */
    public static boolean proximityLockEnabled;
    public static boolean stopRequested;
    /**
     * Set at the end of onCreate and cleared in onDestroy; stopSelfNow stops the service only
     * while it is true. Because it is static, it reflects whichever instance last ran either
     * method.
     */
    public static boolean initialized;
    public StartupHelper prefs;
    /**
     * Read from the system brightness setting in onCreate; it stays 0 if that setting is missing.
     */
    public int originalBrightness = 0;
    /**
     * Time of the latest start command in milliseconds; the timer thread measures inactivity from
     * this value.
     */
    public long lastActivityTime = 0;
    /**
     * Null until the touch overlay is added. onStartCommand treats null as meaning the overlay
     * still has to be added, and the timer thread checks it before removing the view.
     */
    public WindowManager.LayoutParams overlayParams;
    public FrameLayout touchLayout;
    public WindowManager windowManager;
    public SensorManager sensorManager;
    public WindowManager.LayoutParams blackOverlayParams;
    public FrameLayout blackOverlay;
    public LinearLayout contentLayout;
    public UnlockReceiver unlockReceiver;
    public PowerManager.WakeLock wakeLock;
    public Handler handler;
    public BrightnessManager brightnessHelper;
    public PowerManager.WakeLock proximityWakeLock;
    /**
     * Brightness and brightness mode captured in onCreate and put back by the timer thread when
     * the timeout fires; because they are static, a later instance overwrites them.
     */
    public static int savedBrightness;
    public static int savedBrightnessMode;
    /**
     * The one running timer thread; a thread ends once a newer start command replaces it or
     * onDestroy clears it.
     */
    public volatile Thread timerThread;


    /**
     * Start-only service: binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Feeds overlay touches to a GestureDetector so that only a double tap reaches
     * handleDoubleTap, which receives the mode read from preferences. It is attached only when
     * that mode is not 0.
     */
    public class TouchListener implements View.OnTouchListener {
        public final GestureDetector gestureDetector;

        public TouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new DoubleTapGestureListener());
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public final class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                return handleDoubleTap(prefs.doubleTapMode);
            }
        }


    }

    /**
     * Turns the screen on and restores brightness. When reset and removeBlackOverlay are both
     * true, the wake lock is acquired unless proximity lock is on or the lock is already held.
     * Without permission to write system settings the method returns right after that step, so the
     * screen may still be woken but no brightness is restored. skipRestore leaves the brightness
     * untouched.
     */
    private void applyBrightness(boolean reset, boolean removeBlackOverlay, Integer brightness, Integer brightnessMode, boolean skipRestore) {
        //turn the screen on before restoring the brightness
        if (removeBlackOverlay && reset) {
            CompatHelper.log(toString(), "Display turned on");
            if (!proximityLockEnabled && !wakeLock.isHeld())
                wakeLock.acquire();
        }

        //don't do anything if we can't modify system settings
        if (CompatHelper.isWriteSettingsCheckNeeded() && !Settings.System.canWrite(DoubleTapService.this)) {
            CompatHelper.log(toString(), "Can't modify system settings");
            return;
        }

        //restore the brightness
        if (!skipRestore) {
            brightnessHelper.restore(brightness, brightnessMode);
        }

        CompatHelper.log("Brightness screen", "" + (brightness + brightnessMode));
    }

    /**
     * Shows or hides the full-screen black view used while the proximity sensor reads near. Its
     * parameters and view are built once and then reused; the window type is TYPE_TOAST in the
     * legacy case, otherwise the application overlay type on Android O and later and
     * TYPE_SYSTEM_ERROR on older versions.
     */
    private void setBlackOverlayVisible(boolean visible) {
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        if (blackOverlayParams == null) {
            blackOverlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSPARENT);
            blackOverlayParams.type = CompatHelper.usesLegacyOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : windowType;
        }
        if (blackOverlay == null) {
            blackOverlay = new FrameLayout(this);
        }

        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setForegroundGravity(Gravity.CENTER);
        try {
            if (visible) {
                // lockNowTriggered is set only when the view is not yet attached. Adding a view
                // that is already attached throws IllegalStateException, which the catch below
                // swallows.
                if (!blackOverlay.isAttachedToWindow()) ServiceControler.lockNowTriggered = true;
                windowManager.addView(blackOverlay, blackOverlayParams);
            } else if (blackOverlay.isAttachedToWindow()) {
                windowManager.removeView(blackOverlay);
            }

        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Locks the device on a background thread, and only when CompatHelper reports that lockNow is
     * allowed; a SecurityException on the first attempt leads to exactly one retry.
     */
    private void lockScreen() {
        new Thread(() -> {
            try {
                if (CompatHelper.canLockNow(DoubleTapService.this))
                    ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).lockNow();
            } catch (SecurityException ignored) {
                if (CompatHelper.canLockNow(DoubleTapService.this))
                    ((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).lockNow();
            }
        }).start();
    }

    /**
     * Mode 1 requests a stop and stops the service. Every mode returns true, so the double tap is
     * always consumed.
     */
    public boolean handleDoubleTap(int mode) {
        switch (mode) {
            case 1:
                stopRequested = true;
                stopSelfNow();
                return true;
            default:
                return true;
        }
    }

    /**
     * Only an instance that completed onCreate and has not been destroyed stops itself; otherwise
     * the request is logged and ignored.
     */
    public void stopSelfNow() {
        CompatHelper.log("Stopping service", "now");
        if (initialized) {
            stopSelf();
        } else {
            CompatHelper.log(DoubleTapService.class.getSimpleName(), "Shouldn't kill the service: service wasn't initialized correctly");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Marks the service as running for other components; onDestroy clears this flag.
        AppState.serviceRunning = true;

        CompatHelper.log(toString(), "Main service has started");


        prefs = new StartupHelper(getApplicationContext());
        prefs.init();

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, toString());
        // The wake lock is not reference-counted, so a single release undoes any number of
        // acquires.
        wakeLock.setReferenceCounted(false);

        brightnessHelper = new BrightnessManager(this);
        // Captured before anything in this service changes the brightness, so the timer thread can
        // put these values back later.
        savedBrightness = brightnessHelper.getBrightness();
        savedBrightnessMode = brightnessHelper.getBrightnessMode();

        stopRequested = false;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setTheme(R.style.AppTheme);
        touchLayout = new FrameLayout(this);


        // A touch listener is set only for a nonzero mode; with mode 0 the overlay is still added
        // but has no listener.
        if (prefs.doubleTapMode != 0) {

            touchLayout.setOnTouchListener(new TouchListener(this));
        }

        touchLayout.setBackgroundColor(Color.TRANSPARENT);
        touchLayout.setForegroundGravity(Gravity.CENTER);

        contentLayout = new LinearLayout(this);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentLayoutParams);


        unlockReceiver = new UnlockReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        for (String action : ScreenActions.ACTIONS) screenStateFilter.addAction(action);
        unregisterReceiver(unlockReceiver);
        // Receives every action in ScreenActions.ACTIONS until onDestroy unregisters it.
        registerReceiver(unlockReceiver, screenStateFilter);

        // sensorManager is fetched only when at least one sensor feature is on, and both sensor
        // branches below depend on it; onDestroy checks it for null.
        if (prefs.proximityEnabled || prefs.lightEnabled) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (prefs.proximityEnabled) {
            // On Lollipop and later, unless the legacy overlay type applies, a proximity
            // screen-off wake lock is held instead of a listener. Otherwise the proximity sensor
            // is read directly at UI rate, with up to 1,000,000 µs (1 s) of batching.
            if (CompatHelper.isLollipopOrLater() && !CompatHelper.usesLegacyOverlayType(getApplicationContext())) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + " wakelock_holder");
                //start the proximity wake lock
                proximityWakeLock.acquire();
            } else {
                Sensor ps = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (ps != null) {
                    CompatHelper.log(toString(), "STARTING PROXIMITY SENSOR");
                    sensorManager.registerListener(this, ps, SensorManager.SENSOR_DELAY_UI, 1000000);
                }
            }
        }

        if (prefs.lightEnabled) {
            // On Lollipop and later the non-wake-up light sensor is requested. It samples every 15
            // s (15,000,000 µs) with up to 500,000 µs of batching; onSensorChanged acts only on
            // proximity events, so light readings change nothing here.
            Sensor ls = CompatHelper.isLollipopOrLater() ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false) : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (ls != null) {
                CompatHelper.log(toString(), "STARTING LIGHT SENSOR");
                sensorManager.registerListener(this, ls, (int) TimeUnit.SECONDS.toMicros(15), 500000);
            }
        }

        handler = new Handler();
        final int delayMins = prefs.delayMinutes;
        // A positive delay schedules a stop; for example, 5 minutes gives 5 * 1000 * 60 = 300,000
        // ms. The runnable stops the service, locks the device, releases the wake lock and sets
        // delayStopped, which onDestroy clears 15 s later.
        if (delayMins > 0) {
            CompatHelper.log(toString(), "Setting delay to stop in minutes " + prefs.delayMinutes);
            handler.postDelayed(() -> {
                stopRequested = true;
                stopSelfNow();
                lockScreen();

                wakeLock.release();
                AppState.delayStopped = true;
                CompatHelper.log(toString(), "Stopping service after delay");
            }, delayMins * 1000 * 60);
        }

        // From this point on, stopSelfNow is allowed to stop the service.
        initialized = true;

        // get original brightness

        try {
            // If the setting is absent, the stack trace is printed and originalBrightness keeps
            // its value of 0.
            originalBrightness = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Wakes the screen and passes brightness 0 and mode 0 to the restore call.
        applyBrightness(true, true, 0, 0, false);
    }

    @Override
    public void onDestroy() {
        // The timer thread notices this change at its next loop check, after at most its current
        // one-second sleep.
        timerThread = null;
        // The delayed stop belongs to this instance and must not run after it.
        handler.removeCallbacksAndMessages(null);
        initialized = false;
        wakeLock.release();

        // The proximity wake lock exists only in the non-legacy proximity case, so it is released
        // only if it was created and is currently held.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }

        // Removes the black overlay if it is attached.
        setBlackOverlayVisible(false);

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        unregisterReceiver(unlockReceiver);

        touchLayout.setOnTouchListener(null);

        // A window token means the touch overlay is attached. The brightness is reapplied with its
        // current values, without waking the screen, before the view is removed.
        if (touchLayout.getWindowToken() != null) {
            applyBrightness(false, false, brightnessHelper.getBrightness(),
                    brightnessHelper.getBrightnessMode(), false);
            windowManager.removeView(touchLayout);
        }
        AppState.active = false;
        AppState.serviceRunning = false;
        // A new Handler is used because the service handler was just cleared. This keeps
        // delayStopped true for 15,000 ms after a delayed stop and then resets it.
        new Handler().postDelayed(() -> AppState.delayStopped = false, 15000);
        CompatHelper.log(toString(), "Main service has stopped");
        // Clears the process-wide default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(null);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only proximity events are handled; events from the light sensor fall through without
        // effect.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distance = event.values[0];
            CompatHelper.log("proximity", String.valueOf(distance));

            // A reading under 1 counts as near, so 0 is near and 5 is far. A near reading releases
            // the wake lock and marks the service inactive and the sensor not ready; only with
            // proximityLockEnabled does it also black out the screen and lock the device.
            if (distance < 1) {
                wakeLock.release();
                AppState.active = false;
                AppState.sensorReady = false;
                if (proximityLockEnabled) {
                    setBlackOverlayVisible(true);
                    lockScreen();
                }
            } else {
                // A far reading hides the black overlay before any other step.
                setBlackOverlayVisible(false);

                // The first far reading after a near one marks the sensor ready, then handles
                // the same event once more.
                if (!AppState.sensorReady) {
                    AppState.sensorReady = true;
                    onSensorChanged(event);
                    return;
                }
                // The screen state is passed to ScreenReceiver only when proximity lock is off.
                if (!proximityLockEnabled) {
                    ScreenReceiver.updateScreenState(this, false);
                }

                AppState.active = true;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The settings are read on every start command, so a changed timeout takes effect on the
        // next start.
        Prefs.DoubleUnlockSettings settings = Prefs.getDoubleUnlockSettings(getApplicationContext());
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // The overlay is added once per instance. overlayParams stays non-null after a successful
        // add, so later start commands skip this block and only reset the inactivity clock and the
        // timer thread.
        if (overlayParams == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            } else {
                overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSPARENT);
            }
            if (intent != null) {
                // A start intent whose demo extra is true uses TYPE_SYSTEM_OVERLAY. Otherwise the
                // legacy case uses TYPE_TOAST and every other case uses the type chosen above; a
                // null intent skips the extra check.
                overlayParams.type = intent.getBooleanExtra("demo", false) ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : (CompatHelper.usesLegacyOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : windowType);
            } else {
                overlayParams.type = CompatHelper.usesLegacyOverlayType(getApplicationContext()) ? WindowManager.LayoutParams.TYPE_TOAST : windowType;
            }

            // Without overlay permission the settings screen is opened and overlayParams is
            // cleared, so the next start tries adding the overlay again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                overlayParams = null;
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The settings screen is started only if some activity can handle the intent.
                if (CompatHelper.canResolve(this, i)) {
                    startActivity(i);
                }
                return super.onStartCommand(intent, flags, startId);
            }


            // The overlay is added on the main thread here; the timer thread removes it by posting
            // through the handler.
            windowManager.addView(touchLayout, overlayParams);

        }

        // Each start command resets the inactivity clock, so the timeout counts from the latest
        // start.
        lastActivityTime = System.currentTimeMillis();


        String currentTime = settings.getTime();
        // No timer runs when the setting equals the R.string.time_alway text. Otherwise the
        // trimmed value must have a space after its first word, which is parsed as seconds: "30 s"
        // gives 30, so the thread fires 30,000 ms after lastActivityTime. A non-numeric first word
        // makes parseInt throw NumberFormatException.
        if (!currentTime.equals(getString(R.string.time_alway))) {
            if (currentTime.trim().indexOf(' ') > 0) {
                String str = currentTime.trim();
                int value = Integer.parseInt(str.split(" ")[0]);

                // Each start command starts a new polling thread, which replaces the previous one;
                // it ends after its timeout fires, when replaced or when the service is destroyed.
                timerThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        while (timerThread == this) {
                            long curTime = System.currentTimeMillis();
                            long delta = curTime - lastActivityTime;
                            // Once the elapsed time reaches the timeout, the thread performs the
                            // steps below and then returns, which ends it.
                            if (delta >= value * 1000) {

                                // Setting the pause preference makes MediaButtonIntentReciever
                                // treat double unlock as paused, so volume changes wake the screen
                                // again.
                                Prefs.setPauseDoubleScreen(getApplicationContext(), true);
                                PowerHelper.getInstance(getApplicationContext()).wakeScreen();
                                BrightnessManager brightnessManager = new BrightnessManager(getApplicationContext());
                                brightnessManager.restore(savedBrightness, savedBrightnessMode);
                                // Views are removed on the main thread, and only while attached.
                                handler.post(() -> {
                                    if (overlayParams != null && touchLayout.isAttachedToWindow()) {
                                        windowManager.removeView(touchLayout);
                                    }

                                    if (blackOverlayParams != null && blackOverlay.isAttachedToWindow()) {
                                        windowManager.removeView(blackOverlay);
                                    }
                                });

                                ComponentName deviceAdmin = new ComponentName(getApplicationContext(), LockNowReceiver.class);
                                DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

                                // Settings are applied and the device is locked only when
                                // LockNowReceiver is an active device admin; lockNowTriggered then
                                // records the lock for other components.
                                if (AdminHelper.isAdminActive(dpm, deviceAdmin)) {
                                    HomeActivity.applySettings(getApplicationContext());
                                    dpm.lockNow();
                                    ServiceControler.lockNowTriggered = true;
                                }

                                return;
                            }
                            try {
                                // Polls once per second, so the timeout fires up to about one
                                // second after it is reached.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                timerThread.start();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Swallows the IllegalArgumentException that Android throws for a receiver that is not
     * registered, so onCreate and onDestroy can unregister without tracking registration.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {

        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            //Receiver was not registered, that's okay.
        }

    }
}
