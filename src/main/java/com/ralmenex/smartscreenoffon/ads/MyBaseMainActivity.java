/*
 * Base class for the app's main screen. On creation it initializes the Mobile Ads SDK with
 * AdManager's app id, then initializes AdManager and starts its checker. On destruction it
 * releases AdManager before the parent teardown.
 */
package com.ralmenex.smartscreenoffon.ads;

import android.os.Bundle;

import app.ads.AdManager;

import com.google.android.gms.ads.MobileAds;

public abstract class MyBaseMainActivity extends MyBaseActivityWithAds {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, AdManager.getAdMobAppId(getApplicationContext()));

        AdManager.initialize(getApplicationContext());
        AdManager.init(this);
        AdManager.startChecker(this);
    }

    @Override
    public void onDestroy() {
        AdManager.release();
        super.onDestroy();
    }
}
