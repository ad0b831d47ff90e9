/*
 * Shows or hides a floating lock widget in response to start intents. A start with
 * REMOVE_VIEW_ACTION hides the current widget. Any other start creates a new widget and shows it,
 * but only if the floating setting is enabled. Destroying the service hides the widget it last
 * created.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import app.lock.FloatingWidget;
import app.lock.Prefs;

public class FloatingLockService extends Service {

    public static String REMOVE_VIEW_ACTION = "remo_view";

    public FloatingWidget floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be driven through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        if (floatingView!=null) {
            floatingView.hideWidget();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals(REMOVE_VIEW_ACTION)) {
            if (floatingView!=null) {
                floatingView.hideWidget();
            }
        } else if (Prefs.getFloatingSettings(getApplicationContext()).isEnabled()) {
            floatingView = new FloatingWidget(this);
            // From Android M on, the widget is shown only once overlay drawing has been granted.
            // Earlier versions show it without that check.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    floatingView.showWidget();
                }
            } else
                floatingView.showWidget();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
