/*
 * Stand-in for Google Mobile Ads, which can't be reached here: a plain view that shows nothing.
 * Every load reports that no ad was served, posted on the main looper to the listener set by then.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        InterstitialAd.reportNoFill(() -> adListener);
    }
}
