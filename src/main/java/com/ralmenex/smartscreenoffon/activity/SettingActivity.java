/*
 * Runs the settings screen for the lock features: four switches (notification, double home, open
 * app to lock, volume key) and rows that open dialogs for the floating widget, screen-on and
 * screen-off sound, shake unlock and double-tap unlock. Changes are written through Prefs, and
 * most are then pushed out with HomeActivity.applySettings. Turning on volume key, shake or double
 * tap can pass two gates first: a note dialog shown until Prefs.isShowNotifiOpenScreen is set,
 * then a warning when canEnableMode finds another of those three modes already on. The volume-key
 * switch is also flipped from code, so switchSilentFlags and suppressVolumeKey let its listener
 * tell those calls apart from user toggles. EventBus is registered from onStart to onStop so that
 * sticky VibrateEvents can vibrate the device while the shake dialog is open.
 */
package com.ralmenex.smartscreenoffon.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.brightness.StartupHelper;
import app.common.config.service.LockServiceState;
import app.common.config.service.VibrateEvent;
import app.core.MotionDetector;
import app.core.PreferenceHelper;
import app.lock.NotificationHelper;
import app.lock.Prefs;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.ads.MyBaseActivityWithAds;
import com.ralmenex.smartscreenoffon.services.FloatingLockService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is itself the click listener for every row and the check listener for the four main
 * switches, so onClick and onCheckedChanged both dispatch on the view id.
 */
public class SettingActivity extends MyBaseActivityWithAds implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Built from the application context and initialised in onCreate before the layout is
     * inflated.
     */
    public StartupHelper settingsHelper;
    public LinearLayout touchNotifiLayout, doubleHomeLayout, openAppToLockLayout, soundOffLayout, soundOnLayout,
            shakeOnLayout, doubleTapOnLayout, showWidgetLayout, volumeKeyLayout;
    public Switch switchTouchNotifi, switchDoubleHome, switchOpenAppToLock, switchVolumeKey;
    public ImageView backButton;
    /**
     * These codes name dialog flows, not activity results: they are passed to canEnableMode,
     * showNoteDialog and showManyFunctionsDialog. REQUEST_VOLUME_KEY is the path started by
     * toggling the switch. REQUEST_VOLUME_KEY_CONFIRM comes from a click on the volume row while
     * the note is unseen, or from switching the switch on past the warning check.
     */
    public final int REQUEST_VOLUME_KEY=100;
    public final int REQUEST_VOLUME_KEY_CONFIRM=1001;
    public final int REQUEST_SHAKE =101;
    public final int REQUEST_DOUBLE_TAP=102;
    /**
     * True only while the shake dialog shows shake unlock as enabled. Together with
     * shakeSettingOpen it decides whether onVibrateRequest vibrates. The sound dialog's and the
     * shake dialog's callbacks reset it.
     */
    public boolean vibrateOnShake = false;
    /**
     * One-shot skip flags for the switch listener, indexed 0 notification, 1 double home, 2 open
     * app to lock, 3 volume key. A 1 makes the next onCheckedChanged for that switch clear the
     * flag and return without saving.
     */
    public int[]switchSilentFlags=new int[4];
    /**
     * Set just before code flips switchVolumeKey, so the listener call that follows skips the
     * dialog it would otherwise show. The listener clears it again in the branch that consumes it.
     */
    public boolean suppressVolumeKey=false;
    /**
     * True from just before the shake dialog is shown until its callback runs. onVibrateRequest
     * drops events while it is false.
     */
    public boolean shakeSettingOpen = false;
    static {
        // Lets vector drawables be loaded from resources through the support library on older
        // platforms. It runs once when the class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Receives true when the negative (alternate) button is pressed, and false for the positive
     * button or for a cancel through the back key. Each caller gives the value its own meaning.
     */
    public interface DialogResultCallback {
        void onResult(boolean doBack);
    }

    public static final boolean DEBUG = false;

    public static final int MAX_SENSITIVITY = 4;

    public SettingActivity() {
    }

    /**
     * Returns true below Android M or when overlay permission is already granted. Otherwise it
     * opens the system overlay-permission screen for this package with request code 7 and returns
     * false, and onActivityResult handles the user's answer.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            return true;
        }
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 7);
        return false;
    }

    /**
     * Returns true only when the requested mode is off and at least one of the other two modes
     * (double unlock, volume key, shake) is on. For example, with volume off and shake on,
     * REQUEST_VOLUME_KEY gives true and the caller shows the many-functions warning.
     * REQUEST_VOLUME_KEY_CONFIRM and any other code fall through to false.
     */
    private boolean canEnableMode(int modesToEnable) {
        boolean doubleUnlockEnabled = Prefs.getDoubleUnlockSettings(this).getEnabled();
        boolean volumeOn = Prefs.isVolumeOn(this);
        boolean lacMoMayEnabled = Prefs.getLacSettings(this).isEnabled();
        switch (modesToEnable) {
            case REQUEST_VOLUME_KEY: // Bật chế độ Volume Key
                if(!volumeOn && (doubleUnlockEnabled || lacMoMayEnabled)) {
                    // Nếu Volume Key chưa bật và Double Unlock hoặc Lắc mở máy đang bật
                    return true;
                }
                break;
            case REQUEST_SHAKE: // Bật chế độ Lắc mở máy
                // Nếu Double Unlock hoặc Volume Key đang bật và Lắc mở máy chưa bật
                if(!lacMoMayEnabled && (doubleUnlockEnabled || volumeOn)) {
                    return true;
                }
                break;
            case REQUEST_DOUBLE_TAP: // Bật chế độ Double Unlock
                if(!doubleUnlockEnabled && (volumeOn || lacMoMayEnabled)) {
                    // Nếu Double Unlock chưa bật và Volume Key hoặc Lắc mở máy đang bật
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Loads the four switch states from Prefs. Before checking a switch, it sets that switch's
     * switchSilentFlags entry to 1 when the stored value is true, so the listener call caused by
     * setChecked(true) saves nothing and shows no toast.
     */
    private void syncSwitchStates() {
        boolean volumeKeyOn = Prefs.isVolumeOn(this);
        boolean doubleHomeOn = Prefs.isDoubleHome(this);
        boolean openToLockOn = Prefs.isOpenToLock(this);
        boolean notifiTurnOffOn = Prefs.isNotificationTurnOff(this);
        if(notifiTurnOffOn) {
            switchSilentFlags[0] = 1;
        } else switchSilentFlags[0] = 0;
        if(doubleHomeOn) {
            switchSilentFlags[1] = 1;
        } else switchSilentFlags[1] = 0;
        if(openToLockOn) {
            switchSilentFlags[2] = 1;
        } else switchSilentFlags[2] = 0;
        if(volumeKeyOn) {
            switchSilentFlags[3] = 1;
        } else switchSilentFlags[3] = 0;
        // The flags must be set before these calls, because setChecked on a switch whose state
        // changes calls onCheckedChanged at once.
        switchTouchNotifi.setChecked(notifiTurnOffOn);
        switchDoubleHome.setChecked(doubleHomeOn);
        switchOpenAppToLock.setChecked(openToLockOn);
        switchVolumeKey.setChecked(volumeKeyOn);
    }

    /**
     * Must run after setContentView so that findViewById finds the views. Listeners are attached
     * before syncSwitchStates so that the flags it sets catch the calls its setChecked triggers.
     */
    private void bindViews() {
        backButton = findViewById(R.id.btnBackSetting);
        touchNotifiLayout = findViewById(R.id.layoutTouchNotifi);
        showWidgetLayout = findViewById(R.id.layoutShowWidget);
        doubleHomeLayout = findViewById(R.id.layoutDoubleHome);
        openAppToLockLayout = findViewById(R.id.layoutOpenAppToLock);
        soundOffLayout = findViewById(R.id.settingSoundOff);
        volumeKeyLayout = findViewById(R.id.layoutVolumeKey);
        shakeOnLayout = findViewById(R.id.layoutShakeOn);
        doubleTapOnLayout = findViewById(R.id.layoutDoubleTabOn);
        soundOnLayout = findViewById(R.id.settingSoundOn);
        switchTouchNotifi = findViewById(R.id.swTouchNotifi);
        switchDoubleHome = findViewById(R.id.swDoubleHome);
        switchOpenAppToLock = findViewById(R.id.swOpenAppToLock);
        switchVolumeKey = findViewById(R.id.swVolumeKey);
        backButton.setOnClickListener(this);
        touchNotifiLayout.setOnClickListener(this);
        showWidgetLayout.setOnClickListener(this);
        doubleHomeLayout.setOnClickListener(this);
        openAppToLockLayout.setOnClickListener(this);
        soundOffLayout.setOnClickListener(this);
        volumeKeyLayout.setOnClickListener(this);
        shakeOnLayout.setOnClickListener(this);
        doubleTapOnLayout.setOnClickListener(this);
        soundOnLayout.setOnClickListener(this);

        switchTouchNotifi.setOnCheckedChangeListener(this);
        switchDoubleHome.setOnCheckedChangeListener(this);
        switchOpenAppToLock.setOnCheckedChangeListener(this);
        switchVolumeKey.setOnCheckedChangeListener(this);

        syncSwitchStates();
    }

    /**
     * Writes the default values: sound on and sound off without vibration and with the am_im_lang
     * sound; floating widget on with time_alway and level 6; notification flag on; shake off at
     * level 4; double unlock off with time_30. It then starts FloatingLockService. It is static
     * and needs only a Context, so no activity instance is required.
     */
    public static void resetDefaultSettings(Context context) {
        Prefs.SoundVibrateSettings soundVibrateSettingsOn = new Prefs.SoundVibrateSettings(false, context.getString(R.string.am_im_lang));
        Prefs.saveSoundVibrate(context, soundVibrateSettingsOn, true);
        Prefs.SoundVibrateSettings soundVibrateSettingsOff = new Prefs.SoundVibrateSettings(false, context.getString(R.string.am_im_lang));
        Prefs.saveSoundVibrate(context, soundVibrateSettingsOff, false);
        Prefs.FloatingSettings floatingSettings = new Prefs.FloatingSettings(true, context.getString(R.string.time_alway), 6);
        Prefs.saveFloatingSettings(context, floatingSettings);
        Prefs.setNotificationTurnOff(context, true);
        Prefs.LacSettings lacSettings = new Prefs.LacSettings(false, 4);
        Prefs.saveLacSettings(context, lacSettings);
        Prefs.DoubleUnlockSettings doubleUnlockSettings = new Prefs.DoubleUnlockSettings(Boolean.FALSE, context.getString(R.string.time_30));
        Prefs.saveDoubleUnlock(context, doubleUnlockSettings);
        Intent lockScreenServiceIntent = new Intent(context, FloatingLockService.class);
        context.startService(lockScreenServiceIntent);
    }

    /**
     * Builds and shows a dialog in which each null argument leaves out its part. The negative
     * button reports true and the positive one reports false. The dialog is returned so callers
     * can dismiss it from their own in-view buttons or replace its cancel listener.
     */
    private AlertDialog createSettingDialog(String dialogTitle, String dialogMessage, View dialogView, String alternateButtonTxt, String okButtonTxt, final DialogResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (dialogTitle != null) {
            builder.setTitle(dialogTitle);
        }
        if (dialogMessage != null) {
            builder.setMessage(dialogMessage);
        }
        if (dialogView != null) {
            builder.setView(dialogView);
        }
        if (alternateButtonTxt != null) {
            builder.setNegativeButton(alternateButtonTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(true);
                }
            });
        }
        if (okButtonTxt != null) {
            builder.setPositiveButton(okButtonTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(false);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // The buttons are coloured after show(), because AlertDialog creates its buttons when it
        // is first shown; before that getButton returns null. A button whose text was null stays
        // null and is skipped.
        dialog.show();
        // With touches outside ignored, the back key is the only way to cancel, and that path goes
        // through the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (buttonOk != null) {
            buttonOk.setTextColor(getResources().getColor(R.color.colorButtonDialog));
        }
        if (buttonCancel != null) {
            buttonCancel.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        // A back-key cancel reports false, the same value as the positive button. Callers that
        // need to tell the two apart clear this listener (as showDoubleTapDialog does) or treat
        // both alike.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onResult(false);
            }
        });
        return dialog;
    }

    /**
     * Shows the one-time note. "Understand and continue" is the negative button and gives true;
     * "back" and a back-key cancel give false. For double tap and shake, the note is marked as
     * seen later by their settings dialogs. Both volume cases mark it here.
     */
    private void showNoteDialog(int requestCode) {
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean resumeAction) {
                if(resumeAction) {
                    switch (requestCode) {
                        case REQUEST_DOUBLE_TAP:
                            // The note gate is skipped but the many-functions gate is still
                            // checked. Shake below is handled the same way.
                            showDoubleTapDialog(true, false); break;
                        case REQUEST_VOLUME_KEY:
                            // The switch already shows the user's change; it is saved here.
                            Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                            // Saves the state the user toggled to, because the listener returned
                            // without saving while the note was unseen.
                            Prefs.setVolume(SettingActivity.this, switchVolumeKey.isChecked());
                            Toast.makeText(getApplicationContext(), getString(switchVolumeKey.isChecked() ? R.string.on_lockvolumn : R.string.off_lockvolumn),
                                    Toast.LENGTH_SHORT).show();
                            HomeActivity.applySettings(SettingActivity.this);
                            break;
                        case REQUEST_SHAKE:
                            showShakeDialog(true, false);
                            break;
                        // The volume preference itself is not written here. setChecked(true)
                        // re-enters onCheckedChanged when the switch was off, and now that the
                        // note is marked as seen the listener either saves it or raises the
                        // many-functions warning.
                        case REQUEST_VOLUME_KEY_CONFIRM:
                            Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                            Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn),
                                    Toast.LENGTH_SHORT).show();
                            HomeActivity.applySettings(SettingActivity.this);
                            switchVolumeKey.setChecked(true);
                            break;
                    }
                }
                else if(requestCode == REQUEST_VOLUME_KEY) {
                    // The revert flip re-enters onCheckedChanged. The note is still unseen there,
                    // so the listener finds suppressVolumeKey set, clears it and returns, and the
                    // undo saves nothing.
                    suppressVolumeKey = true;
                    switchVolumeKey.setChecked(!switchVolumeKey.isChecked());
                }
            }
        };
        createSettingDialog(getString(R.string.note), getString(R.string.note_first_value), null, getString(R.string.understend_and_continues), getString(R.string.back), callback);
    }

    /**
     * Runs the gates in order: note (unless skipNote), many-functions warning (unless
     * skipConfirmMultifunctions), then the intro dialog. The intro is skipped once its checkbox
     * has been ticked, because Prefs.isNotifiDoubleTouchOpen then goes straight to the settings
     * dialog.
     */
    private void showDoubleTapDialog(boolean skipNote, boolean skipConfirmMultifunctions) {
        if (!skipNote && !Prefs.isShowNotifiOpenScreen(this)) {
            showNoteDialog(REQUEST_DOUBLE_TAP);
            return;
        }
        if (!skipConfirmMultifunctions) {
            if(canEnableMode(REQUEST_DOUBLE_TAP)) {
                showManyFunctionsDialog(REQUEST_DOUBLE_TAP);
                return;
            }
        }
        if (Prefs.isNotifiDoubleTouchOpen(this)) {
            showDoubleTapSettings();
            return;
        }
        // The checkbox writes its state to Prefs on every change, without waiting for the dialog's
        // button.
        View checkboxView = View.inflate(this, R.layout.view_checkbox_dialog, null);
        ((CheckBox) checkboxView.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setNotifiDoubleTouchOpen(SettingActivity.this, isChecked);
            }
        });
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean doBack) {
                // Only the positive "agree" button gives doBack false here, because the back key's
                // cancel report is removed below, so only agreeing opens the settings dialog.
                if(!doBack) {
                    showDoubleTapSettings();
                }
            }
        };
        createSettingDialog(null, getString(R.string.double_tap), checkboxView, null, getString(R.string.dong_y), callback).setOnCancelListener(null);
    }

    /**
     * Warns that another unlock mode is already on. The negative "understand and continue" button
     * gives true; "back" or a back-key cancel gives false. For double tap and shake, continuing
     * reopens their dialogs with both gates skipped, so the flow cannot loop.
     */
    private void showManyFunctionsDialog(int action) {
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean resumeAction) {
                if (resumeAction) {
                    switch (action) {
                        case REQUEST_DOUBLE_TAP:
                            showDoubleTapDialog(true, true);
                            break;
                        case REQUEST_VOLUME_KEY:
                            // Continuing from a row click: the switch is turned on with the
                            // suppress flag set. The listener then sees that canEnableMode is
                            // still true and the switch is checked, consumes the flag, skips the
                            // confirm warning and falls through to save volume on.
                            suppressVolumeKey = true;
                            switchVolumeKey.setChecked(true);
                            break;
                        case REQUEST_SHAKE:
                            showShakeDialog(true, true);
                            break;
                        // The switch is already checked because the user turned it on, so only the
                        // preference is saved here.
                        case REQUEST_VOLUME_KEY_CONFIRM:
                            Prefs.setVolume(SettingActivity.this, true);
                            HomeActivity.applySettings(SettingActivity.this);
                            Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else if (action == REQUEST_VOLUME_KEY_CONFIRM) {
                    suppressVolumeKey = true;
                    switchVolumeKey.setChecked(!switchVolumeKey.isChecked());
                }
            }
        };
        createSettingDialog(null, getString(R.string.open_many_funtion), null, getString(R.string.understend_and_continues), getString(R.string.back), callback);
    }

    /**
     * Edits shake unlock. The switch saves and applies at once. The "done" button is the negative
     * one (midTaskStop true): it saves again and also sets SENSITIVITY to the chosen level's
     * threshold when enabled.
     * Cancelling by back also runs the callback, with false.
     */
    private void showShakeDialog(boolean skipNote, boolean skipConfirmMultifunctions) {
        if(!skipNote) {
            if(!Prefs.isShowNotifiOpenScreen(this)) {
                showNoteDialog(REQUEST_SHAKE);
                return;
            }
        }
        if(!skipConfirmMultifunctions) {
            if(canEnableMode(REQUEST_SHAKE)) {
                showManyFunctionsDialog(REQUEST_SHAKE);
                return;
            }
        }
        // Settings read before the dialog opens. They seed the controls, and the vibrate flag
        // depends on whether shake was already enabled.
        final Prefs.LacSettings oldLacSettings = Prefs.getLacSettings(this);
        View view = View.inflate(this, R.layout.dialog_setting_shake, null);
        Switch lacMoMayCheckBox = view.findViewById(R.id.swLacMoMay);
        SeekBar seekBarLevel = view.findViewById(R.id.seekBDoNhay);
        // With the clamp in the listener below, the usable levels are 1 to 6, which index
        // SHAKE_THRESHOLDS 0 to 5.
        seekBarLevel.setMax(6);
        if(oldLacSettings.isEnabled()) {
            vibrateOnShake = true;
        }
        lacMoMayCheckBox.setChecked(oldLacSettings.isEnabled());
        // The switch and the progress are set before the listeners are attached, so seeding the
        // controls saves nothing and does not change the threshold.
        seekBarLevel.setProgress(oldLacSettings.getLevel());
        seekBarLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Clamps 0 to 1 and maps level n to SHAKE_THRESHOLDS[n-1], for example progress 3
            // gives SHAKE_THRESHOLDS[2]. progress++ is needed because the setProgress(1) call
            // re-enters this listener, but this call still carries 0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress == 0) {
                    seekBarLevel.setProgress(1);
                    progress++;
                }
                // Changes the live shake threshold while dragging. The level itself is saved only
                // by the switch or by done.
                MotionDetector.setThreshold(Prefs.SHAKE_THRESHOLDS[progress-1]);
            }
        });
        // Saves enabled state and current level at once and applies them. Turning it on also
        // triggers LockServiceState.setVibrate and lets shake events vibrate the device while the
        // dialog stays open.
        lacMoMayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.saveLacSettings(SettingActivity.this, new Prefs.LacSettings(isChecked, seekBarLevel.getProgress()));
                if(isChecked) {
                    HomeActivity.applySettings(SettingActivity.this);
                    LockServiceState.setVibrate(SettingActivity.this, true);
                    vibrateOnShake = true;
                } else {
                    HomeActivity.applySettings(SettingActivity.this);
                    vibrateOnShake = false;
                }
            }
        });
        // Hoàn thành cài đặt
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean midTaskStop) {
                // Only "done" re-saves and announces the result. A back-key cancel keeps whatever
                // the switch already saved. In both cases, the code after this block marks the
                // note as seen and stops dialog vibration.
                if (midTaskStop) {
                    Prefs.LacSettings lacSettings = new Prefs.LacSettings(lacMoMayCheckBox.isChecked(), seekBarLevel.getProgress());
                    Prefs.saveLacSettings(SettingActivity.this, lacSettings);
                    if(lacMoMayCheckBox.isChecked()) {
                        // Stores the threshold rather than the level. For example, level 2 stores
                        // SHAKE_THRESHOLDS[1].
                        PreferenceHelper.getInstance().putInt(getApplicationContext(), "SENSITIVITY", Prefs.SHAKE_THRESHOLDS[seekBarLevel.getProgress()-1]);
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.on_shakeunlock),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.off_shakeunlock),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
                shakeSettingOpen = false;
                vibrateOnShake = false;
            }
        };

        // Set before the dialog appears so that vibrate events arriving while it is open can be
        // acted on. The callback clears it.
        shakeSettingOpen = true;
        createSettingDialog(getString(R.string.setting), null, view, getString(R.string.xong), null, callback);
    }

    /**
     * Edits double-tap unlock: an on/off switch and a maximum tap time chosen from the
     * choose_time_enable_double_tap array. The stored time string is matched back to its spinner
     * position with adapter.getPosition.
     */
    private void showDoubleTapSettings() {
        final Prefs.DoubleUnlockSettings doubleUnlockSettings = Prefs.getDoubleUnlockSettings(this);
        View view = View.inflate(this, R.layout.dialog_setting_double_tap, null);
        // Mở/tắt chọn chế độ
        final Switch doubleTouchSwitch = view.findViewById(R.id.swDoubleTouch);
        doubleTouchSwitch.setChecked(doubleUnlockSettings.getEnabled());
        // Thời gian gõ tối đa
        final Spinner timeSpinner = view.findViewById(R.id.spnDoubleTap);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.choose_time_enable_double_tap, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);
        int spinnerPosition = adapter.getPosition(doubleUnlockSettings.getTime());
        timeSpinner.setSelection(spinnerPosition);
        // Hoàn thành dialog
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean midTaskStop) {
                // Saved on every close, including a back-key cancel. Only "done" (true) applies
                // the settings and shows a toast.
                Prefs.DoubleUnlockSettings newDoubleUnlockSettings = new Prefs.DoubleUnlockSettings(doubleTouchSwitch.isChecked(), timeSpinner.getSelectedItem().toString());
                Prefs.saveDoubleUnlock(SettingActivity.this, newDoubleUnlockSettings);
                if (midTaskStop) {
                    if (doubleTouchSwitch.isChecked()) {
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.on_doubletap),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(getApplicationContext(), getString(R.string.off_doubletap),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Reaching this dialog counts as having seen the note, so later attempts skip
                // showNoteDialog.
                Prefs.setShowNotifiOpenScreen(SettingActivity.this, true);
            }
        };
        createSettingDialog(getString(R.string.setting), null, view, getString(R.string.xong), null, callback);
    }

    /**
     * Edits vibration and sound for screen-on (isSoundOn true) or screen-off. The dialog has no
     * built-in buttons; its own OK and cancel views close it, and only OK saves. Switching
     * vibration on and picking a sound only preview through LockServiceState.
     */
    private void showSoundDialog(final boolean isSoundOn) {
        final Prefs.SoundVibrateSettings oldSettings = Prefs.getSoundVibrateSettings(this, isSoundOn);
        // A one-element array so the click listeners, created before the dialog exists, can reach
        // it once createSettingDialog returns at the end.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        View view = View.inflate(this, R.layout.dialog_setting_sound, null);
        TextView titleBatRung = view.findViewById(R.id.tvBatRung);
        TextView titleChonAmThanh = view.findViewById(R.id.tvChonAmThanh);
        final Switch batRungOnCheckBox = view.findViewById(R.id.swSettingShake);
        final Spinner soundSpinner = view.findViewById(R.id.spnChooseSound);
        batRungOnCheckBox.setChecked(oldSettings.isVibrate());
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.choose_sound_setting, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        soundSpinner.setAdapter(adapter);
        soundSpinner.setSelection(adapter.getPosition(oldSettings.getSound()));
        // The spinner reports a selection once after setSelection during setup. This flag swallows
        // that first report, so opening the dialog does not play the saved sound.
        final boolean[] mIsSpinnerFirstCall = new boolean[]{true};
        if (isSoundOn) {
            titleBatRung.setText(getString(R.string.rung_mo));
            titleChonAmThanh.setText(getString(R.string.am_mo));
        } else {
            titleBatRung.setText(getString(R.string.rung_tat));
            titleChonAmThanh.setText(getString(R.string.am_tat));
        }
        TextView btnCancel = view.findViewById(R.id.btnCancelSTSound);
        TextView btnOk = view.findViewById(R.id.btnOkSTSound);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not call the cancel listener, so neither in-view button runs the
                // callback. Only the back key does.
                alertDialog[0].dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chọn OK
                alertDialog[0].dismiss();
                // Reads both controls at the moment OK is pressed, so a preview that was never
                // confirmed is not kept after cancel.
                Prefs.SoundVibrateSettings soundVibrateSettings = new Prefs.SoundVibrateSettings(batRungOnCheckBox.isChecked(), soundSpinner.getSelectedItem().toString());
                Prefs.saveSoundVibrate(SettingActivity.this, soundVibrateSettings, isSoundOn);
            }
        });
        // Bật/tắt rung
        batRungOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on triggers a preview; switching off does nothing until OK saves
                // it.
                if(isChecked) LockServiceState.setVibrate(SettingActivity.this, isSoundOn);
            }
        });
        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the first five entries are previewed, and the entry equal to
                // R.string.am_im_lang is never passed to setSound.
                if(position<5) {
                    String selectedItem = (String) adapter.getItem(position);
                    if (mIsSpinnerFirstCall[0]) {
                        mIsSpinnerFirstCall[0] = false;
                    } else if (!selectedItem.equals(getString(R.string.am_im_lang))) {
                        LockServiceState.setSound(SettingActivity.this, isSoundOn, selectedItem.trim());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean resumeAction) {
                // Runs only on a back-key cancel, and clears the vibrate flag on that path.
                vibrateOnShake = false;
            }
        };
        alertDialog[0] = createSettingDialog(getString(R.string.tuy_chon), null, view, null, null, callback);
    }

    /**
     * The widget switch saves and applies at once. Cancel therefore writes the old settings back
     * and applies them, but only when the enabled state changed. OK saves the time and brightness
     * too.
     */
    private void showWidgetDialog() {
        // A snapshot of the saved widget settings, used to seed the controls and by cancel to
        // restore the enabled state.
        final Prefs.FloatingSettings oldSettings = Prefs.getFloatingSettings(this);
        final AlertDialog[] alertDialog = new AlertDialog[1];
        View view = View.inflate(this, R.layout.dialog_setting_widget, null);
        final Switch hienThiWidgetCheckBox = view.findViewById(R.id.swEnabelWidget);
        final TextView phanTramDoSang = view.findViewById(R.id.tvPhanTramDoSangWidget);
        final Spinner thoiGianHienThi = view.findViewById(R.id.spnThoiGianSangWidget);
        final SeekBar doSangSeekBar = view.findViewById(R.id.seekBDoSangWidget);
        String[] timeStr = getResources().getStringArray(R.array.choose_time_show_widget);
        final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.choose_time_show_widget, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The stored level is shown as tenths of full brightness, so level 6 shows "60%".
        phanTramDoSang.setText((oldSettings.getLevel() * 10) + "%");
        hienThiWidgetCheckBox.setChecked(oldSettings.isEnabled());
        // Levels 1 to 10 after the clamp in the listener below, that is 10% to 100%.
        doSangSeekBar.setMax(10);
        thoiGianHienThi.setAdapter(arrayAdapter);
        thoiGianHienThi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A linear search for the stored time string among the choices. When none matches, i
        // reaches the array length and is reset to 0, so the first choice is selected.
        int i = 0;
        while (i < timeStr.length) {
            if (timeStr[i].equals(oldSettings.getTime())) {
                break;
            }
            i++;
        }
        if (i >= timeStr.length) {
            i = 0;
        }
        thoiGianHienThi.setSelection(i);
        // Seeded before the listeners are attached, so setting the initial switch and level saves
        // nothing.
        doSangSeekBar.setProgress(oldSettings.getLevel());
        hienThiWidgetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves all three values at once. When overlay permission is missing,
                // checkOverlayPermission opens the system screen instead, and onActivityResult
                // applies the settings once permission is granted.
                Prefs.FloatingSettings newSettings = new Prefs.FloatingSettings(isChecked, thoiGianHienThi.getSelectedItem().toString(), doSangSeekBar.getProgress());
                Prefs.saveFloatingSettings(SettingActivity.this, newSettings);
                if (isChecked) {
                    if (checkOverlayPermission()) {
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    HomeActivity.applySettings(SettingActivity.this);
                    Toast.makeText(SettingActivity.this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
                }
            }
        });
        doSangSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A 0 is pushed up to 1. setProgress(1) re-enters with 1 and writes "10%", and
                // this call writes the same "10%" from progress+1 before returning.
                if (progress == 0) {
                    doSangSeekBar.setProgress(1);
                    phanTramDoSang.setText(((progress + 1) * 10) + "%");
                    return;
                }
                phanTramDoSang.setText((progress * 10) + "%");
            }
        });
        TextView btnCancel = view.findViewById(R.id.btnCancelSTWidgert);
        TextView btnOk = view.findViewById(R.id.btnOkSTWidget);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two checks undo only a change in the enabled state made by the switch
                // listener, and apply the restored state. Time and level are not saved until OK.
                if (oldSettings.isEnabled() && !hienThiWidgetCheckBox.isChecked()) {
                    Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(oldSettings.isEnabled(), oldSettings.getTime(), oldSettings.getLevel()));
                    HomeActivity.applySettings(SettingActivity.this);
                }
                if (!oldSettings.isEnabled() && hienThiWidgetCheckBox.isChecked()) {
                    Prefs.saveFloatingSettings(SettingActivity.this, new Prefs.FloatingSettings(oldSettings.isEnabled(), oldSettings.getTime(), oldSettings.getLevel()));
                    HomeActivity.applySettings(SettingActivity.this);
                }
                alertDialog[0].dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chọn hoàn thành
                Prefs.FloatingSettings newSettings = new Prefs.FloatingSettings(hienThiWidgetCheckBox.isChecked(),
                        thoiGianHienThi.getSelectedItem().toString(),
                        doSangSeekBar.getProgress());
                // Unlike cancel, OK saves time and brightness as well as the enabled state, then
                // applies them under the same overlay-permission check as the switch.
                Prefs.saveFloatingSettings(SettingActivity.this, newSettings);

                if (hienThiWidgetCheckBox.isChecked()) {
                    if (checkOverlayPermission()) {
                        HomeActivity.applySettings(SettingActivity.this);
                        Toast.makeText(SettingActivity.this, getString(R.string.on_floating), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    HomeActivity.applySettings(SettingActivity.this);
                    Toast.makeText(SettingActivity.this, getString(R.string.off_floating), Toast.LENGTH_SHORT).show();
                }
                alertDialog[0].dismiss();
            }
        });
        // The buttons inside the view do all the work. A back-key cancel only closes the dialog
        // and leaves whatever the switch already saved.
        DialogResultCallback callback = new DialogResultCallback() {
            @Override
            public void onResult(boolean resumeAction) {
            }
        };
        alertDialog[0] = createSettingDialog(getString(R.string.tuy_chon), null, view, null, null, callback);
    }

    /**
     * Sticky, so an event posted while the activity is not registered is delivered on the next
     * register in onStart. The event is removed in every branch, so it is handled at most once.
     * Delivery is on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVibrateRequest(VibrateEvent event) {
        if(event != null) {
            // Vibrates only while the shake dialog is open and shake unlock is on in it. Otherwise
            // the event is dropped unplayed.
            if (!shakeSettingOpen || !vibrateOnShake) {
                EventBus.getDefault().removeStickyEvent(event);
                return;
            }
            if (event.shouldVibrate()) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 100 ms one-shot at default amplitude. API 26 and later use
                    // VibrationEffect; older versions use the duration-only call.
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 is the overlay-permission request from checkOverlayPermission. The check is
        // limited to M and later because canDrawOverlays exists only from API 23.
        if (requestCode == 7 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SYSTEM_ALERT_WINDOW
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, getString(R.string.perlock),
                        Toast.LENGTH_SHORT).show();
                // Without overlay permission, the activity closes after the toast instead of
                // keeping a widget setting that cannot be shown.
                finish();
            } else {
                HomeActivity.applySettings(SettingActivity.this);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
        // Each case first consumes its switchSilentFlags entry, so the call caused by
        // syncSwitchStates saves nothing. Only real changes reach Prefs.
        switch (switchButton.getId()) {
            case R.id.swDoubleHome:
                if(switchSilentFlags[1]==1) {
                    // Đây là bật tắt lỗi => không dùng
                    switchSilentFlags[1]=0;
                    return;
                }
                Prefs.setDoubleHome(this, isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), getString(R.string.on_double_home),
                            Toast.LENGTH_SHORT).show();
                    HomeActivity.applySettings(SettingActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.off_double_home),
                            Toast.LENGTH_SHORT).show();
                    HomeActivity.applySettings(SettingActivity.this);
                }
                return;
            case R.id.swOpenAppToLock:
                if(switchSilentFlags[2]==1) {
                    // Đây là bật tắt lỗi => không dùng
                    switchSilentFlags[2]=0;
                    return;
                }
                if (isChecked) {
                    Prefs.setOpenToLock(this, true);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_opentounlock), Toast.LENGTH_SHORT).show();
                } else {
                    Prefs.setOpenToLock(this, false);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_opentounlock), Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.swTouchNotifi:
                if(switchSilentFlags[0]==1) {
                    // Đây là bật tắt lỗi => không dùng
                    switchSilentFlags[0]=0;
                    return;
                }
                if (isChecked) {
                    Prefs.setNotificationTurnOff(this, true);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_notification), Toast.LENGTH_SHORT).show();
                    NotificationHelper.showNotification(this);
                } else {
                    Prefs.setNotificationTurnOff(this, false);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_notification), Toast.LENGTH_SHORT).show();
                    NotificationHelper.cancelNotification(this);
                }
                return;
            case R.id.swVolumeKey:
                if(switchSilentFlags[3]==1) {
                    // Đây là bật tắt lỗi => không dùng
                    switchSilentFlags[3]=0;
                    return;
                }
                // While the note is unseen, nothing is saved here: the note dialog's callback
                // either saves or reverts. A call with suppressVolumeKey set comes from that
                // revert (or from the many-functions revert) and only clears the flag.
                if(!Prefs.isShowNotifiOpenScreen(this)) {
                    if(!suppressVolumeKey) {
                        showNoteDialog(REQUEST_VOLUME_KEY);
                    }
                    else {
                        suppressVolumeKey = false;
                    }
                    return;
                }

                // When another unlock mode is on and volume is still off, the user is warned
                // first. Unchecked and not suppressed opens the warning. Checked and not
                // suppressed opens the confirm warning. A suppressed call clears the flag, and
                // when the switch is checked it falls through to save.
                if(canEnableMode(REQUEST_VOLUME_KEY)) {
                    if (!switchVolumeKey.isChecked()) {
                        if (!suppressVolumeKey) {
                            showManyFunctionsDialog(REQUEST_VOLUME_KEY);
                        }
                        else {
                            suppressVolumeKey = false;
                        }
                        return;
                    }
                    else if (!suppressVolumeKey) {
                        // The save is left to the warning callback: continuing saves volume on,
                        // and going back flips the switch off silently.
                        showManyFunctionsDialog(REQUEST_VOLUME_KEY_CONFIRM);
                        return;
                    }
                    else suppressVolumeKey = false;
                }

                // Reached when no warning applies or after a suppressed re-entry. The preference
                // follows the switch, and applySettings runs on both branches.
                Prefs.setVolume(this, isChecked);
                if (isChecked) {
                    HomeActivity.applySettings(SettingActivity.this);
                    Toast.makeText(getApplicationContext(), getString(R.string.on_lockvolumn), Toast.LENGTH_SHORT).show();
                } else {
                    HomeActivity.applySettings(SettingActivity.this);
                    Toast.makeText(getApplicationContext(), getString(R.string.off_lockvolumn), Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackSetting:
                onBackPressed();
                break;
            case R.id.layoutVolumeKey:
                // The row behaves like the switch but with its own flows. While the note is
                // unseen, the note is shown with REQUEST_VOLUME_KEY_CONFIRM. When another mode is
                // on, the warning is shown before anything is toggled. Otherwise the switch is
                // flipped, and its listener saves the change.
                if(!Prefs.isShowNotifiOpenScreen(this)) {
                    showNoteDialog(REQUEST_VOLUME_KEY_CONFIRM);
                    return;
                }
                if(canEnableMode(REQUEST_VOLUME_KEY)) {
                    showManyFunctionsDialog(REQUEST_VOLUME_KEY);
                }
                else switchVolumeKey.setChecked(!switchVolumeKey.isChecked());
                break;
            case R.id.layoutTouchNotifi:
                // These three rows only flip their switch, so saving and toasts happen in
                // onCheckedChanged.
                switchTouchNotifi.setChecked(!switchTouchNotifi.isChecked());
                break;
            case R.id.layoutDoubleHome:
                switchDoubleHome.setChecked(!switchDoubleHome.isChecked());
                break;
            case R.id.layoutOpenAppToLock:
                switchOpenAppToLock.setChecked(!switchOpenAppToLock.isChecked());
                break;
            case R.id.layoutShowWidget:
                showWidgetDialog();
                break;
            case R.id.settingSoundOff:
                showSoundDialog(false);
                break;
            case R.id.layoutShakeOn:
                showShakeDialog(false, false);
                break;
            case R.id.settingSoundOn:
                showSoundDialog(true);
                break;
            case R.id.layoutDoubleTabOn:
                showDoubleTapDialog(false, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is initialised before setContentView and bindViews.
        settingsHelper = new StartupHelper(getApplicationContext());
        settingsHelper.init();
        // The layout must be set before bindViews, which looks up views by id and reads Prefs into
        // the switches.
        setContentView(R.layout.activity_setting);
        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Registered before super.onStart and unregistered in onStop, so vibrate events are
        // handled only while the activity is started. A sticky event posted earlier is delivered
        // when registration happens.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
