package com.ixnotia.admediation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

/**
 * Opens the app's privacy policy and terms of service in the browser. The pages are per app,
 * named by its package.
 */
public class DGSpreadPrivacyPolicy {
    /**
     * %s takes the app's package name.
     */
    private static final String PRIVACY_URL = "https://legal.example/%s/privacy.html";
    private static final String TERMS_URL = "https://legal.example/%s/terms.html";

    public static void showPrivacyPolicy(Activity activity) {
        open(activity, String.format(PRIVACY_URL, DGAdUtils.getPackageName()));
    }

    public static void showTermsOfService(Activity activity) {
        open(activity, String.format(TERMS_URL, DGAdUtils.getPackageName()));
    }

    /**
     * Without an activity (it is gone) or a browser the page is not opened.
     */
    private static void open(Activity activity, String url) {
        if (activity == null) {
            DGAdLog.w("open %s: no activity", url);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            DGAdLog.e("open %s: %s", url, e);
        }
    }
}
