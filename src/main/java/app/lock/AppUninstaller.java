/*
 * Starts removal of the app. It first drops the device-admin status held through LockNowReceiver,
 * then opens the system uninstall screen for the app's own package.
 */
package app.lock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralmenex.smartscreenoffon.receivers.LockNowReceiver;

public class AppUninstaller {
    public static void uninstallApp(Context context) {

        // Cancel quyen admin
        try {
            ComponentName cn = new ComponentName(context, LockNowReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // An active device admin cannot be uninstalled, so admin is removed first; any
            // exception here is swallowed so the uninstall prompt still opens.
            mDPM.removeActiveAdmin(cn);
        } catch (Exception ignored) {
            // Do nothing
        }

        // Go uninstall app
        Uri packageUri = Uri.parse("package:"+ context.getPackageName());
        Intent uninstallIntent =
                new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        // NEW_TASK is required because the given context need not be an activity.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }
}
