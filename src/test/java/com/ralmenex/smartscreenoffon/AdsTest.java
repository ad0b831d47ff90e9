/*
 * Robolectric tests of AdManager as the app's screens use it. They cover which banner network ends
 * up in the banner container, the banner being requested again once the network returns, the
 * refresh loop stopping when its screen is destroyed, the interstitial's set-up, release and pause
 * after closing, and the main screen's double-back exit. Each test starts from the static state
 * AppTest resets and runs posted work by driving the main looper by hand.
 */
package com.ralmenex.smartscreenoffon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.ralmenex.smartscreenoffon.activity.MainActivity;
import com.ralmenex.smartscreenoffon.activity.SettingActivity;
import com.ralmenex.smartscreenoffon.activity.guide.GuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.ads.AdManager;

public class AdsTest extends AppTest {

    private View banner(android.app.Activity activity) {
        // The banner is the first child of adView_container; the tests check its class or whether
        // it is still the same view.
        return ((RelativeLayout) activity.findViewById(R.id.adView_container)).getChildAt(0);
    }

    @Test
    public void everyScreenShowsABannerThatFallsBackToTheOtherNetwork() {
        for (Class<? extends android.app.Activity> screen : new Class[]{MainActivity.class, SettingActivity.class, GuideActivity.class}) {
            // AdMob comes first; setup runs the posted no-fill, so the fallback already stands.
            android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(banner(activity) instanceof com.facebook.ads.AdView);
        }

        android.app.Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With AdMob turned off, showBanner puts the Facebook banner in first. Idling the main
        // looper then runs its posted failure, after which the AdMob banner takes its place.
        AdManager.useAdMob = false;
        AdManager.showBanner(activity);
        assertTrue(banner(activity) instanceof com.facebook.ads.AdView);
        idleMain();
        assertTrue(banner(activity) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void theBannerIsRequestedAgainAfterReconnecting() {
        android.app.Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idleMain();
        View first = banner(activity);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes ConnectivityHelper report no connection, so four
        // seconds of looper time must leave the same banner view in place.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(first, banner(activity));

        // Restoring the saved NetworkInfo lets the next refresh put a new banner view in the
        // container.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotSame(first, banner(activity));
    }

    @Test
    public void theRefreshLoopEndsWithItsScreen() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = settings.get();
        // The refresh task is queued on the activity's handler after setup, and destroying the
        // activity must remove it.
        assertTrue(activity.handler.hasCallbacks(activity.adRefreshTask));
        settings.destroy();
        assertFalse(activity.handler.hasCallbacks(activity.adRefreshTask));
    }

    @Test
    public void theMainScreenSetsUpTheInterstitialAndReleasesIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen loads the interstitial with the app's AdMob unit id, and destroying it
        // must clear interstitialAd.
        assertEquals(AdManager.getAdMobInterstitialId(app), AdManager.interstitialAd.getAdUnitId());
        assertNotNull(AdManager.facebookInterstitial);
        main.destroy();
        assertNull(AdManager.interstitialAd);
    }

    /** An interstitial that is ready and closes as soon as it is shown. */
    private static class ReadyInterstitial extends InterstitialAd {
        AdListener listener;
        int shown;

        ReadyInterstitial(Context context) {
            super(context);
        }

        @Override
        public void setAdListener(AdListener adListener) {
            listener = adListener;
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void show() {
            // Counts the show and closes at once through the stored listener, so the close
            // callback runs inside showInterstitial.
            shown++;
            listener.onAdClosed();
        }
    }

    @Test
    public void afterAnInterstitialClosesNoneShowsForThreeMinutes() {
        // A one-element array lets the lambdas count callbacks, since a lambda cannot assign a
        // local variable.
        int[] results = new int[1];
        // With no interstitial set, the callback still runs once.
        AdManager.showInterstitial((result, code) -> results[0]++);
        assertEquals(1, results[0]);

        ReadyInterstitial ad = new ReadyInterstitial(app);
        AdManager.interstitialAd = ad;
        AdManager.showInterstitial((result, code) -> results[0]++);
        assertEquals(1, ad.shown);
        assertEquals(2, results[0]);
        // Right after a close the ready ad is not shown again, yet the caller is still called
        // back.
        AdManager.showInterstitial((result, code) -> results[0]++);
        assertEquals(1, ad.shown);
        assertEquals(3, results[0]);

        // Advancing the main looper by RELOAD_INTERVAL_MS lets the same ad show a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdManager.RELOAD_INTERVAL_MS));
        AdManager.showInterstitial((result, code) -> results[0]++);
        assertEquals(2, ad.shown);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // After 2001 ms the first press has expired, so this press only counts as a new first
        // press and the next one finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Leaving the main screen releases the interstitial.
        assertNull(AdManager.interstitialAd);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings screen has no such guard, so one back press finishes it.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
