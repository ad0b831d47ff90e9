/*
 * Stand-in for Facebook Audience Network, which can't be reached here: the one error it reports.
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
