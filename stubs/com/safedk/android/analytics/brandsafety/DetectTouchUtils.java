// Stand-in for the SafeDK SDK's touch detection (SafeDK is not available here): it notes the
// touch in the log and leaves the event untouched.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

import com.safedk.android.utils.Logger;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Logger.d("SafeDK", "touch " + MotionEvent.actionToString(event.getActionMasked()) + " for " + sdkPackage);
    }
}
