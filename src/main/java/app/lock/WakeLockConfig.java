/*
 * Wake-lock constants; WAKE_LOCK_TAG labels the lock that PowerHelper.wakeScreen creates.
 */
package app.lock;

public class WakeLockConfig {
    public static final int WAKE_LOCK_ID = 7;
    public static final String WAKE_LOCK_TAG = "wake";
}
