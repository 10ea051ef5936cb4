// Stand-in for the AdMob SDK's AppOpenAd (ad services are not rebuilt here).
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private final String adUnitId;
    private FullScreenContentCallback callback;

    private AppOpenAd(String adUnitId) { this.adUnitId = adUnitId; }

    /** Answers at once with a loaded ad. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        Log.d("AppOpenAd", "load " + adUnitId);
        // Always answers at once with a new ad; the SDK loads over the network and may call
        // onAdFailedToLoad.
        callback.onAdLoaded(new AppOpenAd(adUnitId));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }

    /** Reports shown, then dismissed. */
    public void show(Activity activity) {
        Log.d("AppOpenAd", "show " + adUnitId);
        FullScreenContentCallback c = callback;
        if (c != null) { c.onAdShowedFullScreenContent(); c.onAdDismissedFullScreenContent(); }
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) { }
        public void onAdFailedToLoad(LoadAdError error) { }
    }
}
