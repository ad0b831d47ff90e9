/*
 * Exercises the rows, switches and dialogs of SettingActivity. For each choice it checks what is
 * written to Prefs, which toast appears, and whether ServiceControler is asked to apply the
 * settings again. That request appears in startedServices as the APPLY string. Dialogs are always
 * reached through the latest one shown. press clicks a button and then idles the main looper, so
 * any follow-up work the click posted, such as opening the next dialog, has run before the test
 * asserts.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ralmenex.smartscreenoffon.activity.SettingActivity;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import app.core.MotionDetector;
import app.core.PreferenceHelper;
import app.lock.Prefs;

public class SettingActivityTest extends AppTest {
    /**
     * A service started with an action is reported as its class name and the action joined by '#'.
     * This string therefore marks a request to the controller to apply the settings again.
     */
    private static final String APPLY = ServiceControler.class.getName() + "#" + ServiceControler.UPDATE_SERVICE_ACTION;

    @Before
    public void notFirstRun() {
        Prefs.setOpenFirst(app, true);
    }

    private SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The result is thrown away. This read clears the starts made while the activity was being
        // created, so later checks see only starts caused by the test's own clicks.
        startedServices();
        return activity;
    }

    private AlertDialog dialog() {
        // getLatestDialog returns a plain Dialog. Every dialog these tests inspect is therefore
        // cast to the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() {
        // An AlertDialog shows text set with setMessage in the view with the platform message id.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Idling lets anything the click handler posted finish before the test looks.
        idleMain();
    }

    private boolean vibrated() {
        // Reads the shadow vibrator, so preview and confirmation vibrations can be checked without
        // hardware.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void switchesShowTheSavedSettingsWithoutSideEffects() {
        Prefs.setDoubleHome(app, true);
        Prefs.setVolume(app, true);
        Prefs.setNotificationTurnOff(app, true);
        Prefs.setOpenToLock(app, true);
        // The activity is built directly, not through open(), so any APPLY start during setup
        // would still be visible. Restoring four saved switches must neither toast nor request
        // APPLY.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(activity.switchDoubleHome.isChecked());
        assertTrue(activity.switchVolumeKey.isChecked());
        assertTrue(activity.switchTouchNotifi.isChecked());
        assertTrue(activity.switchOpenAppToLock.isChecked());
        // All four entries of switchSilentFlags must be back at zero once setup ends.
        assertArrayEquals(new int[4], activity.switchSilentFlags);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(startedServices().contains(APPLY));
    }

    @Test
    public void rowsToggleTheirSettingWhichIsSavedToastedAndApplied() {
        SettingActivity activity = open();
        // Clicking the row, not the switch, toggles the setting. The switch turns on, the value is
        // saved, the "on" toast is shown and APPLY is requested.
        activity.findViewById(R.id.layoutDoubleHome).performClick();
        assertTrue(activity.switchDoubleHome.isChecked());
        assertTrue(Prefs.isDoubleHome(app));
        assertTrue(toasted(R.string.on_double_home));
        assertTrue(startedServices().contains(APPLY));

        // The other two rows follow the same pattern. The touch notification row is also checked
        // for its own "on" toast.
        activity.findViewById(R.id.layoutOpenAppToLock).performClick();
        assertTrue(Prefs.isOpenToLock(app));
        activity.findViewById(R.id.layoutTouchNotifi).performClick();
        assertTrue(Prefs.isNotificationTurnOff(app));
        assertTrue(toasted(R.string.on_notification));
    }

    @Test
    public void volumeKeyShowsTheNoteFirstThenWarnsWhenAnotherModeIsOn() {
        SettingActivity activity = open();
        // The first time, the volume key shows a note dialog. Its negative button goes ahead: it
        // records that the note was shown, turns the switch on, saves the value and requests
        // APPLY.
        activity.findViewById(R.id.layoutVolumeKey).performClick();
        assertEquals(app.getString(R.string.note_first_value), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Prefs.isShowNotifiOpenScreen(app));
        assertTrue(activity.switchVolumeKey.isChecked());
        assertTrue(Prefs.isVolumeOn(app));
        assertTrue(startedServices().contains(APPLY));

        // Clicking the switch itself sets the saved value back to off.
        activity.switchVolumeKey.performClick();
        assertFalse(Prefs.isVolumeOn(app));
        // With double unlock on, turning the volume key on first shows the open_many_funtion
        // warning. The positive button backs out and leaves the key off; the negative button goes
        // ahead and turns it on.
        Prefs.saveDoubleUnlock(app, new Prefs.DoubleUnlockSettings(true, app.getString(R.string.time_5)));
        activity.findViewById(R.id.layoutVolumeKey).performClick();
        assertEquals(app.getString(R.string.open_many_funtion), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Prefs.isVolumeOn(app));
        activity.findViewById(R.id.layoutVolumeKey).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Prefs.isVolumeOn(app));
    }

    @Test
    public void turningTheVolumeKeyOffBeforeTheNoteSavesItOnContinue() {
        // Starts from on. Clicking the switch before the note was ever shown still brings up the
        // note. Continuing keeps the new "off" value, and only the "off" toast appears.
        Prefs.setVolume(app, true);
        SettingActivity activity = open();
        activity.switchVolumeKey.performClick();
        assertEquals(app.getString(R.string.note_first_value), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Prefs.isVolumeOn(app));
        assertTrue(toasted(R.string.off_lockvolumn));
        assertFalse(toasted(R.string.on_lockvolumn));
    }

    @Test
    public void comingBackWithoutTheOverlayRightClosesTheScreenWithAFittingMessage() {
        SettingActivity activity = open();
        // A cancelled result for request code 7 must finish the activity, and the toast it shows
        // must not mention the administrator.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowToast.getTextOfLatestToast().contains("administrator"));
    }

    @Test
    public void shakeDialogSetsTheLevelLiveAndSavesTheSwitch() {
        // Marks the note as already shown, so the shake row can lead to its settings dialog.
        Prefs.setShowNotifiOpenScreen(app, true);
        SettingActivity activity = open();
        activity.findViewById(R.id.layoutShakeOn).performClick();
        SeekBar level = dialog().findViewById(R.id.seekBDoNhay);
        // The seek bar sets the threshold in MotionDetector immediately. Progress p picks
        // SHAKE_THRESHOLDS[p - 1], so 3 gives index 2. Progress 0 is pushed back up to 1, which
        // gives index 0.
        level.setProgress(3);
        assertEquals(Prefs.SHAKE_THRESHOLDS[2], MotionDetector.getThreshold());
        level.setProgress(0);
        assertEquals(1, level.getProgress());
        assertEquals(Prefs.SHAKE_THRESHOLDS[0], MotionDetector.getThreshold());

        ((Switch) dialog().findViewById(R.id.swLacMoMay)).setChecked(true);
        // Checking the switch saves the Lac settings at once with the current level 1, vibrates
        // and requests APPLY, all before any button is pressed.
        assertTrue(Prefs.getLacSettings(app).isEnabled());
        assertEquals(1, Prefs.getLacSettings(app).getLevel());
        assertTrue(vibrated());
        assertTrue(startedServices().contains(APPLY));

        // The negative button closes the dialog. It shows the toast, stores the level-1 threshold
        // under SENSITIVITY and clears shakeSettingOpen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toasted(R.string.on_shakeunlock));
        assertEquals(Prefs.SHAKE_THRESHOLDS[0], PreferenceHelper.getInstance().getInt(app, "SENSITIVITY", 0));
        assertFalse(activity.shakeSettingOpen);
    }

    @Test
    public void shakeAndDoubleTapWarnWhenAnotherModeIsOn() {
        Prefs.setShowNotifiOpenScreen(app, true);
        // With the volume key already on, both the shake row and the double tap row warn first.
        // Going ahead with the negative button leads to the shake settings dialog and to the
        // double tap intro respectively.
        Prefs.setVolume(app, true);
        SettingActivity activity = open();
        activity.findViewById(R.id.layoutShakeOn).performClick();
        assertEquals(app.getString(R.string.open_many_funtion), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(dialog().findViewById(R.id.swLacMoMay));

        activity.findViewById(R.id.layoutDoubleTabOn).performClick();
        assertEquals(app.getString(R.string.open_many_funtion), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.double_tap), message());
    }

    @Test
    public void doubleTapDialogsIntroduceThenSaveTheSwitchAndTime() {
        Prefs.setShowNotifiOpenScreen(app, true);
        SettingActivity activity = open();
        activity.findViewById(R.id.layoutDoubleTabOn).performClick();
        // Double tap opens in two steps. First an intro, where checking the checkbox saves a flag
        // immediately. Then, after the positive button, a settings dialog with a switch and a time
        // spinner.
        assertEquals(app.getString(R.string.double_tap), message());
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(Prefs.isNotifiDoubleTouchOpen(app));
        press(DialogInterface.BUTTON_POSITIVE);

        ((Switch) dialog().findViewById(R.id.swDoubleTouch)).setChecked(true);
        ((Spinner) dialog().findViewById(R.id.spnDoubleTap)).setSelection(0);
        // The negative button saves the switch and the time, where spinner position 0 is time_5.
        // It also shows the toast and requests APPLY.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Prefs.getDoubleUnlockSettings(app).getEnabled());
        assertEquals(app.getString(R.string.time_5), Prefs.getDoubleUnlockSettings(app).getTime());
        assertTrue(toasted(R.string.on_doubletap));
        assertTrue(startedServices().contains(APPLY));

        // With the intro flag now set, the row goes straight to the settings dialog.
        activity.findViewById(R.id.layoutDoubleTabOn).performClick();
        assertNotNull(dialog().findViewById(R.id.swDoubleTouch));
    }

    @Test
    public void soundDialogPreviewsTheChoicesAndSavesThemOnOk() {
        SettingActivity activity = open();
        // Both sound rows open the same layout. Settings saved from the "off" row are read back
        // with false, and settings from the "on" row with true.
        activity.findViewById(R.id.settingSoundOff).performClick();
        idleMain();
        ((Switch) dialog().findViewById(R.id.swSettingShake)).setChecked(true);
        // Checking vibrate previews it with a vibration.
        assertTrue(vibrated());
        ((Spinner) dialog().findViewById(R.id.spnChooseSound)).setSelection(1);
        // Item 1 is previewed as a TONE_PROP_BEEP tone once the looper runs the selection
        // listener, and it is saved under the name "Beep" when OK is pressed.
        idleMain();
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        dialog().findViewById(R.id.btnOkSTSound).performClick();
        Prefs.SoundVibrateSettings off = Prefs.getSoundVibrateSettings(app, false);
        assertTrue(off.isVibrate());
        assertEquals("Beep", off.getSound());

        activity.findViewById(R.id.settingSoundOn).performClick();
        ((Switch) dialog().findViewById(R.id.swSettingShake)).setChecked(true);
        // Cancel leaves the "on" settings untouched, so the vibrate choice made in the dialog is
        // not saved.
        dialog().findViewById(R.id.btnCancelSTSound).performClick();
        assertFalse(Prefs.getSoundVibrateSettings(app, true).isVibrate());
    }

    @Test
    public void widgetDialogSavesOnOkAndUndoesTheSwitchOnCancel() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity activity = open();
        activity.findViewById(R.id.layoutShowWidget).performClick();
        ((Switch) dialog().findViewById(R.id.swEnabelWidget)).setChecked(true);
        // The enable switch saves and applies at once, with a toast and an APPLY request, before
        // OK is pressed.
        assertTrue(toasted(R.string.on_floating));
        assertTrue(startedServices().contains(APPLY));
        ((Spinner) dialog().findViewById(R.id.spnThoiGianSangWidget)).setSelection(1);
        // Spinner position 1 is saved as time_5 here, whereas time_5 is position 0 in the double
        // tap dialog. Brightness progress 0 is shown as 10% and saved as level 1.
        SeekBar brightness = dialog().findViewById(R.id.seekBDoSangWidget);
        brightness.setProgress(0);
        assertEquals("10%", ((TextView) dialog().findViewById(R.id.tvPhanTramDoSangWidget)).getText().toString());
        dialog().findViewById(R.id.btnOkSTWidget).performClick();
        Prefs.FloatingSettings saved = Prefs.getFloatingSettings(app);
        assertTrue(saved.isEnabled());
        assertEquals(app.getString(R.string.time_5), saved.getTime());
        assertEquals(1, saved.getLevel());

        activity.findViewById(R.id.layoutShowWidget).performClick();
        ((Switch) dialog().findViewById(R.id.swEnabelWidget)).setChecked(false);
        // Switching off saves false at once. startedServices is then cleared so that the APPLY
        // seen next comes from Cancel, which restores the enabled value.
        assertFalse(Prefs.getFloatingSettings(app).isEnabled());
        startedServices();
        dialog().findViewById(R.id.btnCancelSTWidgert).performClick();
        assertTrue(Prefs.getFloatingSettings(app).isEnabled());
        assertTrue(startedServices().contains(APPLY));
    }
}
