// Stand-in for the Facebook Audience Network SDK's InterstitialAd (ad services are not rebuilt here).
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) { this.placementId = placementId; }

    public LoadConfigBuilder buildLoadAdConfig() { return new LoadConfigBuilder(); }

    /** Reports a loaded ad at once. */
    public void loadAd(LoadConfig config) {
        Log.d("InterstitialAd", "loadAd " + placementId);
        listener = config.listener;
        loaded = true;
        if (listener != null) listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() { return loaded; }

    /** Reports displayed, then dismissed; the ad is then used up. */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        Log.d("InterstitialAd", "show " + placementId);
        // Fires displayed and then dismissed at once with nothing on screen; the SDK shows a
        // full-screen ad and reports dismissed only when the user closes it.
        if (listener != null) { listener.onInterstitialDisplayed(this); listener.onInterstitialDismissed(this); }
        return true;
    }

    public void destroy() { loaded = false; listener = null; }

    public static final class LoadConfig {
        final InterstitialAdListener listener;

        LoadConfig(InterstitialAdListener listener) { this.listener = listener; }
    }

    public static final class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener l) { listener = l; return this; }
        public LoadConfig build() { return new LoadConfig(listener); }
    }
}
