// Stand-in for the AdMob SDK's AdError (ad services are not rebuilt here).
package z3;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
