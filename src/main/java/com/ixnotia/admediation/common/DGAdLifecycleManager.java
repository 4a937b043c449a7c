package com.ixnotia.admediation.common;

import android.app.Activity;

/**
 * Receives the host activity's lifecycle from the mediation manager and keeps DGAdUtils pointed
 * at the live activity, which MAX loads and the privacy links use.
 */
public class DGAdLifecycleManager {
    /**
     * Created on first use; getInstance is synchronized so concurrent first calls get the same
     * instance.
     */
    private static DGAdLifecycleManager sInstance;

    public static synchronized DGAdLifecycleManager getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdLifecycleManager();
        }
        return sInstance;
    }

    public void onCreate(Activity activity) {
        DGAdLog.v("lifecycle onCreate:%s", activity);
        // Points DGAdUtils at the activity from its creation, so a load started before onResume
        // already has it.
        DGAdUtils.setContext(activity);
    }

    public void onStart(Activity activity) {
        DGAdLog.v("lifecycle onStart:%s", activity);
    }

    public void onRestart(Activity activity) {
        DGAdLog.v("lifecycle onRestart:%s", activity);
    }

    public void onResume(Activity activity) {
        DGAdLog.v("lifecycle onResume:%s", activity);
        // Points DGAdUtils back at this activity when it returns to the front after another
        // activity of the app was shown.
        DGAdUtils.setContext(activity);
    }

    public void onPause(Activity activity) {
        DGAdLog.v("lifecycle onPause:%s", activity);
    }

    public void onStop(Activity activity) {
        DGAdLog.v("lifecycle onStop:%s", activity);
    }

    public void onDestroy(Activity activity) {
        DGAdLog.v("lifecycle onDestroy:%s", activity);
        // Only clears the held activity when it is this one, so destroying an older activity
        // leaves a newer one in place.
        DGAdUtils.clearActivity(activity);
    }

    /**
     * Mediation shows nothing in the host activity that takes the back key (ads run in their own
     * activities, the consent dialog handles it itself), so the press is never consumed.
     */
    public boolean onBackPressed(Activity activity) {
        return false;
    }
}
