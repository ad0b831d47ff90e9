/*
 * Stand-in for Facebook Audience Network, which can't be reached here: the callbacks its ads
 * report to.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
