// Stand-in for the AdMob SDK's AdSize (ad services are not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Banner marker size (320x50). */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** Medium rectangle (300x250). */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width, height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }

    /** Adaptive banner size for the given width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.round(width / 6.4f)));
    }

    @Override public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
    }
    @Override public int hashCode() { return 31 * width + height; }
    @Override public String toString() { return width + "x" + height; }
}
