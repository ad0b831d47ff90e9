/*
 * Adds a home-screen shortcut that starts LockNowActivity. Before Android O it broadcasts the
 * legacy launcher install intent and always shows a toast. From O on it asks the system to pin the
 * shortcut, and does nothing when the launcher cannot pin.
 */
package app.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.widget.Toast;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.LockNowActivity;

public class ShortcutHelper {

    public static final String TAG = "TAG";

    public static void createShortcut (Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent shortcut = new Intent();
            Intent intent = new Intent(activity, LockNowActivity.class);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.lock));
            Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable.bt_lock);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
            // Only launchers that handle this action act on it; the broadcast returns no result,
            // so the toast below appears whether or not a shortcut was added.
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            activity.sendBroadcast(shortcut);
            Toast.makeText(activity, activity.getString(R.string.dataoloitat), Toast.LENGTH_SHORT).show();

        } else {
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                // The fixed ID "shortcut_PIN" makes every request refer to the same shortcut;
                // ACTION_MAIN is set because ShortcutInfo rejects a shortcut intent without an
                // action.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(activity, "shortcut_PIN").setIcon(Icon.createWithResource(activity, R.drawable.bt_lock))
                                .setShortLabel(activity.getResources().getString(R.string.lock)).setIntent(new Intent(activity, LockNowActivity.class).setAction(Intent.ACTION_MAIN)).build();

                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                // A null callback means the app gets no notice of whether the user accepted the
                // pin.
                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        }
    }
}
