// Stand-in for the AdMob SDK's AdError (ad services are not rebuilt here).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
