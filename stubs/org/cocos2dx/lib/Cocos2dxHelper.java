// Stand-in for the Cocos2d-x engine helper (no GL thread exists here): GL-thread work is posted to
// the main looper, and the process is ended through android.os.Process, which Robolectric records
// instead of ending the test JVM.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class Cocos2dxHelper {
    private static final Handler sGLHandler = new Handler(Looper.getMainLooper());
    private static Activity sActivity = null;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLHandler.post(runnable);
    }

    public static void terminateProcess() {
        Process.killProcess(Process.myPid());
    }
}
