// Stand-in for the AdMob SDK's FullScreenContentCallback for app-open ads (ad services are not rebuilt here).
package admob;

public abstract class FullScreenCallback {
    public void onAdDismissed() { }
    public void onAdFailedToShow(AdMobError error) { }
    public void onAdShowed() { }
}
