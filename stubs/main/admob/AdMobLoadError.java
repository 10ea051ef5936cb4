// Stand-in for the AdMob SDK's LoadAdError (ad services are not rebuilt here).
package admob;

public class AdMobLoadError extends AdMobError {
    public AdMobLoadError(String message) { super(message); }
}
