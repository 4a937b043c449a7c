/*
 * Converts the screen width from pixels to dp; for example, 1080 px at density 2.625 gives 411.
 */
package com.ixnotia.admediation.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class DGAdDips {

    /**
     * The screen width in dp, rounded down.
     */
    public static int screenWidthAsIntDips(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }
}
