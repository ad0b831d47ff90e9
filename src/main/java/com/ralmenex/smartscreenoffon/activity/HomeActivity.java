package com.ralmenex.smartscreenoffon.activity;

import android.content.Context;
import android.content.Intent;

import com.ralmenex.smartscreenoffon.services.ServiceControler;

/**
 * Entry point that makes the services follow the saved settings; nothing opens it as a screen.
 */
public class HomeActivity {

    /** Asks ServiceControler to apply the saved settings, starting it if needed. */
    public static void applySettings(Context context) {
        Intent intent = new Intent(context, ServiceControler.class);
        intent.setAction(ServiceControler.UPDATE_SERVICE_ACTION);
        context.startService(intent);
    }
}
