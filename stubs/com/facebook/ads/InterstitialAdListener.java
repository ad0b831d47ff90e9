/*
 * Stand-in for Facebook Audience Network, which can't be reached here: the interstitial's
 * callbacks.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
