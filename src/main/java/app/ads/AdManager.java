/*
 * Shows interstitial and banner ads from either AdMob or Audience Network, picking the network
 * from a boolean that initialize reads from the default shared preferences. All state is static
 * and shared: init creates or reuses the interstitial objects, preloads one and starts
 * reloadRunnable, which sets adState to 1 every 180000 ms. showInterstitial shows a loaded ad only
 * while adState is 1, then sets it to 0 and restarts that timer, so ads appear roughly once per
 * three minutes, and it reports back through the ResultListener even when no ad is shown.
 * startChecker polls every 4000 ms to preload once the service starts, and release removes every
 * handler callback and drops the checker.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralmenex.smartscreenoffon.R;

public class AdManager {

    /**
     * Preference key read by initialize; when the key was never saved, AdMob is used.
     */
    public static String adsPrefKey = "key_ads";

    /**
     * Values held by adState: 1 lets showInterstitial show an ad, 0 blocks it until reloadRunnable
     * runs again.
     */
    private interface ADS {
        int TRUE = 1;
        int FALSE = 0;
    }

    public static InterstitialAd interstitialAd; // 插页式广告对象
    public static com.facebook.ads.InterstitialAd facebookInterstitial; // 插页式广告对象
    /**
     * Starts at 1 so the first showInterstitial can show an ad as soon as one is loaded.
     */
    public static int adState = ADS.TRUE; // 广告可用状态

    // 是否使用Google Admob广告,默认为true:使用;
    public static boolean useAdMob = true;

    /**
     * Set by initialize and read by both banner paths in showBanner, directly on the Audience
     * Network path and through getFacebookBannerId on the AdMob fallback.
     */
    public static String facebookBannerId = "";
    public static String facebookInterstitialId = "";

    public static String getFacebookBannerId() {
        return facebookBannerId;
    }

    /**
     * Created when the class is first loaded, on that thread's Looper; reloadRunnable, AdChecker
     * and the close callbacks all post to it.
     */
    public static Handler handler = new Handler();
    public static AdChecker checker;

    /**
     * Every request uses the default builder with no extras.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();

    }

    /**
     * 初始化连接广告网络
     * 默认如果该方法没执行，则使用ADMOB的广告网络
     *
     * @param context 上下文
     */
    public static void initialize(Context context) {
        useAdMob = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(adsPrefKey, true);
        facebookBannerId = "11";
        facebookInterstitialId = "11";
        // The Audience Network SDK is set up even when AdMob is chosen, because showBanner can
        // fall back to an Audience Network banner.
        AudienceNetworkAds.initialize(context);
    }


    /**
     * 初始化广告
     *
     * @param activity 需要显示广告的Activity
     */
    public static void init(final Activity activity) {
        // The AdMob object is made once and reused by later init calls, keeping the first Activity
        // until release nulls it.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
        }

        // A reused object already carries a unit id, so it is set only on the first init after
        // creation; a later change to useAdMob does not change it.
        String unitId = interstitialAd.getAdUnitId();
        if (unitId == null || unitId.equals("")) {
            if (useAdMob) {
                interstitialAd.setAdUnitId(getAdMobInterstitialId(activity));
            } else {
                interstitialAd.setAdUnitId("11");
            }
        }

        // showInterstitial replaces this listener with its own before showing an ad.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadAd(); // 设置广告完全关闭后,加载下一个广告
            }
        });
        // A new Audience Network object is made on every call; the previous one is destroyed
        // first.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, facebookInterstitialId);

        // Preloads only the network chosen by useAdMob.
        loadAd(); //执行共加载广告
        // Posting at once sets adState to 1 now and then every 180000 ms; each init call adds
        // another chain, but removeCallbacks in showInterstitial removes all pending posts of
        // reloadRunnable and leaves one.
        handler.post(reloadRunnable);//定时任务，每三分钟允许显示一次广告

    }

    /**
     * Recreates the handler only if it was nulled; the Activity passed first after a release is
     * kept by the checker until the next release.
     */
    public static void startChecker(Activity activity) {
        if (handler == null) {
            handler = new Handler();
        }
        if (checker == null) {
            checker = new AdChecker(activity);
        }
        // The checker reposts itself, so one post starts polling every 4000 ms until release
        // clears the handler.
        handler.post(checker);
    }

    public static void release() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, stopping
            // reloadRunnable and AdChecker together.
            handler.removeCallbacksAndMessages(null);
        }
        // The checker holds an activity; the next startChecker makes a new one.
        checker = null;
        // Errors from destroy are swallowed so the rest of release still runs.
        try {
            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
            }
        } catch (Exception e) {

        }
        try {
            if (interstitialAd != null) {
                // Nulling makes the next init build a new AdMob object for the new Activity.
                interstitialAd = null;
            }
        } catch (Exception e) {

        }
        // Reset so the first showInterstitial after the next init is not blocked.
        adState = ADS.TRUE;
    }

    /**
     * Each run allows ads again and queues itself 180000 ms (three minutes) ahead.
     */
    public static Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            adState = ADS.TRUE;
            handler.postDelayed(reloadRunnable, 180000);
        }
    };

    public static class AdChecker implements Runnable {
        public Activity activity;

        public AdChecker(Activity activity) {
            this.activity = activity;
        }

        // 服务刚开始运行时预加载广告,每4秒检查一次
        @Override
        public void run() {
            // Loads only when the service goes from not running to running: with checks false,
            // false, true, true, loadAd runs once, on the third run.
            if (!active) {
                if (ServiceChecker.isServiceRunning(activity)) {
                    loadAd();
                }
            }
            if (ServiceChecker.isServiceRunning(activity)) {
                active = true;
            } else {
                active = false;
            }
            handler.postDelayed(this, 4000);
        }
    }

    /**
     * Not reset by release, so a new checker starts from the last service state seen.
     */
    public static boolean active = false;

    /**
     * 预加载广告
     */
    public static void loadAd() {
        // Only the chosen network is loaded, and a request is skipped when an ad is already loaded
        // so a ready ad is not replaced.
        if (useAdMob) {
            AdRequest adRequest = buildAdRequest();
            if (interstitialAd != null && !interstitialAd.isLoaded()) {
                interstitialAd.loadAd(adRequest); // 发起广告请求
            }
        } else {
            try {
                // Audience Network errors are swallowed; the ad stays unloaded until the next
                // loadAd call.
                if (facebookInterstitial != null && !facebookInterstitial.isAdLoaded()) {
                    facebookInterstitial.loadAd();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same three-minute value as the literal in reloadRunnable.
     */
    public static final int RELOAD_INTERVAL_MS = 180000;

    /**
     * 显示插页广告
     *
     * @param listener 当广告完成后,返回，可以在该Listener中执行需要完成的任务
     */
    public static void showInterstitial(final ResultListener listener) {
        // With no ad objects, as before init, the caller is released at once with 0, 0.
        if (interstitialAd == null && facebookInterstitial == null) {
            listener.onResult(0, 0);
            return;
        }

        if (adState == ADS.TRUE) {
            if (useAdMob) {

                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    // On close: preload the next ad, block ads, restart the timer from now and
                    // then let the caller continue; an ad closed at time t allows the next one at
                    // t + 180000 ms.
                    interstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            loadAd(); // 设置广告完全关闭后,加载下一个广告
                            adState = ADS.FALSE;
                            handler.removeCallbacks(reloadRunnable);
                            handler.postDelayed(reloadRunnable, RELOAD_INTERVAL_MS);
                            listener.onResult(0,0);

                        }
                    });
                    interstitialAd.show();
                } else {
                    // The caller is told first, so it is not held up by the new load request.
                    listener.onResult(0,0);
                    loadAd();
                }
            } else {
                if (facebookInterstitial.isAdLoaded()) {
                    facebookInterstitial.setAdListener(new InterstitialAdListener() {

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            // Here the caller is told before the cooldown starts, unlike the AdMob
                            // path.
                            listener.onResult(0,0);
                            loadAd(); // 设置广告完全关闭后,加载下一个广告
                            adState = ADS.FALSE;
                            handler.removeCallbacks(reloadRunnable);
                            handler.postDelayed(reloadRunnable, RELOAD_INTERVAL_MS);

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {

                        }

                        @Override
                        public void onAdLoaded(Ad ad) {

                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    // If show throws, the caller is released at once and adState stays 1.
                    try {
                        facebookInterstitial.show();
                    } catch (Exception e) {
                        listener.onResult(0,0);
                    }
                } else {
                    listener.onResult(0,0);
                    loadAd();
                }
            }
        } else {
            listener.onResult(0,0);
            loadAd();
        }
    }

    public static String getAdMobAppId(Context context) {
        return "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    }

    public static String getAdMobBannerId(Context context) {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }

    /**
     * Read by init only when useAdMob is true and the object has no unit id yet.
     */
    public static String getAdMobInterstitialId(Context context) {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
    }

    public static void showBanner(final Activity activity) {
        // A new AdView has no unit id, so size and banner id are set on every call.
        final AdView adView = new AdView(activity);
        String unitId = adView.getAdUnitId();
        if (unitId == null || unitId.equals("")) {
            String adBannerId = getAdMobBannerId(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adBannerId);//ADMOB横幅广告ID
        }

        // The layout must contain adView_container; the AdMob view is built even on the Audience
        // Network path because it serves there as the fallback.
        final RelativeLayout container = activity.findViewById(R.id.adView_container);
        if (useAdMob) {
            container.removeAllViews();
            try {
                container.addView(adView);
            } catch (Exception e) {

            }

            AdRequest adRequest = buildAdRequest();
            adView.loadAd(adRequest);
            // On AdMob failure the container switches to an Audience Network banner, which gets no
            // listener, so there is no second fallback.
            adView.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    container.removeAllViews();
                    final com.facebook.ads.AdView facebookAdView =
                            new com.facebook.ads.AdView(activity,getFacebookBannerId(),
                                    com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                    container.addView(facebookAdView);
                    facebookAdView.loadAd();
                }
            });
        } else {
            container.removeAllViews();
            final com.facebook.ads.AdView facebookAdView = new com.facebook.ads.AdView(activity, facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            try {
                container.addView(facebookAdView);
            } catch (Exception e) {

            }
            facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // On an Audience Network error the banner is hidden and replaced once by the
                    // AdMob view built above.
                    facebookAdView.setVisibility(View.GONE);
                    container.removeAllViews();
                    container.addView(adView);
                    AdRequest adRequest = AdManager.buildAdRequest();
                    adView.loadAd(adRequest);
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            // Loading after the listener is set lets a load error reach the fallback.
            facebookAdView.loadAd();
        }
    }
}
