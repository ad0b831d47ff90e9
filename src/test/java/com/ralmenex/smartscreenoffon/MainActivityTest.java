/*
 * Robolectric tests for the main screen, launched with the app's own launcher intent. They cover
 * the defaults written on first launch, the rights dialog and the requests it makes, closing when
 * a right is refused, and applying settings through ServiceControler with its lock notification.
 * They also cover the notification and open-to-lock switches, the shortcut, uninstall, rate and
 * share buttons, the rate dialog and the shake switch. Request codes 1980, 7, 71 and 123 tie each
 * result back to the right it asked for.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralmenex.smartscreenoffon.activity.LockNowActivity;
import com.ralmenex.smartscreenoffon.activity.MainActivity;
import com.ralmenex.smartscreenoffon.activity.SettingActivity;
import com.ralmenex.smartscreenoffon.activity.guide.GuideActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.lock.NotificationHelper;
import app.lock.Prefs;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        // Checks that the launcher intent resolves to MainActivity before building the activity
        // with that same intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * With these three granted and write settings left at its default, launch shows no rights
     * dialog, as the refusal test checks.
     */
    private void grantAllRights() {
        grantAdmin();
        ShadowSettings.setCanDrawOverlays(true);
        shadowApp().grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void firstLaunchWritesTheDefaultsOnceAndTheSwitchesShowThem() {
        MainActivity activity = launch();
        assertTrue(Prefs.isOpenFirst(app));
        // First-launch defaults: notification and floating on, volume unlock and shake off, and a
        // double-unlock time of time_30.
        assertTrue(activity.notificationSwitch.isChecked());
        assertTrue(activity.floatingSwitch.isChecked());
        assertFalse(activity.volumeUnlockSwitch.isChecked());
        assertFalse(activity.lockSwitch.isChecked());
        assertEquals(app.getString(R.string.time_30), Prefs.getDoubleUnlockSettings(app).getTime());
        assertNotNull(activity.findViewById(R.id.adView_container));

        Prefs.setNotificationTurnOff(app, false);
        // Launching again after turning notification off shows it off, so the defaults are not
        // written a second time.
        assertFalse(launch().notificationSwitch.isChecked());
    }

    @Test
    public void agreeingToTheRightsDialogAsksForEachRight() {
        // The write-settings op is marked errored so that its request is made too.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.setper), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        // Robolectric hands the requests back latest first.
        ShadowActivity shadow = shadowOf(activity);
        // Requests were made in the order 123, admin 1980, overlay 7, write settings 71, so the
        // first one read back is write settings.
        ShadowActivity.IntentForResult writeSettings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
        assertEquals(71, writeSettings.requestCode);
        // FLAG_ACTIVITY_NEW_TASK must be clear, because a request for result started in a new task
        // gets an immediate cancelled result.
        assertEquals(0, writeSettings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(7, overlay.requestCode);
        ShadowActivity.IntentForResult admin = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        assertEquals(1980, admin.requestCode);
        assertEquals(123, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusingOrComingBackWithoutARightClosesTheScreen() {
        MainActivity refused = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(refused.isFinishing());

        MainActivity cameBack = launch();
        // Coming back from the admin request (1980) with a cancel shows the perlock toast and
        // finishes.
        cameBack.onActivityResult(1980, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.perlock)));
        assertTrue(cameBack.isFinishing());

        grantAllRights();
        ShadowDialog.reset();
        MainActivity granted = launch();
        assertNull(ShadowDialog.getLatestDialog());
        // With all rights granted there is no dialog, and an OK result keeps the screen open.
        granted.onActivityResult(1980, Activity.RESULT_OK, null);
        assertFalse(granted.isFinishing());
    }

    @Test
    public void firstLaunchAppliesTheSavedSettingsAndPostsTheLockNotification() {
        grantAllRights();
        launch();
        // The first launch with all rights applies settings through ServiceControler with
        // CREATE_SERVICE_ACTION; creating that service then posts the lock notification.
        assertTrue(startedServices().contains(ServiceControler.class.getName() + "#" + ServiceControler.CREATE_SERVICE_ACTION));
        Robolectric.buildService(ServiceControler.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));
    }

    @Test
    public void settingsAndGuideButtonsOpenTheirScreensAndCloseThisOne() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btsetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = launch();
        activity.findViewById(R.id.btguide).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationSwitchPostsTheLockNotificationAndCancelsIt() {
        MainActivity activity = launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification is on by default, so the first click turns it off and no notification is
        // posted.
        activity.notificationSwitch.performClick();
        assertFalse(Prefs.isNotificationTurnOff(app));
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));

        activity.notificationSwitch.performClick();
        assertTrue(Prefs.isNotificationTurnOff(app));
        assertTrue(toasted(R.string.on_notification));
        Notification notification = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID);
        // The second click turns it back on; the posted notification is ongoing and its tap opens
        // LockNowActivity.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LockNowActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void openingTheAppWithOpenToLockCountsDownThenLocks() {
        Prefs.setOpenToLock(app, true);
        MainActivity activity = launch();
        // Four seconds of main-looper time covers the toasts for 3, 2 and 1 and the start that
        // follows; each toast text is the screenoffafter string, a space, the count, then "s "
        // with a trailing space.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int second = 3; second >= 1; second--) {
            assertTrue(ShadowToast.showedToast(app.getString(R.string.screenoffafter) + " " + second + "s "));
        }
        assertEquals(LockNowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningOpenToLockOffDuringTheCountdownStopsIt() {
        Prefs.setOpenToLock(app, true);
        MainActivity activity = launch();
        // Turning the switch off during the countdown shows off_opentounlock and cancels what is
        // left, so nothing starts and the screen stays open.
        activity.openAppSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(toasted(R.string.off_opentounlock));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createShortcutButtonPinsALockShortcut() {
        launch().createShortcutButton.performClick();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The pinned shortcut has id "shortcut_PIN" and opens LockNowActivity.
        assertEquals("shortcut_PIN", pinned.get(0).getId());
        assertEquals(LockNowActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void uninstallButtonDropsDeviceAdminAndOpensTheUninstaller() {
        grantAdmin();
        launch().uninstallButton.performClick();
        // Device admin must be dropped first, since the uninstaller is then started for the
        // package URI "package:<name>".
        assertFalse(policyManager().isAdminActive(new ComponentName(app, LockNowReceiver.class)));
        Intent uninstall = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebAndShareSendsTheLink() {
        String store = "details?id=" + app.getPackageName();
        MainActivity activity = launch();
        activity.findViewById(R.id.ratess).performClick();
        assertEquals("market://" + store, shadowApp().getNextStartedActivity().getDataString());

        activity.findViewById(R.id.sharess).performClick();
        Intent share = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the https store URL. With checkActivities on, the
        // market URI cannot be resolved, so the other rate button falls back to the web URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowApp().checkActivities(true);
        activity.findViewById(R.id.rates).performClick();
        assertEquals(web.getDataString(), shadowApp().getNextStartedActivity().getDataString());
    }

    @Test
    public void theRateDialogShowsOnLaunchWhenDue() {
        grantAllRights();
        // An install date 8 days back and 9 launches make the rate dialog due on this launch; all
        // rights are granted first so no rights dialog is shown over it.
        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - Duration.ofDays(8).toMillis())
                .putInt("rta_launch_times", 9).commit();
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Agreeing in the rate dialog opens the same market URI as the rate button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals("market://details?id=" + app.getPackageName(), shadowApp().getNextStartedActivity().getDataString());
    }

    @Test
    public void shakeSwitchSavesTheShakeSettingKeepingItsLevel() {
        Prefs.setOpenFirst(app, true);
        // Shake starts off with level 5, so the switch click has to turn it on and keep 5.
        Prefs.saveLacSettings(app, new Prefs.LacSettings(false, 5));
        MainActivity activity = launch();
        // This bare call is made only for its effect on the recorded starts, so the later check
        // sees the update sent by the switch.
        startedServices();
        activity.lockSwitch.performClick();
        assertTrue(Prefs.getLacSettings(app).isEnabled());
        assertEquals(5, Prefs.getLacSettings(app).getLevel());
        assertTrue(toasted(R.string.on_shakeunlock));
        assertTrue(startedServices().contains(ServiceControler.class.getName() + "#" + ServiceControler.UPDATE_SERVICE_ACTION));
    }
}
