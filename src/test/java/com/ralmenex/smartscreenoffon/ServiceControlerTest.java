/*
 * Drives ServiceControler through Robolectric's service controller and checks its effect on the
 * other services, on the notification and on the device lock. Each test first writes settings
 * through Prefs, then creates the service or sends it UPDATE_SERVICE_ACTION so it reads them
 * again. Home presses are simulated with pressHome and judged with locked. Two timers are moved
 * back directly instead of waiting: lastLockTime on the service and lastPressTime on its
 * doubleHomeDetector.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralmenex.smartscreenoffon.services.FloatingLockService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;
import com.ralmenex.smartscreenoffon.services.ShakeDetectionService;
import com.ralmenex.smartscreenoffon.services.StarterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

import app.lock.NotificationHelper;
import app.lock.Prefs;
import app.smart.common.home.DoubleHomeDetector;

public class ServiceControlerTest extends AppTest {

    @Before
    public void notFirstRun() {
        Prefs.setOpenFirst(app, true);
    }

    /**
     * Only runs onCreate. Start commands are sent separately with withIntent and startCommand, so
     * creation on its own must apply the saved settings, as the first test checks.
     */
    private ServiceController<ServiceControler> create() {
        return Robolectric.buildService(ServiceControler.class).create();
    }

    @Test
    public void applyingSettingsStartsAndStopsTheServicesThatFollowThem() {
        // Four features are switched on. Creation must start exactly these three services, in this
        // order, and post the notification under NOTIFICATION_ID.
        Prefs.saveFloatingSettings(app, new Prefs.FloatingSettings(true, "", 6));
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_5)));
        Prefs.saveLacSettings(app, new Prefs.LacSettings(true, 4));
        Prefs.setNotificationTurnOff(app, true);
        ServiceController<ServiceControler> controller = create();
        assertEquals(Arrays.asList(FloatingLockService.class.getName(), StarterService.class.getName(), ShakeDetectionService.class.getName()),
                startedServices());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID));

        // Everything is switched off, with double unlock turned off through the pause flag rather
        // than its own settings. UPDATE_SERVICE_ACTION then makes the running controller apply the
        // settings again, with flags 0 and start id 1.
        Prefs.saveFloatingSettings(app, new Prefs.FloatingSettings(false, "", 6));
        Prefs.setPauseDoubleScreen(app, true);
        Prefs.saveLacSettings(app, new Prefs.LacSettings(false, 4));
        Prefs.setNotificationTurnOff(app, false);
        controller.withIntent(new Intent().setAction(ServiceControler.UPDATE_SERVICE_ACTION)).startCommand(0, 1);
        // The floating service is not stopped. Instead it is started with REMOVE_VIEW_ACTION,
        // reported as name#action, and this is the only start in this round. The other two
        // services show up as stopped, and the notification is cancelled.
        assertEquals(Arrays.asList(FloatingLockService.class.getName() + "#" + FloatingLockService.REMOVE_VIEW_ACTION), startedServices());
        List<String> stopped = stoppedServices();
        assertTrue(stopped.contains(StarterService.class.getName()));
        assertTrue(stopped.contains(ShakeDetectionService.class.getName()));
        assertNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID));
    }

    @Test
    public void twoHomePressesLockAtMostOnceInTwoSeconds() {
        // Locking needs device admin and double home. The pause flag is set first so the test can
        // see the lock clear it.
        grantAdmin();
        Prefs.setDoubleHome(app, true);
        Prefs.setPauseDoubleScreen(app, true);
        ServiceControler service = create().get();
        pressHome();
        assertFalse(locked());
        pressHome();
        // The second press locks the device, clears the pause flag, sets the static
        // lockNowTriggered and sends UPDATE_SERVICE_ACTION back to the controller itself.
        assertTrue(locked());
        assertFalse(Prefs.isPauseDoubleScreen(app));
        assertTrue(ServiceControler.lockNowTriggered);
        assertTrue(startedServices().contains(ServiceControler.class.getName() + "#" + ServiceControler.UPDATE_SERVICE_ACTION));

        // The shadow keyguard is unlocked again so locked() can become true a second time. A
        // double press right away still does nothing, because the last lock was under two seconds
        // ago.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceLocked(false);
        pressHome();
        pressHome();
        assertFalse(locked());
        // Moving lastLockTime back by 2001 ms puts it just past the two-second limit, so the next
        // double press locks again without the test sleeping.
        service.lastLockTime -= 2001;
        pressHome();
        pressHome();
        assertTrue(locked());
    }

    @Test
    public void turningDoubleHomeOffAfterSeveralSyncsOrStoppingTheControllerStopsIt() {
        grantAdmin();
        Prefs.setDoubleHome(app, true);
        ServiceController<ServiceControler> controller = create();
        Intent update = new Intent().setAction(ServiceControler.UPDATE_SERVICE_ACTION);
        // Two start commands are sent so the check covers a later sync, not just creation. Once
        // double home is turned off, home presses must not lock.
        controller.withIntent(update).startCommand(0, 1);
        Prefs.setDoubleHome(app, false);
        controller.withIntent(update).startCommand(0, 2);
        pressHome();
        pressHome();
        assertFalse(locked());

        // Turning the setting back on does not bring detection back by itself. A fresh controller
        // is created and destroyed at once, and home presses after that must still not lock.
        Prefs.setDoubleHome(app, true);
        create().destroy();
        pressHome();
        pressHome();
        assertFalse(locked());
    }

    @Test
    public void homePressesFarApartOrWithoutDeviceAdminDoNotLock() {
        // No grantAdmin here, so a double press must not lock.
        Prefs.setDoubleHome(app, true);
        ServiceControler service = create().get();
        pressHome();
        pressHome();
        assertFalse(locked());

        grantAdmin();
        // Admin is now granted and the lock timer is cleared. Moving lastPressTime back by
        // DOUBLE_PRESS_MS + 1 places the second press just outside the double-press window, so the
        // two presses count as singles.
        service.lastLockTime -= 2001;
        pressHome();
        service.doubleHomeDetector.lastPressTime -= DoubleHomeDetector.DOUBLE_PRESS_MS + 1;
        pressHome();
        assertFalse(locked());
    }
}
