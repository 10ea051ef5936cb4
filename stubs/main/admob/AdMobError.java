// Stand-in for the AdMob SDK's AdError (ad services are not rebuilt here).
package admob;

public class AdMobError {
    private final String message;

    public AdMobError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
