// Stand-in for the AdMob SDK's InterstitialAd (ad services are not rebuilt here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    /** Answers at once with a loaded ad. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.d("InterstitialAd", "load " + adUnitId);
        callback.onAdLoaded(new InterstitialAd(adUnitId));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }

    /** Reports shown, then dismissed. */
    public void show(Activity activity) {
        Log.d("InterstitialAd", "show " + adUnitId);
        FullScreenContentCallback c = callback;
        if (c != null) { c.onAdShowedFullScreenContent(); c.onAdDismissedFullScreenContent(); }
    }
}
