// Stand-in for the AdMob SDK's FullScreenContentCallback (ad services are not rebuilt here).
package z3;

public abstract class FullScreenContentCallback {
    /** Dismissed. */
    public void b() { }
    public void onAdFailedToShowFullScreenContent(AdError error) { }
    /** Shown. */
    public void e() { }
}
