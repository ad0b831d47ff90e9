/*
 * Robolectric tests of the volume-unlock feature: the main screen's switch saves the setting and
 * starts VolumeUnlockService, whose player must keep looping; volume-change broadcasts wake the
 * screen through a wake lock, throttled by the static ServiceControler.lastWakeTime; and
 * ServiceControler must keep its silent player and a receiver running across update intents. Each
 * test writes Prefs first, then drives broadcasts or service start commands, and calls idleMain
 * after each broadcast so that the main-looper work has run before the assertions.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.PowerManager;

import com.ralmenex.smartscreenoffon.activity.MainActivity;
import com.ralmenex.smartscreenoffon.receivers.MediaButtonIntentReciever;
import com.ralmenex.smartscreenoffon.services.DoubleTapService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;
import com.ralmenex.smartscreenoffon.services.VolumeUnlockService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

import app.lock.Prefs;

public class VolumeUnlockTest extends AppTest {
    private static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";

    private void pressVolumeKey() {
        // Sends the volume-change broadcast with a stream-type extra, then idles the main looper
        // so the receiver has finished before the caller checks wake locks or services.
        app.sendBroadcast(new Intent(VOLUME_CHANGED).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
        idleMain();
    }

    @Test
    public void mainSwitchRunsTheSilentLoopingPlayer() {
        Prefs.setOpenFirst(app, true);
        Robolectric.buildActivity(MainActivity.class).setup().get().volumeUnlockSwitch.performClick();
        assertTrue(Prefs.isVolumeOn(app));
        assertTrue(toasted(R.string.on_lockvolumn));
        assertTrue(startedServices().contains(VolumeUnlockService.class.getName()));

        VolumeUnlockService service = Robolectric.buildService(VolumeUnlockService.class).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());
    }

    @Test
    public void theServiceTurnsThePlayerOnAgainAfterTurningItOff() {
        ServiceController<VolumeUnlockService> controller = Robolectric.buildService(VolumeUnlockService.class).create().startCommand(0, 1);
        // EMULATE makes the shadow player fail on calls made in the wrong state, as a real
        // MediaPlayer would, so the later start commands only pass if the service moves the player
        // through valid states back to playing.
        shadowOf(controller.get().player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.startCommand(0, 2);
        controller.startCommand(0, 3);
        assertTrue(controller.get().player.isPlaying());
    }

    @Test
    public void aVolumeChangeWakesTheScreenAtMostOnceInTwoSeconds() {
        Prefs.setVolume(app, true);
        pressVolumeKey();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The lock was taken exactly once and is no longer held afterwards.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        // The keyguard lock is off after the wake, and a screen-off broadcast turns it back on.
        assertFalse(new ShadowKeyguardManager.ShadowKeyguardLock().isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMain();
        assertTrue(new ShadowKeyguardManager.ShadowKeyguardLock().isEnabled());

        pressVolumeKey();
        // A second press straight away is inside the throttle window, so no new wake lock is
        // created.
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());

        // Moving the last wake time 2001 ms into the past puts it just outside a two-second
        // window, so the next press wakes the screen again.
        ServiceControler.lastWakeTime -= 2001;
        pressVolumeKey();
        assertNotSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void withDoubleUnlockActiveTheVolumeKeyOnlyEndsTheBlackScreen() {
        Prefs.setVolume(app, true);
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_alway)));
        pressVolumeKey();
        // With double unlock set to always, the key stops DoubleTapService and takes no wake lock
        // at all.
        assertTrue(stoppedServices().contains(DoubleTapService.class.getName()));
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // Once the double-tap screen is paused, the same key press takes the ordinary wake path.
        Prefs.setPauseDoubleScreen(app, true);
        pressVolumeKey();
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
    }

    @Test
    public void appliedSettingsKeepThePlayerAndTheVolumeReceiverRunning() {
        Prefs.setOpenFirst(app, true);
        Prefs.setVolume(app, true);
        // Baseline count taken before the service exists, so the next assertion shows that
        // creating the service registers exactly one more receiver.
        int manifestReceivers = volumeReceivers();
        ServiceController<ServiceControler> controller = Robolectric.buildService(ServiceControler.class).create();
        assertTrue(controller.get().silentPlayer.isPlaying());
        assertEquals(manifestReceivers + 1, volumeReceivers());

        shadowOf(controller.get().silentPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Intent update = new Intent().setAction(ServiceControler.UPDATE_SERVICE_ACTION);
        // Turning the setting off and then on again through two update intents must leave the
        // player playing; because EMULATE is set, a restart in an invalid state would show up
        // here.
        Prefs.setVolume(app, false);
        controller.withIntent(update).startCommand(0, 1);
        Prefs.setVolume(app, true);
        controller.withIntent(update).startCommand(0, 2);
        assertTrue(controller.get().silentPlayer.isPlaying());
    }

    /**
     * Counts only the receivers for the volume action that are MediaButtonIntentReciever
     * instances, so other receivers for the same action do not change the result.
     */
    private int volumeReceivers() {
        int count = 0;
        for (BroadcastReceiver receiver : shadowApp().getReceiversForIntent(new Intent(VOLUME_CHANGED))) {
            if (receiver instanceof MediaButtonIntentReciever) {
                count++;
            }
        }
        return count;
    }
}
