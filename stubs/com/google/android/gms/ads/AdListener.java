/*
 * Stand-in for Google Mobile Ads, which can't be reached here: the callbacks its ads report to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
