package com.cocos2d.melteno.template;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;

/**
 * Shared app state and the main-looper handler. The context is set once at Application startup
 * and the activity by the game activity's onCreate.
 */
public class Utils {
    /**
     * Null before Application startup calls setContext. Every getContext user here (config,
     * Firebase, FGHelper) fails if it runs earlier.
     */
    private static Context sContext = null;
    private static Activity sActivity = null;
    /**
     * Bound to the main looper when the class loads. Posts therefore run on the UI thread,
     * whatever thread calls run.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because it is read from threads other than the one that sets it.
     */
    private static volatile boolean sAppPaused = false;
    private static String sPlayAdId = null;

    /**
     * A Runnable that runs only once prepared() returns true.
     */
    public static abstract class ConditionalRunnable implements Runnable {
        public abstract boolean prepared();
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * Null until the game activity was created.
     */
    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Posts run on the main looper.
     */
    public static Handler getHandler() {
        return sHandler;
    }

    public static boolean isAppPaused() {
        return sAppPaused;
    }

    public static void setAppPaused(boolean paused) {
        sAppPaused = paused;
    }

    public static void setPlayAdId(String adId) {
        sPlayAdId = adId;
    }

    public static String getPlayAdId() {
        return sPlayAdId;
    }

    /**
     * The Fire OS advertising id as Adjust reads it; null on other devices.
     */
    public static String getAmazonAdId() {
        // Needs sContext to be set.
        return Adjust.getAmazonAdId(sContext);
    }

    public static void run(Runnable runnable) {
        sHandler.post(runnable);
    }

    /**
     * Checks prepared() after delayMs and then every delayMs, and runs the runnable once it is true.
     */
    public static void run(final ConditionalRunnable runnable, final long delayMs) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (runnable.prepared()) {
                    runnable.run();
                } else {
                    // Reposts itself with the same delay and never stops polling while prepared()
                    // stays false. With delayMs 500 and prepared() turning true at 1.2 s, it runs
                    // at 1.5 s.
                    sHandler.postDelayed(this, delayMs);
                }
            }
        }, delayMs);
    }
}
