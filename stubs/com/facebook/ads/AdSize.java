/*
 * Stand-in for Facebook Audience Network, which can't be reached here: the banner size.
 */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
