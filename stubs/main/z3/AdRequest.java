// Stand-in for the AdMob SDK's AdRequest (ad services are not rebuilt here).
package z3;

public class AdRequest {
    public static class Builder {
        public AdRequest c() { return new AdRequest(); }
    }
}
