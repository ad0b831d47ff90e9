package com.ralmenex.smartscreenoffon.ads;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import app.ads.ConnectivityHelper;
import app.ads.AdManager;

/**
 * Base activity that shows a banner once a layout is set and re-checks connectivity every 4
 * seconds to show it again after a reconnect.
 */
public abstract class MyBaseActivityWithAds extends AppCompatActivity {
    public boolean adsEnabled = true;
    public Handler handler = new Handler();
    public boolean wasConnected = false;
    /**
     * Runs on the main looper and re-posts itself, so it keeps running until handler callbacks are
     * removed, at the latest in onDestroy.
     */
    public Runnable adRefreshTask = new Runnable() {
        @Override
        public void run() {
            // A banner is requested only on the first tick after connectivity returns, since
            // wasConnected was false while offline.
            if (!wasConnected && ConnectivityHelper.isConnected(getApplicationContext())) {
                AdManager.showBanner(MyBaseActivityWithAds.this);
            } else if (wasConnected && !ConnectivityHelper.isConnected(getApplicationContext())) {
            }
            // wasConnected simply mirrors the current connectivity, so the next tick shows a banner
            // only after an offline period.
            if (ConnectivityHelper.isConnected(getApplicationContext())) {
                wasConnected = true;
            } else {
                wasConnected = false;
            }
            handler.postDelayed(adRefreshTask, 4000);

        }
    };
    public boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // Stops the refresh loop before the activity may finish, so no banner request fires on a
        // finished activity; a first press on the main screen, which stays, starts it again.
        handler.removeCallbacksAndMessages(null);
        // Only the main activity asks for a second press; every other screen goes back at once.
        if (!(this instanceof MyBaseMainActivity)) {
            super.onBackPressed();
        } else {
            if (exitPending) {
                AdManager.release();
                super.onBackPressed();
            } else {
                exitPending = true;
                handler.postDelayed(adRefreshTask, 4000);
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                // A second press within 2000 ms exits; after that the flag is cleared and the
                // first press counts again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // With ads disabled neither the banner nor the refresh loop is started.
        if (!adsEnabled) {
            return;
        }
        AdManager.showBanner(this);
        if (ConnectivityHelper.isConnected(getApplicationContext())) {
            wasConnected = true;
        }
        handler.post(adRefreshTask);
    }
}
