/*
 * Stand-in for Facebook Audience Network, which can't be reached here: initialising does nothing.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
