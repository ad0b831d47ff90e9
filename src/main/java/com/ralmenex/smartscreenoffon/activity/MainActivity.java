/*
 * Serves as the settings screen, turning each switch into a saved preference in Prefs plus a
 * matching action: starting or stopping a service, or showing or cancelling a notification.
 * onCreate builds the layout and wires every control, then creates the device admin component and
 * policy manager. If rights are missing, it asks the user before opening the system screens
 * through checkPermissions. Each system screen is opened for a result, and onActivityResult closes
 * this screen when the user comes back without granting that right. With the open-to-lock
 * preference on, opening the screen starts a short countdown that ends in LockNowActivity.
 */
package com.ralmenex.smartscreenoffon.activity;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import app.brightness.CompatHelper;
import app.brightness.StartupHelper;
import app.lock.AdminHelper;
import app.lock.AppUninstaller;
import app.lock.NotificationHelper;
import app.lock.Prefs;
import app.lock.ShortcutHelper;

import com.kobakei.ratethisapp.RateThisApp;
import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.guide.GuideActivity;
import com.ralmenex.smartscreenoffon.ads.MyBaseMainActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.FloatingLockService;
import com.ralmenex.smartscreenoffon.services.ServiceControler;
import com.ralmenex.smartscreenoffon.services.VolumeUnlockService;

public class MainActivity extends MyBaseMainActivity {
    public Button createShortcutButton, uninstallButton;
    /**
     * Stays null until onCreate sets it after all the setup methods have run; checkPermissions and
     * onActivityResult read it together with policyManager, so they rely on onCreate having
     * reached that point.
     */
    public ComponentName adminComponent = null;
    public DevicePolicyManager policyManager = null;
    public Switch openAppSwitch;
    public Switch lockSwitch, notificationSwitch, floatingSwitch, volumeUnlockSwitch, screenOnOffSwitch;
    public Integer delaySeconds = 3;

    public StartupHelper startupHelper;

    static {
        // Runs once when the class loads, before any instance inflates a layout, so AppCompat can
        // load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Must run after setContentView, since findViewById only finds views in the inflated layout;
     * every setup method called after it reads the fields it fills.
     */
    private void initViews() {

        screenOnOffSwitch = findViewById(R.id.swonoff);
        createShortcutButton = findViewById(R.id.btcreateshortcut);
        createShortcutButton.setOnClickListener((View v) -> ShortcutHelper.createShortcut(MainActivity.this));
        uninstallButton = findViewById(R.id.btuninstall);
        uninstallButton.setOnClickListener(v -> AppUninstaller.uninstallApp(getApplicationContext()));
        // Finishing after opening them lets the next open build the switches afresh from the
        // saved settings.
        findViewById(R.id.btsetting).setOnClickListener(v -> { startActivity(new Intent(this, SettingActivity.class)); finish(); });
        findViewById(R.id.btguide).setOnClickListener(v -> { startActivity(new Intent(this, GuideActivity.class)); finish(); });
        notificationSwitch = findViewById(R.id.swNotificationView);
        floatingSwitch = findViewById(R.id.swFloating);
        volumeUnlockSwitch = findViewById(R.id.swUnlockValoum);
        lockSwitch = findViewById(R.id.swLac);
        openAppSwitch = findViewById(R.id.openapp);

    }

    private void setupLockSwitch() {


        // The saved value is applied before the listener is attached, so restoring the state does
        // not fire the listener.
        lockSwitch.setChecked(Prefs.getLacSettings(this).isEnabled());
        lockSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            // The saved level is kept; only the switch state changes.
            Prefs.saveLacSettings(this, new Prefs.LacSettings(checked, Prefs.getLacSettings(this).getLevel()));
            HomeActivity.applySettings(this);
            Toast.makeText(getApplicationContext(), getString(checked ? R.string.on_shakeunlock : R.string.off_shakeunlock), Toast.LENGTH_SHORT).show();
        });

    }

    private void setupOpenAppSwitch() {
        // Restoring the saved value before attaching the listener keeps the toasts from showing on
        // every launch.
        openAppSwitch.setChecked(Prefs.isOpenToLock(this));
        openAppSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                Prefs.setOpenToLock(this, true);
                Toast.makeText(getApplicationContext(), getString(R.string.on_opentounlock), Toast.LENGTH_SHORT).show();
            } else {
                Prefs.setOpenToLock(this, false);
                Toast.makeText(getApplicationContext(), getString(R.string.off_opentounlock), Toast.LENGTH_SHORT).show();

            }


        });
        // The countdown starts only if the preference was on when the screen opened; each tick and
        // the finish check it again. Turning the switch off mid-countdown therefore stops both the
        // toasts and the lock. With 3000 ms in steps of 1000 ms, the toasts read 3s, then 2s, and
        // so on, as secondsLeft drops by one per tick.
        if (Prefs.isOpenToLock(this)) {

            // Counts down before locking the screen when the app is opened
            new CountDownTimer(delaySeconds * 1000, 1000) {
                public int secondsLeft = delaySeconds;

                @Override
                public void onTick(long ms) {

                    if (Prefs.isOpenToLock(getApplicationContext())) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.screenoffafter) + " " + secondsLeft + "s ", Toast.LENGTH_LONG).show();
                        secondsLeft--;

                    }

                }

                @Override
                public void onFinish() {


                    if (Prefs.isOpenToLock(getApplicationContext())) {
                        startActivity(new Intent(MainActivity.this, LockNowActivity.class));
                        // Finishing after starting LockNowActivity removes the settings screen
                        // from the back stack, so it is not shown again behind the lock screen.
                        finish();
                        secondsLeft = delaySeconds;


                    }
                }


            }.start();
        }
    }

    private void setupRateAndShare() {


        ImageView rateImage = findViewById(R.id.rates);
        ImageView shareImage = findViewById(R.id.shares);
        Button rateButton = findViewById(R.id.ratess);
        Button shareButton = findViewById(R.id.sharess);


        rateImage.setOnClickListener(v -> {

            try {
                // The market URI opens an installed store app. If no activity handles it,
                // ActivityNotFoundException is caught and the same package id is opened as a web
                // page instead.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e1) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getPackageName())));

            }
        });
        shareImage.setOnClickListener(v -> {

            // ACTION_SEND with text/plain lets any app that accepts plain text receive the store
            // link for this package.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=" + getPackageName());
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        });


        // The text buttons call performClick on the matching image, so each pair shares one click
        // handler.
        rateButton.setOnClickListener(v -> rateImage.performClick());

        shareButton.setOnClickListener(v -> shareImage.performClick());


    }

    private void setupVolumeSwitch() {
        volumeUnlockSwitch.setChecked(Prefs.isVolumeOn(this));
        // The saved flag and the running VolumeUnlockService are changed together on each toggle,
        // keeping the preference and the service in step.
        volumeUnlockSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                Prefs.setVolume(MainActivity.this, true);
                startService(new Intent(MainActivity.this, VolumeUnlockService.class));
                Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
            } else {
                Prefs.setVolume(MainActivity.this, false);
                stopService(new Intent(MainActivity.this, VolumeUnlockService.class));
                Toast.makeText(getApplicationContext(), getString(R.string.off_lockvolumn), Toast.LENGTH_SHORT).show();
            }


        });


    }

    private void onSetupDone() {
        // Applies the saved settings when the app opens: notification, floating lock, double
        // tap, shake, volume key and double Home.
        startService(new Intent(this, ServiceControler.class).setAction(ServiceControler.CREATE_SERVICE_ACTION));
    }

    private void setupFloatingSwitch() {
        // If the floating lock was saved as enabled, the service is started whenever this screen
        // opens, not only when the switch is toggled.
        if (Prefs.getFloatingSettings(this).isEnabled()) {
            startService(new Intent(this, FloatingLockService.class));
        }


        floatingSwitch.setChecked(Prefs.getFloatingSettings(this).isEnabled());

        floatingSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {

            if (checked) {
                // The enabled setting is saved only when checkOverlayPermission returns true.
                // Otherwise it opens the overlay settings screen; a return with the right saves it
                // in onActivityResult with code 7, and one without finishes the activity. The
                // service start below runs in both cases and shows nothing without the right.
                if (checkOverlayPermission()) {
                    saveFloatingEnabled(true);
                }
                startService(new Intent(MainActivity.this, FloatingLockService.class));

                Toast.makeText(this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();

            } else {
                saveFloatingEnabled(false);
                stopService(new Intent(MainActivity.this, FloatingLockService.class));
                Toast.makeText(this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
            }


        });


    }

    /** Only "enabled" changes; the widget's time and level stay as saved. */
    private void saveFloatingEnabled(boolean enabled) {
        Prefs.FloatingSettings floatingSettings = Prefs.getFloatingSettings(this);
        floatingSettings.setEnabled(enabled);
        Prefs.saveFloatingSettings(this, floatingSettings);
    }

    private void setupNotificationSwitch() {
        // Checking saves the flag and then posts the notification through NotificationHelper;
        // unchecking saves the flag and cancels it.
        notificationSwitch.setChecked(Prefs.isNotificationTurnOff(this));
        notificationSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {

            // Save it
            if (checked) {

                Prefs.setNotificationTurnOff(this, true);
                NotificationHelper.showNotification(MainActivity.this);
                Toast.makeText(getApplicationContext(), getString(R.string.on_notification), Toast.LENGTH_SHORT).show();
            } else {
                Prefs.setNotificationTurnOff(this, false);
                NotificationHelper.cancelNotification(MainActivity.this);
                Toast.makeText(getApplicationContext(), getString(R.string.off_notification), Toast.LENGTH_SHORT).show();
            }


        });


    }

    private void checkPermissions() {
        // The phone state request is made only on Marshmallow or later, where runtime permissions
        // exist, and only when CompatHelper reports it is needed.
        if (CompatHelper.isMarshmallowOrLater() && CompatHelper.needsPhoneStatePermission(this)) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {


                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},

                        123);

            }


        }


        // Admin, overlay and write-settings requests are made one after another. Each may open its
        // own system screen, and each result comes back separately to onActivityResult under its
        // own request code.
        AdminHelper.requestAdmin(this, policyManager, adminComponent);
        checkOverlayPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            boolean settingsCanWrite = Settings.System.canWrite(getApplicationContext());

            if (!settingsCanWrite) {
                // If do not have then open the Can modify system settings panel. It opens in this
                // task, so its result comes back only when the user returns.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 71);
            }


        }
    }

    /**
     * Returns true below Marshmallow, where overlay drawing is granted at install, or when the
     * right is already held. Otherwise it opens the settings screen with request code 7 and
     * returns false at once, before the user acts, so false means not yet granted.
     */
    public boolean checkOverlayPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 7);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1980: device admin activation request
        if (requestCode == AdminHelper.REQUEST_CODE_ADD_ADMIN) {
            // Each branch checks the actual current state instead of resultCode, then shows a
            // toast and finishes the activity if that right is still missing.
            if (!AdminHelper.isAdminActive(policyManager, adminComponent)) {
                Toast.makeText(this, getString(R.string.perlock), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode == 7) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, getString(R.string.perfloading), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (floatingSwitch.isChecked()) {
                    // The switch was turned on while the right was missing: save and show it now.
                    saveFloatingEnabled(true);
                    startService(new Intent(this, FloatingLockService.class));
                }
            }
        }

        if (requestCode == 71) {
            if (CompatHelper.isMarshmallowOrLater()) {
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Toast.makeText(this, getString(R.string.persyste), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built from the application context and initialised before the layout is
        // set.
        startupHelper = new StartupHelper(getApplicationContext());
        startupHelper.init();
        setContentView(R.layout.activity_main);


        initViews();
        setupNotificationSwitch();
        setupFloatingSwitch();
        setupVolumeSwitch();
        setupLockSwitch();
        onSetupDone();
        setupRateAndShare();
        setupOpenAppSwitch();
        // LockNowReceiver is named as the device admin receiver that AdminHelper checks and
        // requests.
        adminComponent = new ComponentName(this, LockNowReceiver.class);
        policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            // Example: admin active and overlay granted but READ_PHONE_STATE denied makes the
            // condition true, so the dialog appears. Only all three granted skips it.
            if (!(AdminHelper.isAdminActive(policyManager, adminComponent) && Settings.canDrawOverlays(this)) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.setper));
                // Add the buttons
                builder.setNegativeButton(getString(R.string.agree), (dialog, id) -> checkPermissions());
                builder.setPositiveButton(getString(R.string.no), (dialog, id) -> finish());
                builder.setCancelable(false);
                builder.show();

            }

        } else {


            // Overlay drawing is not checked below Marshmallow because it is granted at install
            // there. Only the admin state and the phone state permission decide whether the dialog
            // appears.
            if (!AdminHelper.isAdminActive(policyManager, adminComponent) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {


                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.setper));
                // Add the buttons
                builder.setNegativeButton(getString(R.string.agree), (dialog, id) -> checkPermissions());
                builder.setPositiveButton(getString(R.string.no), (dialog, id) -> finish());
                builder.setCancelable(false);
                builder.show();

            }
        }


        // onCreate must be called before showRateDialogIfNeeded. Any exception from showing the
        // dialog is caught, so the rating prompt cannot stop startup.
        RateThisApp.onCreate(this);
        try {
            RateThisApp.showRateDialogIfNeeded(this);
        } catch (Exception ignored) {


        }
    }

}
