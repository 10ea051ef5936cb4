// Stand-in for the AdMob SDK's AppOpenAd (ad services are not rebuilt here).
package appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import admob.AdLoadRequest;
import admob.AdMobLoadError;
import admob.FullScreenCallback;

public class OpenAd {
    private final String adUnitId;
    private FullScreenCallback callback;

    private OpenAd(String adUnitId) { this.adUnitId = adUnitId; }

    /** Answers at once with a loaded ad. */
    public static void load(Context context, String adUnitId, AdLoadRequest request, int orientation, LoadCallback callback) {
        Log.d("OpenAd", "load " + adUnitId);
        callback.onAdLoaded(new OpenAd(adUnitId));
    }

    public void setFullScreenCallback(FullScreenCallback c) { callback = c; }

    /** Reports shown, then dismissed. */
    public void show(Activity activity) {
        Log.d("OpenAd", "show " + adUnitId);
        FullScreenCallback c = callback;
        if (c != null) { c.onAdShowed(); c.onAdDismissed(); }
    }

    public abstract static class LoadCallback {
        public void onAdLoaded(OpenAd ad) { }
        public void onAdFailedToLoad(AdMobLoadError error) { }
    }
}
