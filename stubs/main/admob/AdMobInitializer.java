// Stand-in for the AdMob SDK's initialisation call (ad services are not rebuilt here).
package admob;

import android.content.Context;
import android.util.Log;

public final class AdMobInitializer {
    private AdMobInitializer() { }

    public static void initialize(Context context) { Log.d("AdMobInitializer", "initialize"); }
}
