package com.ixnotia.admediation;

import android.graphics.Point;

/**
 * Size of the banner in dp. The banner placement gives the banner layout this size; it starts as
 * the standard 320x50 and the app may set the adaptive size instead.
 */
public class DGAdBannerView {

    private static Point sBannerSize = new Point(320, 50);

    public static void setBannerSize(Point sizeDp) {
        // Copies the point, so later changes to the caller's Point leave the stored size
        // unchanged.
        sBannerSize = new Point(sizeDp);
    }

    public static Point getBannerSize() {
        return sBannerSize;
    }
}
