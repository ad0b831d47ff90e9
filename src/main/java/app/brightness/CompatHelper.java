package app.brightness;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import app.lock.AdminHelper;

import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.DoubleTapService;

/**
 * Version and device checks, logging, and the call pause of the black screen.
 */
public class CompatHelper {

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Display.getState exists from API 20 on. */
    public static boolean supportsDisplayState() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /** From Marshmallow on, writing the brightness needs the write-settings right. */
    public static boolean isWriteSettingsCheckNeeded() {
        return isMarshmallowOrLater();
    }

    /**
     * Below 7.1.1 a toast window needs no overlay right, so it stands in for the overlay type
     * while that right is missing.
     */
    public static boolean usesLegacyOverlayType(Context context) {
        return isMarshmallowOrLater() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !Settings.canDrawOverlays(context);
    }

    /** The phone state right is asked for while it is not granted, as the rights dialog checks. */
    public static boolean needsPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** lockNow works only while LockNowReceiver is an active device admin. */
    public static boolean canLockNow(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return AdminHelper.isAdminActive(dpm, new ComponentName(context, LockNowReceiver.class));
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** A call ends the black screen, so the phone can be used for it. */
    public static void pauseForCall(Context context) {
        context.stopService(new Intent(context, DoubleTapService.class));
    }
}
