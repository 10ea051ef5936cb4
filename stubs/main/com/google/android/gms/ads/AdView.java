// Stand-in for the AdMob SDK's banner AdView (ad services are not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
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
        showPlaceholder(this, "AdMob ad");
        if (listener != null) listener.onAdLoaded();
    }

    public void destroy() { Log.d("AdView", "destroy " + adUnitId); }
    public void pause() { Log.d("AdView", "pause " + adUnitId); }
    public void resume() { Log.d("AdView", "resume " + adUnitId); }

    /** A plain grey strip with a word in place of the ad's content. */
    public static void showPlaceholder(FrameLayout view, String text) {
        TextView label = new TextView(view.getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        label.setMinHeight((int) (50 * view.getResources().getDisplayMetrics().density));
        view.removeAllViews();
        view.addView(label);
    }
}
