/*
 * Reports whether ServiceControler is running. It scans the services that ActivityManager lists
 * and compares each one's class name with ServiceControler's full class name.
 */
package app.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.ralmenex.smartscreenoffon.services.ServiceControler;

/**
 * Tells whether the app's ServiceControler is running, which AdManager.AdChecker polls.
 */
public class ServiceChecker {
    public static boolean isServiceRunning(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so no count limit cuts the scan short, and
        // the first match returns true at once.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceControler.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
