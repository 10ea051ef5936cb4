// Stand-in for the AdMob SDK's banner AdView (ad services are not rebuilt here).
package z3;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdListener(AdListener l) { listener = l; }

    /** Reports a loaded ad at once. */
    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd " + adUnitId + " " + adSize);
        if (listener != null) listener.p();
    }

    /** Destroy. */
    public void a() { Log.d("AdView", "destroy " + adUnitId); }
    /** Pause. */
    public void c() { }
    /** Resume. */
    public void d() { }
}
