// Stand-in for the AdMob SDK's AdListener (ad services are not rebuilt here).
package z3;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) { }
    /** Ad loaded. */
    public void p() { }
}
