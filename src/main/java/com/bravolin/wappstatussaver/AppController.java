/*
 * Sets up push messaging, mobile ads and an AdManager when the process starts, and shows an app
 * open ad when the process comes to the foreground if the stored config allows it. onCreate stores
 * the instance, reads ConfigData from preferences and registers two things: activity callbacks,
 * which track the last started activity, and a process lifecycle observer, which runs the
 * foreground check against that activity. The inner AppOpenAdManager holds one loaded ad at a time
 * and treats it as usable for four hours. After the ad is dismissed or fails to show, it tells the
 * ad listener and loads the next.
 */
package com.bravolin.wappstatussaver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ads.AdCallback;
import ads.AdManager;

import com.bravolin.wappstatussaver.activity.SplashActivity;
import com.bravolin.wappstatussaver.model.ConfigData;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import app.util.PreferencesHelper;

public final class AppController extends Application
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Set in onCreate and read through getAppInstance and Companion; null until then.
     */
    private static AppController instance;

    public static final Companion Companion = new Companion();

    public AdManager adManager;

    private AppOpenAdManager appOpenAdManager;

    /**
     * Last started activity, left unchanged while an app open ad is showing; the foreground check
     * shows the ad over it.
     */
    private Activity currentActivity;

    private final String oneSignalAppId = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Gets onAdClosed when an ad is dismissed or none is ready, and onAdFailed when showing fails.
     */
    private AdCallback adListener;

    /**
     * Read from preferences in onCreate and read again on every move to the foreground.
     */
    private ConfigData configData;

    private final String appOpenAdTag = "AppOpenAdManager";
    /**
     * Replaced before every load with the first id of the config's shuffled list, or with the
     * default string when the list is null or empty.
     */
    private String adMobAppOpenId = "YOUR_ADMOB_APP_OPEN_AD_UNIT_ID";


    public AppController() {
    }

    public ConfigData getConfigData() {
        return configData;
    }

    /**
     * Static accessors over one instance's fields; the inner ad manager uses them for the log tag
     * and the unit id.
     */
    public static String getAppOpenAdTag(AppController appController) {
        return appController.appOpenAdTag;
    }

    public static AppController getAppInstance() {
        return instance;
    }

    public static void setAdMobAppOpenId(AppController appController, String str) {
        appController.adMobAppOpenId = str;
    }

    public static String getAdMobAppOpenId(AppController appController) {
        return appController.adMobAppOpenId;
    }

    /**
     * Returns the instance through Companion under a lock; null before onCreate has run.
     */
    public static final synchronized AppController getAppController() {
        return Companion.getInstance();
    }

    /**
     * Keeps the app open ad state: the loaded ad, whether a load is in flight, whether an ad is on
     * screen, and when the ad loaded.
     */
    private final class AppOpenAdManager {
        private AppOpenAd appOpenAd = null;
        private boolean loadingAd = false;
        private boolean showingAd = false;
        /**
         * Epoch milliseconds of the last successful load; 0 until then, which makes the age check
         * false.
         */
        private long loadTime = 0;

        /**
         * Forwards to loadAd; the full screen callbacks call it to load the next ad from the
         * activity that showed the last one.
         */
        private void loadAdFor(Context context) {
            loadAd(context);
        }

        private void setAd(AppOpenAd ad) {
            this.appOpenAd = ad;
        }

        private void setLoadTime(long time) {
            this.loadTime = time;
        }

        private void setLoading(boolean loading) {
            this.loadingAd = loading;
        }

        /**
         * True only while an ad is held and it loaded under four hours ago; an ad loaded at 10:00
         * counts until just before 14:00.
         */
        private boolean isAdAvailable() {
            return appOpenAd != null && wasLoadTimeLessThan(4);
        }

        private final void loadAd(final Context context) {
            // Returns at once while a load is in flight or a fresh ad is held, so a second call
            // does nothing.
            if (!loadingAd && !isAdAvailable()) {

                ConfigData configData = AppController.this.getConfigData();
                ArrayList<String> adMobAppOpenIds = configData.getAdMobAppOpenIds();
                if (adMobAppOpenIds != null) {
                    // Reorders the returned list in place; index 0 of the list read below becomes
                    // the unit id.
                    Collections.shuffle(adMobAppOpenIds);

                }

                Collection<String> appOpenIds = AppController.this.getConfigData().getAdMobAppOpenIds();
                if (appOpenIds == null || appOpenIds.isEmpty()) {
                    setAdMobAppOpenId(AppController.this, "YOUR_ADMOB_APP_OPEN_AD_UNIT_ID");
                } else {
                    setAdMobAppOpenId(AppController.this, AppController.this
                            .getConfigData().getAdMobAppOpenIds().get(0));
                }

                // Set before the request so calls made while it is pending return early; both load
                // callbacks clear it.
                loadingAd = true;
                AdRequest request = new AdRequest.Builder().build();
                AppController app = AppController.this;
                AppOpenAd.load(context, getAdMobAppOpenId(AppController.this),
                        request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Only the flag is cleared, so the next loadAd call tries again.
                                setLoading(false);
                                Log.d(getAppOpenAdTag(app), "onAdFailedToLoad: " + loadAdError.getMessage());
                            }

                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                setAd(ad);
                                setLoading(false);
                                setLoadTime(new Date().getTime());
                                Log.d(getAppOpenAdTag(app), "onAdLoaded.");
                            }
                        });
            }
        }

        // Hours are converted to milliseconds.
        private boolean wasLoadTimeLessThan(long hours) {
            // With hours 4 the limit is 3,600,000 × 4 = 14,400,000 ms; an ad loaded 15,000,000 ms
            // ago fails it.
            return new Date().getTime() - loadTime < ((long) 3600000) * hours;
        }

        public final boolean getShowingAd() {
            return showingAd;
        }

        public final void setShowingAd(boolean showingAd) {
            this.showingAd = showingAd;
        }

        public void showAdIfAvailable(final Activity activity) {
            // A second call while an ad is on screen returns without telling the listener or
            // loading.
            if (showingAd) {
                Log.d(getAppOpenAdTag(AppController.this), "The app open ad is already showing.");
                return;
            }
            if (isAdAvailable()) {

                Log.d(getAppOpenAdTag(AppController.this), "Will show ad.");
                AppOpenAd ad = appOpenAd;
                if (ad != null) {
                    final AppController app = AppController.this;
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the ad makes isAdAvailable false, so loadAdFor below
                            // fetches a fresh one instead of returning early.
                            setAd(null);
                            setShowingAd(false);
                            Log.d(getAppOpenAdTag(app), "onAdDismissedFullScreenContent.");
                            if (app.getAdListener() != null) {
                                AdCallback adListener = app.getAdListener();
                                if (adListener != null) {
                                    adListener.onAdClosed();
                                }
                            }
                            loadAdFor(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            setAd(null);
                            setShowingAd(false);
                            Log.d(getAppOpenAdTag(app), "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            if (app.getAdListener() != null) {
                                AdCallback adListener = app.getAdListener();
                                if (adListener != null) {
                                    adListener.onAdFailed();
                                }
                            }
                            loadAdFor(activity);


                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(getAppOpenAdTag(app), "onAdShowedFullScreenContent.");
                        }
                    });
                }
                // Set before show so activities started while the ad is up are not taken as
                // currentActivity.
                showingAd = true;
                AppOpenAd adToShow = appOpenAd;
                if (adToShow != null) {
                    adToShow.show(activity);
                    return;
                }
                return;
            }
            // With no usable ad the listener still gets onAdClosed, the same signal as a dismissed
            // ad, and a load starts so a later foreground can show one.
            Log.d(getAppOpenAdTag(AppController.this), "The app open ad is not ready yet.");
            if (getAdListener() != null) {
                AdCallback adListener = getAdListener();
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
            loadAd(activity);

        }


    }

    public final AdCallback getAdListener() {
        return adListener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities started while the ad is showing are ignored, so currentActivity stays the
        // screen under the ad.
        if (!appOpenAdManager.getShowingAd()) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(this);
        OneSignal.setAppId(oneSignalAppId);
        OneSignal.c1();

        MobileAds.initialize(this);

        // The instance becomes visible to getAppController here, after push and ad setup and
        // before the AdManager is built.
        instance = this;


        adManager = new AdManager(this);
        adManager.showInterstitial();
        configData = PreferencesHelper.getConfigData(this);

        // The process observer runs onMoveToForeground on each process ON_START; appOpenAdManager,
        // which that method needs, is built right after.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.appOpenAdManager = new AppOpenAdManager();

    }


    /**
     * Shows an ad only when all of these hold: the activity isn't finishing and isn't
     * SplashActivity, config exists with ads on and the AdMob app open flag set, and enough hours
     * have passed since first launch. With first launch at 1,000,000 ms and a delay of 2.0 hours,
     * the ad may show once the clock passes 1,000,000 + 7,200,000 = 8,200,000 ms.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected final void onMoveToForeground() {
        configData = PreferencesHelper.getConfigData(this);
        // 0 when no first launch time was stored.
        long firstLaunchTime = PreferencesHelper.getLong(this, "firstAppLaunchTime", 0);
        if (currentActivity.isFinishing()) {
            return;
        }

        if (!(currentActivity instanceof SplashActivity)) {
            if (configData != null) {
                if (configData.isShowAd()) {
                    // The sum below is a double, so fractional delays such as 0.5 hours (1,800,000
                    // ms) work.
                    double currentTimeMillis = System.currentTimeMillis();
                    Double firstAppOpenAdShowTime = configData.getFirstAppOpenAdShowTime();
                    // The configured delay is given in hours.
                    if (currentTimeMillis > firstLaunchTime + firstAppOpenAdShowTime * 60 * 60 * 1000) {
                        if (configData.isShowAdmobAppOpenAd()) {
                            if (currentActivity != null) {
                                appOpenAdManager.showAdIfAvailable(currentActivity);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }

    }


    public static final class Companion {

        private Companion() {
        }


        /**
         * Reads the instance while holding the AppController class lock; null before onCreate.
         */
        public final synchronized AppController getInstance() {
            AppController appController;
            synchronized (AppController.class) {
                appController = AppController.getAppInstance();
            }
            return appController;
        }
    }
}
