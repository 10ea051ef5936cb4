/*
 * Loads and shows AdMob and Facebook Audience Network banners, a medium rectangle and
 * interstitials, gated by a ConfigData and by times and last-used network types kept through
 * PreferencesHelper. Every banner path and the interstitial preload first check the showAd flag
 * and a wait after first launch, and showFullAd adds a minimum gap between full-screen ads.
 * showInterstitial preloads an interstitial. showFullAd then hands off to showAdMobFirst or
 * showFacebookFirst, which either show a ready ad after a progress delay or answer the AdCallback
 * at once. The stored network types make successive loads alternate between the two networks.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.model.ConfigData;
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import app.util.PreferencesHelper;

import java.util.Collections;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {
    private final String tag = AdManager.class.getSimpleName();
    /**
     * Replaced by a new instance on each loadFbInterstitial call, so it exists before its ad is
     * ready. The show methods therefore test isAdLoaded() on it.
     */
    private InterstitialAd fbInterstitialAd;
    /**
     * Built once and reused by the banner and interstitial loads; loadAdMobNative builds its own
     * instead.
     */
    private AdRequest adRequest;
    /**
     * The latest Facebook banner; destroyAds is the only place that releases it.
     */
    private AdView fbBannerView;
    private Context context;
    /**
     * Read without null checks by the show methods and the interstitial loaders. It stays null
     * when no config was stored, so a config must be in place, from preferences or setConfig,
     * before those calls.
     */
    ConfigData config;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * Set on every showAdMobFirst and showFacebookFirst call and cleared once told that the ad
     * closed or failed, so a later load's error answers no earlier call.
     */
    public AdCallback listener = null;
    /**
     * Target container for the next banner, set only by showBannerAd and showNativeAd. Each load
     * method reads it, so one of those must run before a load method is called directly.
     */
    LinearLayout adHolder;
    /**
     * Latest AdMob banner and the only view that pauseAds and resumeAds reach.
     */
    com.google.android.gms.ads.AdView bannerView;

    public AdManager(Context context) {
        this.context = context;
        adRequest = new AdRequest.Builder().build();
        config = PreferencesHelper.getConfigData(context);

        if (config == null) {
            return;
        }
        // Disable ads entirely when no ad type is enabled
        if (!config.isShowAdmobBanner() && !config.isShowAdmobFullAd() && !config.isShowFbBanner() && !config.isShowFbFullAd()) {
            // This only turns showAd off, never on. setConfig does not repeat this check, so a
            // config passed there keeps its own showAd value.
            config.setShowAd(false);
        }

    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, as wide as the screen.
     */
    private com.google.android.gms.ads.AdSize computeAdSize(Activity activity) {
        // Screen width in dp, used as the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates: a 1080 px wide screen at density 2.75 gives 392.7, so 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Ad size for the device and width.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Loads one banner into the view with id llAdHolder, choosing the network from the stored
     * lastBannerAdType.
     */
    public void showBannerAd(Activity activity) {
        long startTime = PreferencesHelper.getLong(context, "firstAppLaunchTime", 0);

        // firstAdShowTime is in hours. With 2 and a first launch at T, banners start only after T
        // + 7,200,000 ms.
        if (!config.isShowAd() || System.currentTimeMillis() <= startTime + config.getFirstAdShowTime() * 60.0 * 60.0 * 1000.0) {
            return;
        }
        // The holder is stored before the network checks, so it is updated even when no banner is
        // then loaded.
        adHolder = (LinearLayout) activity.findViewById(R.id.llAdHolder);
        if (!config.isShowAdmobBanner() && !config.isShowFbBanner()) {
            return;
        }
        // Facebook is tried first when the last banner was not Facebook or when the AdMob full-ad
        // flag is off. Note that the AdMob side is gated by isShowAdmobFullAd here, not by
        // isShowAdmobBanner. Example: with the last banner "adMob" and both flags on, Facebook
        // loads now, and the next call, seeing "facebook", loads AdMob.
        if (!PreferencesHelper.getString(context, "lastBannerAdType", "adMob").equalsIgnoreCase("facebook")
                || !config.isShowAdmobFullAd()) {

            if (config.isShowFbBanner()) {
                loadFbBanner(activity);
                return;
            } else {
                if (!config.isShowAdmobFullAd()) return;
            }
        }
        // Passing BANNER makes loadAdMobBanner swap in the width-based adaptive size.
        loadAdMobBanner(activity, com.google.android.gms.ads.AdSize.BANNER, getAdMobBannerId());

    }

    /**
     * Applies the same first-launch gate as showBannerAd, then loads an AdMob medium rectangle for
     * adId into llAdHolderMediumRectangle. Only AdMob serves this slot.
     */
    public void showNativeAd(Activity activity, String adId) {
        long startTime = PreferencesHelper.getLong(context, "firstAppLaunchTime", 0);
        if (!config.isShowAd() || System.currentTimeMillis() <= startTime + config.getFirstAdShowTime() * 60.0 * 60.0 * 1000.0) {
            return;
        }
        adHolder = (LinearLayout) activity.findViewById(R.id.llAdHolderMediumRectangle);

        if (!config.isShowAdmobNativeAd()) return;

        loadAdMobNative(activity, com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, adId);

    }


    /**
     * Starts an asynchronous AdMob interstitial load. interstitialAd is set only when the ad
     * arrives, and a failed load just leaves it null without answering listener.
     */
    public void loadAdMobInterstitial() {
        // Shuffling and then taking index 0 picks a random configured unit, and an empty list
        // falls back to the string resource. The shuffle reorders the list returned by config in
        // place.
        Collections.shuffle(config.getAdMobInterstitialIds());
        String interstial_ad_unit_id;
        if (config.getAdMobInterstitialIds().size() > 0)
            interstial_ad_unit_id = config.getAdMobInterstitialIds().get(0);
        else
            interstial_ad_unit_id = context.getString(R.string.interstial_ad_unit_id);
        com.google.android.gms.ads.interstitial.InterstitialAd.load(context, interstial_ad_unit_id, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                interstitialAd = ad;
                // This full-screen callback is what answers the pending listener after an AdMob
                // show.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the field stops a second show of a spent ad, and the reload
                        // prepares the next one.
                        interstitialAd = null;
                        if (listener != null) {
                            listener.onAdClosed();
                            listener = null;
                        }
                        loadAdMobInterstitial();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                        interstitialAd = null;
                        loadAdMobInterstitial();
                        // A failed show reports onAdFailed, whereas a failed load reports nothing.
                        if (listener != null) {
                            listener.onAdFailed();
                            listener = null;
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                });
            }
        });
    }


    /**
     * Creates a new Facebook interstitial and starts loading it. onAdLoaded only logs, so
     * readiness is later read through isAdLoaded().
     */
    public void loadFbInterstitial() {

        // Picks a random configured unit the same way as the AdMob loader, falling back to the
        // string resource.
        Collections.shuffle(config.getFbInterstitialIds());
        if (config.getFbInterstitialIds().size() > 0)
            fbInterstitialAd = new com.facebook.ads.InterstitialAd(context, config.getFbInterstitialIds().get(0));
        else
            fbInterstitialAd = new com.facebook.ads.InterstitialAd(context, context.getResources().getString(R.string.facebook_interstial));

        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(tag, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(tag, "Interstitial ad dismissed.");
                if (listener != null) {
                    listener.onAdClosed();
                    listener = null;
                }

                // showInterstitial displays nothing here. It preloads the next interstitial from
                // whichever network lastAdType now points to.
                showInterstitial();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // This goes to the listener of a show call not yet answered; a load started in the
                // background after that answer reaches none.
                if (listener != null) {
                    listener.onAdFailed();
                    listener = null;
                }
                // Ad error callback
                Log.e(tag, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

                Log.d(tag, "Interstitial ad is loaded and ready to be displayed!");

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback

                Log.d(tag, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(tag, "Interstitial ad impression logged!");
            }
        };

        fbInterstitialAd.loadAd(
                fbInterstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }


    /**
     * Returns a random configured AdMob banner unit, or the string resource when the list is
     * empty.
     */
    public String getAdMobBannerId() {

        Collections.shuffle(config.getAdMobBannerIds());
        String ad_unit_id;
        if (config.getAdMobBannerIds().size() > 0) {
            ad_unit_id = config.getAdMobBannerIds().get(0);
        } else
            ad_unit_id = context.getString(R.string.banner_ad_unit_id);
        return ad_unit_id;
    }


    /**
     * Shows nothing itself: after the same first-launch gate as banners, it starts one
     * interstitial load. After "adMob" it loads Facebook if enabled, otherwise AdMob. After
     * "facebook" it loads AdMob if enabled, otherwise Facebook.
     */
    public void showInterstitial() {
        long startTime = PreferencesHelper.getLong(context, "firstAppLaunchTime", 0);
        if (!config.isShowAd() || System.currentTimeMillis() <= startTime + config.getFirstAdShowTime() * 60.0 * 60.0 * 1000.0) {
            return;
        }
        if (!config.isShowAdmobFullAd() && !config.isShowFbFullAd()) {
            return;
        }
        if (!PreferencesHelper.getString(context, "lastAdType", "adMob").equalsIgnoreCase("facebook")
                || !config.isShowAdmobFullAd()) {
            if (config.isShowFbFullAd()) {
                loadFbInterstitial();
                return;
            }
            if (!config.isShowAdmobFullAd()) return;
        }

        loadAdMobInterstitial();

    }

    /**
     * Releases the AdMob banner, the Facebook banner and the Facebook interstitial held in fields.
     */
    public void destroyAds() {
        if (bannerView != null)
            bannerView.destroy();

        if (fbInterstitialAd != null)
            fbInterstitialAd.destroy();

        if (fbBannerView != null) {
            fbBannerView.destroy();
        }
    }

    /**
     * Only the AdMob banner in bannerView is paused; Facebook views get no call here.
     */
    public void pauseAds() {
        if (bannerView != null)
            bannerView.pause();

    }

    public void resumeAds() {
        if (bannerView != null)
            bannerView.resume();
    }

    public void setConfig(ConfigData config) {
        this.config = config;
    }


    /**
     * Replaces the holder's content with a new AdMob banner and loads it. The holder becomes
     * visible when the ad loads and is hidden when loading fails.
     */
    public void loadAdMobBanner(Activity activity, com.google.android.gms.ads.AdSize size, String adId) {
        // The listener answers later: it keeps to this ad's own holder, even if another show call
        // moves the field.
        final LinearLayout adHolder = this.adHolder;
        bannerView = new com.google.android.gms.ads.AdView(activity);
        com.google.android.gms.ads.AdSize adSize = computeAdSize(activity);
        // Only BANNER is replaced by the width-based size; any other size is used as given.
        if (size.equals(com.google.android.gms.ads.AdSize.BANNER)) {
            bannerView.setAdSize(adSize);
        } else {
            bannerView.setAdSize(size);
        }

        bannerView.setAdUnitId(adId);
        // Clearing first keeps exactly one ad view in the holder.
        adHolder.removeAllViews();
        bannerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adHolder.addView(bannerView);
        bannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);

                if (adHolder != null) {
                    adHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adHolder.setVisibility(View.VISIBLE);
            }
        });
        bannerView.loadAd(adRequest);
        // Recorded when the request is made, not when it succeeds, so a failed load still advances
        // showBannerAd's alternation.
        PreferencesHelper.putString(context, "lastBannerAdType", "adMob");

    }

    /**
     * Follows the same flow as loadAdMobBanner, but the medium rectangle is kept only in a local.
     * pauseAds, resumeAds and destroyAds therefore do not reach it.
     */
    public void loadAdMobNative(Activity activity, com.google.android.gms.ads.AdSize size, String adId) {
        final LinearLayout adHolder = this.adHolder;
        com.google.android.gms.ads.AdView nativeBanner = new com.google.android.gms.ads.AdView(activity);
        com.google.android.gms.ads.AdSize adSize = computeAdSize(activity);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Always uses MEDIUM_RECTANGLE; the size argument is not consulted.
        nativeBanner.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);


        nativeBanner.setAdUnitId(adId);
        adHolder.removeAllViews();
        nativeBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        adHolder.addView(nativeBanner);
        nativeBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);

                if (adHolder != null) {
                    adHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adHolder.setVisibility(View.VISIBLE);
            }
        });
        nativeBanner.loadAd(adRequest);
        // Writes the same value an AdMob banner would, so after a medium rectangle showBannerAd
        // next tries Facebook first.
        PreferencesHelper.putString(context, "lastBannerAdType", "adMob");

    }

    /**
     * Shows a ready AdMob interstitial, else a ready Facebook one. Otherwise it answers the
     * callback as closed at once and preloads via showInterstitial. When an ad is shown, the
     * stored listener is answered later by that ad's close or failure callback.
     */
    public void showAdMobFirst(Activity activity, AdCallback callback, LinearLayout adHolder, AVLoadingIndicatorView adProgress) {
        listener = callback;
        // A non-null AdMob interstitial means a loaded ad, since the field is only set in
        // onAdLoaded and is cleared on dismissal and on show failure. The Facebook object exists
        // from the start of its load, so it also needs isAdLoaded().
        if (interstitialAd != null && config.isShowAdmobFullAd()) {

            adHolder.setVisibility(View.VISIBLE);
            // The holder and spinner stay up for getAdsProgressDuration ms before the ad appears.
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one.
            adProgress.smoothToShow();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adHolder.setVisibility(View.GONE);
                    adProgress.smoothToHide();
                    // lastAdShowTime is what showFullAd measures its gap from, and lastAdType
                    // drives the next network choice.
                    PreferencesHelper.putLong(context, "lastAdShowTime", System.currentTimeMillis());
                    PreferencesHelper.putString(context, "lastAdType", "adMob");
                    // interstitialAd is read when the runnable runs, not when this branch was
                    // chosen.
                    interstitialAd.show(activity);
                }
            }, config.getAdsProgressDuration());

        } else if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && config.isShowFbFullAd()) {

            adHolder.setVisibility(View.VISIBLE);
            adProgress.smoothToShow();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adHolder.setVisibility(View.GONE);
                    adProgress.smoothToHide();
                    PreferencesHelper.putLong(context, "lastAdShowTime", System.currentTimeMillis());
                    PreferencesHelper.putString(context, "lastAdType", "facebook");
                    fbInterstitialAd.show();
                }
            }, config.getAdsProgressDuration());

        } else {
            // With no ready ad, the caller goes on without waiting, and a load starts for a later
            // call.
            if (listener != null) {
                listener.onAdClosed();
                listener = null;
            }
            showInterstitial();
        }
    }


    /**
     * Puts a new 50 dp high Facebook banner into the holder and loads it. The holder is hidden on
     * error and shown on load.
     */
    public void loadFbBanner(Activity activity) {
        final LinearLayout adHolder = this.adHolder;

        // Picks a random configured unit, falling back to the string resource when the list is
        // empty.
        Collections.shuffle(config.getFbBannerIds());
        if (config.getFbBannerIds().size() > 0)
            fbBannerView = new com.facebook.ads.AdView(activity, config.getFbBannerIds().get(0), AdSize.BANNER_HEIGHT_50);
        else
            fbBannerView = new com.facebook.ads.AdView(activity, activity.getResources().getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);

        adHolder.removeAllViews();
        adHolder.addView(fbBannerView);
        // Create an ad listener to load the ad
        AdListener adListener = new AdListener() {


            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
                Log.d(tag, "fbBannerAdView ad impression onError!");
                if (adHolder != null) {
                    adHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                Log.d(tag, "fbBannerAdView ad impression onAdLoaded!");
                adHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(tag, "fbBannerAdView ad impression onAdClicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(tag, "fbBannerAdView ad impression onLoggingImpression!");
            }


        };

        // Request an ad
        fbBannerView.loadAd(
                fbBannerView.buildLoadAdConfig()
                        .withAdListener(adListener)
                        .build());

        // Like the AdMob loaders, this records the network at request time.
        PreferencesHelper.putString(context, "lastBannerAdType", "facebook");
    }

    /**
     * Mirrors showAdMobFirst, with Facebook tried before AdMob.
     */
    public void showFacebookFirst(Activity activity, AdCallback callback, LinearLayout adHolder, AVLoadingIndicatorView adProgress) {
        listener = callback;

        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded() && config.isShowFbFullAd()) {

            adHolder.setVisibility(View.VISIBLE);
            adProgress.smoothToShow();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adHolder.setVisibility(View.GONE);
                    adProgress.smoothToHide();
                    PreferencesHelper.putLong(context, "lastAdShowTime", System.currentTimeMillis());
                    PreferencesHelper.putString(context, "lastAdType", "facebook");
                    // Readiness is checked again after the delay. If the ad is no longer loaded,
                    // the caller is answered as closed so it is not left waiting.
                    if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                        fbInterstitialAd.show();
                    } else {
                        if (listener != null) {
                            listener.onAdClosed();
                            listener = null;
                        }
                    }
                }
            }, config.getAdsProgressDuration());

        } else if (interstitialAd != null && config.isShowAdmobFullAd()) {

            adHolder.setVisibility(View.VISIBLE);
            adProgress.smoothToShow();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    adHolder.setVisibility(View.GONE);
                    adProgress.smoothToHide();
                    PreferencesHelper.putLong(context, "lastAdShowTime", System.currentTimeMillis());
                    PreferencesHelper.putString(context, "lastAdType", "adMob");
                    interstitialAd.show(activity);
                }
            }, config.getAdsProgressDuration());

        } else {
            if (listener != null) {
                listener.onAdClosed();
                listener = null;
            }
            showInterstitial();
        }
    }


    /**
     * Entry point for a full-screen ad. It requires showAd and a gap of getAdsDuration ms since
     * lastAdShowTime: with 60000 and a last show at T, the next ad can come only after T + 60000.
     */
    public void showFullAd(Activity activity, AdCallback callback, LinearLayout adHolder, AVLoadingIndicatorView adProgress) {
        long lastTime = PreferencesHelper.getLong(context, "lastAdShowTime", 0);

        if (System.currentTimeMillis() > (lastTime + config.getAdsDuration()) && config.isShowAd()) {

            // Alternate the ad network based on the last shown type
            if (PreferencesHelper.getString(context, "lastAdType", "adMob").equalsIgnoreCase("facebook")
                    || !PreferencesHelper.getString(context, "lastAdType", "adMob").equalsIgnoreCase("adMob")) {
                showAdMobFirst(activity, callback, adHolder, adProgress);
            } else {
                showFacebookFirst(activity, callback, adHolder, adProgress);
            }

        } else {
            // Here the callback is answered directly and the listener field is left untouched.
            if (callback != null) {
                callback.onAdClosed();
            }
        }
    }

}
