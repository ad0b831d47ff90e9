/*
 * Stand-in for Google Mobile Ads, which can't be reached here: initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
