// Stand-in for the AdMob SDK's InterstitialAdLoadCallback (ad services are not rebuilt here).
package k4;

import z3.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) { }
    public void onAdFailedToLoad(LoadAdError error) { }
}
