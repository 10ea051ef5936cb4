// Stand-in for the AdMob SDK's ad request used by app-open ads (ad services are not rebuilt here).
package admob;

public class AdLoadRequest {
    public static class Builder {
        public AdLoadRequest build() { return new AdLoadRequest(); }
    }
}
