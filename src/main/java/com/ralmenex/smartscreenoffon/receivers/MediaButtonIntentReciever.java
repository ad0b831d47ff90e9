/*
 * Wakes and unlocks the screen when the volume changes, provided double unlock is disabled or
 * paused and volume wake is turned on; when double unlock is active and not paused, it stops
 * DoubleTapService instead. ServiceControler.lastWakeTime is shared across broadcasts, so a burst
 * of volume changes within two seconds causes a single wake.
 */
package com.ralmenex.smartscreenoffon.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.lock.Prefs;
import app.common.config.service.LockServiceState;

import com.ralmenex.smartscreenoffon.services.DoubleTapService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

public class MediaButtonIntentReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {

            // Only the volume-changed broadcast that carries extras is handled; every other action
            // is ignored.
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") && intent.getExtras() != null) {
                if (!Prefs.getDoubleUnlockSettings(context).getEnabled() || Prefs.isPauseDoubleScreen(context)) {
                    if (Prefs.isVolumeOn(context)) {
                        long currentTime = System.currentTimeMillis();
                        // Debounce: a wake happens only when more than 2000 ms have passed since
                        // the last recorded wake, so a change 1500 ms after a wake is ignored.
                        if (currentTime - ServiceControler.lastWakeTime > 2000) {
                            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; releasing
                            // it straight away lets the screen time out as usual.
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                            kl.disableKeyguard();
                            // The keyguard is disabled for this wake and handed to
                            // ServiceControler, which re-enables it once the screen turns off.
                            ServiceControler.reenableKeyguardOnScreenOff(context, kl);
                            wl.acquire();
                            wl.release();
                            if (Prefs.isPauseDoubleScreen(context) || !Prefs.getDoubleUnlockSettings(context).getEnabled()) {
                                // The preferences are read again here, and the lock service is
                                // switched on whenever double unlock is paused or disabled.
                                LockServiceState.setEnabled(context, true);
                            }

                            ServiceControler.lastWakeTime = currentTime;
                        }
                    }
                } else {
                    context.stopService(new Intent(context.getApplicationContext(), DoubleTapService.class));
                }
            }


        }
    }
}
