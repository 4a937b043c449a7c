package com.cocos2d.melteno.template;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixnotia.admediation.common.DGAdUtils;

/**
 * Test switches and the waiting dialog shown around purchases.
 */
public class DDJni {
    private static final String kTestMetaData = "com.melteno.test";

    private static ProgressDialog sProgress = null;

    /**
     * Test flags are boolean manifest meta-data: "com.melteno.test" for the general flag "" and
     * "com.melteno.test.&lt;flag&gt;" for a named one (case-sensitive, so "DEBUG" and "debug" differ).
     * The shipped manifest sets none, so every flag is off there.
     */
    public static boolean isTestOn(String flag) {
        String key = flag.isEmpty() ? kTestMetaData : kTestMetaData + "." + flag;
        return DGAdUtils.getMetaDataBoolean(Utils.getContext(), key, false);
    }

    /**
     * Shows a modal progress dialog on the game activity, replacing one already shown. Call on the
     * main thread.
     */
    public static void showProgress(String message) {
        // Closes the earlier dialog first. Otherwise a second call would drop the only reference
        // to a dialog still on screen.
        dismissProgress();
        Activity activity = Utils.getActivity();
        // A finishing activity gets no dialog, and sProgress stays null, so a later
        // dismissProgress does nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        sProgress = new ProgressDialog(activity);
        sProgress.setMessage(message);
        sProgress.setCancelable(false);
        sProgress.show();
    }

    public static void dismissProgress() {
        if (sProgress != null) {
            if (sProgress.isShowing()) {
                sProgress.dismiss();
            }
            // Cleared even when the dialog was already hidden, so the next show always starts from
            // a fresh dialog.
            sProgress = null;
        }
    }
}
