// Stand-in for the AdMob SDK's LoadAdError (ad services are not rebuilt here).
package z3;

public class LoadAdError extends AdError {
    public LoadAdError(String message) { super(message); }
}
