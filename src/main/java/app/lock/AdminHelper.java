/*
 * Makes screen locking depend on device-admin rights for LockNowReceiver. When admin is missing,
 * requestAdmin opens the system activation screen with request code 1980, and its result returns
 * to the calling activity. When admin is present, lockScreenWithAdmin updates app state and calls
 * lockNow. On devices that pass the manufacturer check and run N or later, ensureAdminAndLock
 * opens a system UI lock activity instead.
 */
package app.lock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.common.config.service.LockServiceState;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.HomeActivity;
import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;
import com.ralmenex.smartscreenoffon.services.ServiceControler;

public class AdminHelper {

    public static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    public static final String HUAWEI_LOCK_ACTIVITY = "com.huawei.keyguard.onekeylock.OneKeyLockActivity";

    public static final int REQUEST_CODE_ADD_ADMIN = 1980;

    public static void lockScreenWithAdmin(
            Activity activity,
            ComponentName adminComponent,
            DevicePolicyManager mDPM
    ) {
        ComponentName cn = new ComponentName(activity, LockNowReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin check always uses a DevicePolicyManager and component built here.
        boolean isAdmin = AdminHelper.isAdminActive(devicePolicyManager, cn);

        if (!isAdmin) {
            // Neu chua la admin
            // Hoi Admin
            requestAdmin(activity, devicePolicyManager, cn);
        } else {
            // Neu la admin
            LockServiceState.setEnabled(activity, false);
            // These writes and the trigger flag come before lockNow, so they are in place when the
            // screen goes off; the activity then finishes.
            Prefs.setPauseDoubleScreen(activity,  false);
            ServiceControler.lockNowTriggered = true;
            HomeActivity.applySettings(activity);
            lockDevice(devicePolicyManager); // Khoa man hinh
            activity.finish();
        }
    }

    /**
     * Never locks by itself. It either opens the system UI lock activity or, when admin is
     * missing, asks for it; with admin already active it does nothing.
     */
    public static void ensureAdminAndLock(Activity activity, ComponentName adminComponent, DevicePolicyManager mDPM) {
        ComponentName cn = new ComponentName(activity, LockNowReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (isHuaweiDevice()) {
            launchHuaweiLock(activity);
        } else {
            boolean isAdmin = AdminHelper.isAdminActive(devicePolicyManager, cn);
            if (!isAdmin) {
                // Neu chua la admin
                // Hoi Admin
                requestAdmin(activity, devicePolicyManager, cn);
            }
        }
    }

    public static void lockDevice(DevicePolicyManager policyManager) {
        policyManager.lockNow(); // Khoa man hinh
    }

    public static void requestAdmin(Activity activity, DevicePolicyManager mDPM, ComponentName adminComponent) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.string_set_permission_lock));
        // The result arrives in the activity's onActivityResult under REQUEST_CODE_ADD_ADMIN.
        activity.startActivityForResult(intent, REQUEST_CODE_ADD_ADMIN);
    }

    public static boolean isAdminActive(DevicePolicyManager mDPM, ComponentName adminComponent) {
        return mDPM.isAdminActive(adminComponent);
    }

    public static boolean isHuaweiDevice() {
        // Compares the manufacturer ignoring case and also requires API 24 (N) or higher;
        // everything else returns false.
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            // Huawei on Android N or later
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public static void launchHuaweiLock(Activity activity) {
        Intent intent = new Intent();
        // Explicit component in the system UI package; startActivity throws
        // ActivityNotFoundException when the device has no such activity, and nothing here catches
        // it.
        intent.setComponent(new ComponentName(SYSTEM_UI_PACKAGE, HUAWEI_LOCK_ACTIVITY));
        activity.startActivity(intent);
    }
}
