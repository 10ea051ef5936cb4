// Stand-in for the Facebook Audience Network SDK's banner AdView (ad services are not rebuilt here).
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() { return new LoadConfigBuilder(); }

    /** Reports a loaded ad at once. */
    public void loadAd(LoadConfig config) {
        Log.d("AdView", "loadAd " + placementId);
        // Shows a grey placeholder and reports loaded at once; the SDK fetches a real ad and may
        // call onError instead.
        com.google.android.gms.ads.AdView.showPlaceholder(this, "Facebook ad");
        if (config.listener != null) config.listener.onAdLoaded(this);
    }

    public void destroy() { Log.d("AdView", "destroy " + placementId); }

    public static final class LoadConfig {
        final AdListener listener;

        LoadConfig(AdListener listener) { this.listener = listener; }
    }

    public static final class LoadConfigBuilder {
        private AdListener listener;

        public LoadConfigBuilder withAdListener(AdListener l) { listener = l; return this; }
        public LoadConfig build() { return new LoadConfig(listener); }
    }
}
