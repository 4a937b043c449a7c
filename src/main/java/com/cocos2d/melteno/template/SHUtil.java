package com.cocos2d.melteno.template;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Screen helpers.
 */
public class SHUtil {

    /**
     * Lets the window extend into the display cutout on its short edges (Android 9 and up). Call
     * before the window decor is created.
     */
    public static void enableDisplayCutout(Activity activity, boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // These are the window's current attributes. The mode change applies only once they are
        // passed back to setAttributes.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = enable
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(lp);
    }
}
