/*
 * Stand-in for Google Mobile Ads, which can't be reached here: a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load reports when no ad is served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
