// Stand-in for Google Mobile Ads (an ad service: not rebuilt here): the anchored adaptive banner size, the
// given width with a height of 15% of the screen height, kept within 50..90 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    /**
     * The width is ignored, unlike the SDK's AdSize, which keeps it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = Math.round(metrics.heightPixels / metrics.density);
        int height = Math.max(50, Math.min(90, Math.round(screenHeight * 0.15f)));
        return new AdSize(height);
    }

    public int getHeight() {
        return mHeight;
    }
}
