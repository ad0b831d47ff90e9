/*
 * Wraps the system PowerManager to report whether the screen is on and to wake it. getInstance
 * must be called first, because it caches the PowerManager in a static field that the instance
 * methods read.
 */
package app.lock;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerHelper {
    public static PowerManager powerManager;
    public static PowerHelper instance;

    /**
     * Lazy singleton: the context from the first call supplies the PowerManager, and contexts
     * passed later are ignored.
     */
    public static PowerHelper getInstance(Context context) {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (instance == null) {
            instance = new PowerHelper();
        }
        return instance;
    }

    public boolean isScreenOn () {
        // isScreenOn was deprecated at API 20 in favour of isInteractive, hence the split by
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Chay tren may android API >= 20
            return powerManager.isInteractive();
        } else {
            // Chay tren may android API < 20
            return powerManager.isScreenOn();
        }
    }

    public void wakeScreen () {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; releasing it
        // straight away means it is not held, so the screen then times out as usual.
        PowerManager.WakeLock wl = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), WakeLockConfig.WAKE_LOCK_TAG);
        wl.acquire();
        wl.release();
    }
}
