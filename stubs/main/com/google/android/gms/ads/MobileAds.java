// Stand-in for the AdMob SDK's MobileAds initialisation (ad services are not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() { }

    public static void initialize(Context context) { Log.d("MobileAds", "initialize"); }
}
