/*
 * Applies the stored settings when the service is created and again on each update request: it
 * first shows or cancels the notification, then starts or stops the companion services to match
 * the preferences. syncServices drives FloatingLockService, StarterService and
 * ShakeDetectionService. While volume wake is on, it also keeps a muted looping player alive, plus
 * a volume-change receiver on Android O and later. It also runs a double-home detector that locks
 * the device through the device policy manager. ShakeDetectionService reads the static
 * lockNowTriggered flag and updates lastWakeTime for its wake throttle.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import app.smart.common.home.DoubleHomeDetector;
import app.lock.AdminHelper;
import app.lock.NotificationHelper;
import app.lock.Prefs;
import app.common.config.service.LockServiceState;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.HomeActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.receivers.MediaButtonIntentReciever;

public class ServiceControler extends Service  {

    public static final String CREATE_SERVICE_ACTION = "create_service";
    public static final String UPDATE_SERVICE_ACTION = "update_service";


    public MediaPlayer silentPlayer = null;
    public DoubleHomeDetector doubleHomeDetector = null;
    public MediaButtonIntentReciever volumeReceiver = null;
    public static int startCount = 1;
    /**
     * Set after a double-home lock. ShakeDetectionService only wakes the screen on a shake while
     * this is true.
     */
    public static boolean lockNowTriggered = false;
    /**
     * Time of the last accepted double-home detection, used to drop repeats within two seconds.
     */
    public long lastLockTime = 0;

    /**
     * Static so ShakeDetectionService can read and write it for its two-second wake throttle.
     */
    public static long lastWakeTime = 0;
    /**
     * Action of the latest start intent. It stays null until a start with an action arrives and is
     * cleared in onDestroy. syncServices uses it to decide whether to send a widget removal.
     */
    public String lastAction=null;

    public Context appContext;

    /**
     * Runs on every settings apply, so each branch either replaces, restarts or leaves running
     * what an earlier sync set up.
     */
    private void syncServices() {
        if (Prefs.getFloatingSettings(this).isEnabled()) {
            startService(new Intent(appContext, FloatingLockService.class));
        } else {
            // A removal intent goes out only after some start action has arrived. The first sync
            // from onCreate, with lastAction still null, never starts FloatingLockService just to
            // hide a widget.
            if (lastAction!=null) {
                Intent intent = new Intent(this, FloatingLockService.class);
                intent.setAction(FloatingLockService.REMOVE_VIEW_ACTION);
                startService(intent);
            }
        }

        if (Prefs.getDoubleUnlockSettings(appContext).getEnabled() && !Prefs.isPauseDoubleScreen(appContext)) {
            // Stopping before starting sends StarterService through onDestroy and onCreate.
            // onCreate is where it reads the double-unlock setting and registers its listener; a
            // plain start on a running instance would only reach onStartCommand.
            Intent intent2 = new Intent(getApplicationContext(), StarterService.class);
            stopService(intent2);
            startService(intent2);
        } else {
            stopService(new Intent(getApplicationContext(), StarterService.class));

        }

        if (Prefs.getLacSettings(appContext).isEnabled())
            startService(new Intent(appContext, ShakeDetectionService.class));
        else
            stopService(new Intent(appContext, ShakeDetectionService.class));

        if (Prefs.isVolumeOn(appContext)) {
            startSilentSound();
            // On Android O and later each sync replaces the registered receiver with a new one.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
                if (volumeReceiver != null) appContext.unregisterReceiver(volumeReceiver);
                volumeReceiver = new MediaButtonIntentReciever();
                appContext.registerReceiver(volumeReceiver, intentFilter);
            }
        }
        else
            stopSilentSound();

        if (Prefs.isDoubleHome(appContext)) {
            // Each sync with double-home on stops the previous detector, then creates and starts a
            // new one.
            if (doubleHomeDetector != null) doubleHomeDetector.stop();
            doubleHomeDetector = new DoubleHomeDetector(ServiceControler.this);
            doubleHomeDetector.setListener(new DoubleHomeDetector.Listener() {
                @Override
                public void onDetected() {
                    // Example: after a lock accepted at 10,000 ms, a detection at 11,500
                    // (difference 1,500) is ignored and one at 12,500 (difference 2,500) goes
                    // through.
                    long now = System.currentTimeMillis();

                    // Ignore repeated triggers within two seconds
                    if(now-lastLockTime > 2000) {

                        ComponentName compName = new ComponentName(appContext, LockNowReceiver.class);
                        DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

                        // lockNow needs LockNowReceiver to be an active device admin. Without it
                        // no state changes and the device is not locked.
                        if (AdminHelper.isAdminActive(mDPM, compName)) {

                            // Before locking, the lock service state is turned off, the
                            // double-screen pause is cleared and settings are re-applied through
                            // HomeActivity. After lockNow, lockNowTriggered is set so a later
                            // shake can wake the screen.
                            LockServiceState.setEnabled(appContext, false);

                            Prefs.setPauseDoubleScreen(appContext, false);

                            HomeActivity.applySettings(appContext);
                                mDPM.lockNow();
                                    lockNowTriggered = true;
                                }

                        // The timestamp is updated for every detection past the throttle, even
                        // when admin rights were missing and nothing was locked.
                        lastLockTime = now;
                    }

                }
            });
            doubleHomeDetector.start();
        } else if (doubleHomeDetector !=null){
            // With double home off, the old detector is stopped but the reference is kept.
            doubleHomeDetector.stop();

        }

    }

    /** The lock screen lifted by a volume or shake wake comes back when the screen next goes off. */
    public static void reenableKeyguardOnScreenOff(Context context, KeyguardManager.KeyguardLock keyguardLock) {
        // Registered on the application context rather than the caller's. The receiver unregisters
        // itself on the first screen-off, so each call re-enables the keyguard once.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keyguardLock.reenableKeyguard();
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    // Loops a muted sound so volume key presses can be received
    private void startSilentSound(){
        // The player is created when missing and reused until stopSilentSound releases it.
        if (silentPlayer ==null) {
            silentPlayer = MediaPlayer.create(this, R.raw.sound);
            silentPlayer.setVolume(0, 0);
            silentPlayer.setLooping(true);
            silentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // A reused player that is already playing is left alone, so repeated syncs don't restart
        // the loop.
        if (!silentPlayer.isPlaying())
            silentPlayer.start();


    }

    private void stopSilentSound(){
        if (silentPlayer !=null) {
            silentPlayer.release();
            silentPlayer = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind. The service is controlled only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // appContext must be set before applySettings, because syncServices uses it for most
        // starts, stops and receiver registration.
        appContext = getApplicationContext();
        applySettings();

    }

    private void applySettings() {

        // On every apply, the notification is updated first and the services are synced
        // afterwards.
        if (Prefs.isNotificationTurnOff(this))
            NotificationHelper.showNotification(this);
        else
            NotificationHelper.cancelNotification(this);
        syncServices();
    }


    @Override
    public void onDestroy() {

        // Tears down the player, detector and volume receiver that syncServices may have created.
        stopSilentSound();
        if (doubleHomeDetector != null) doubleHomeDetector.stop();
        if (volumeReceiver != null) appContext.unregisterReceiver(volumeReceiver);
        lastAction = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent!=null && intent.getAction()!=null) {
            // Every action is recorded, but only UPDATE_SERVICE_ACTION re-applies settings. Any
            // other action is just stored here.
            lastAction = intent.getAction();
            if (lastAction!=null && lastAction.equals(UPDATE_SERVICE_ACTION)) {
                // stopForeground(false) leaves foreground mode but keeps the current notification,
                // which applySettings then shows or cancels.
                this.stopForeground(false);
                applySettings();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
