package com.ralmenex.smartscreenoffon.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin through which the app locks the screen (res/xml/device_admin: force-lock).
 */
public class LockNowReceiver extends DeviceAdminReceiver {
}
