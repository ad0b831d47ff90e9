/*
 * Stand-in for Facebook Audience Network, which can't be reached here: a plain view that shows
 * nothing. Every load reports no fill, posted on the main looper to the listener set by then.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        InterstitialAd.reportNoFill(this, () -> adListener);
    }
}
