package com.ixnotia.admediation.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cocos2d.melteno.template.Utils;
import com.ixnotia.admediation.DGAdSetting;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Shared state of the mediation library (context, activity, main handler, country, consent) and
 * small helpers.
 */
public class DGAdUtils {
    private static final String PREFS_NAME = "com.ixnotia.admediation";
    private static final String KEY_GDPR_CONSENT = "gdpr_consent";
    /**
     * Manifest meta-data switch for the AdMob adaptive banner size; absent means the fixed size.
     */
    private static final String META_ADAPTIVE_BANNER = "com.ixnotia.admediation.admob.adaptive_banner";

    private static Context sContext;
    /**
     * Held weakly, so an activity can be collected even when its onDestroy is never passed on.
     */
    private static WeakReference<Activity> sActivity;
    private static Handler sHandler;
    private static WeakReference<View> sContentView;
    private static String sCountryCode;

    /**
     * Keeps the application context, and the activity when one is given.
     */
    public static void setContext(Context context) {
        // Only the application context is stored in sContext, never the activity itself.
        sContext = context.getApplicationContext();
        // A non-activity context leaves the activity set before in place.
        if (context instanceof Activity) {
            sActivity = new WeakReference<>((Activity) context);
        }
    }

    /**
     * The application context from setContext; before that, the one the app set at startup.
     */
    public static Context getContext() {
        return sContext != null ? sContext : Utils.getContext();
    }

    public static Activity getActivity() {
        return sActivity != null ? sActivity.get() : null;
    }

    /**
     * Drops the activity when it is the one held (it is being destroyed).
     */
    static void clearActivity(Activity activity) {
        // Compares identity, so clearing for an older activity keeps the newer one.
        if (getActivity() == activity) {
            sActivity = null;
        }
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    /**
     * Posts to the main looper, also with a delay of 0, so the runnable never runs inline.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        // Without a handler from setHandler, each call makes a new main-looper handler.
        Handler handler = sHandler != null ? sHandler : new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delay);
    }

    /**
     * The app's view that banner ads are added to.
     */
    public static void setContentView(View view) {
        // Held weakly, so the view is not kept alive after its activity is gone.
        sContentView = new WeakReference<>(view);
    }

    public static View getContentView() {
        return sContentView != null ? sContentView.get() : null;
    }

    public static SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 is never negative, and %032x adds the leading zeros it
            // drops. A digest starting with byte 0x0f would otherwise give 31 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * The versionName of the app, or "" when it cannot be read.
     */
    public static String getAppVersion() {
        Context context = getContext();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            DGAdSetting.recordException(e);
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing part counts as
     * 0, so "1.2" equals "1.2.0", and a part's text after its leading digits is ignored. Returns
     * a negative number, 0 or a positive number, as a comparator does.
     */
    public static int compareAppVersion(String a, String b) {
        // Null gives no parts, so it compares equal to "0". Blank text gives one empty part, which
        // also reads as 0.
        String[] pa = a != null ? a.trim().split("\\.") : new String[0];
        String[] pb = b != null ? b.trim().split("\\.") : new String[0];
        // For example, "1.10" vs "1.9" compares 1 with 1 and then 10 with 9, giving a positive
        // result.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        // Reads at most 9 digits so parseInt cannot overflow. "1234567890" reads as 123456789,
        // "3b" as 3 and "beta" as 0.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(part.substring(0, end)) : 0;
    }

    /**
     * A null or empty code keeps the one set before.
     */
    public static void setCountryCode(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            sCountryCode = countryCode;
        }
    }

    /**
     * The last code set, or the device locale's country until one is set; never null.
     */
    public static String getCountryCode() {
        // The locale's country can be "" when the locale has none.
        return sCountryCode != null ? sCountryCode : Locale.getDefault().getCountry();
    }

    /**
     * The consent answer is kept as 1 (granted), -1 (revoked) or 0 (not asked yet).
     */
    public static void setGDPRConsent(int consent) {
        // apply writes to disk in the background, but needConsent sees the new value at once in
        // this process.
        getSharedPreferences().edit().putInt(KEY_GDPR_CONSENT, consent).apply();
    }

    /**
     * True until the user has granted or revoked consent.
     */
    public static boolean needConsent() {
        // Any stored value other than 0 counts as answered.
        return getSharedPreferences().getInt(KEY_GDPR_CONSENT, 0) == 0;
    }

    /**
     * Shows a short toast on the main looper; the message is formatted only when args are given.
     */
    public static void toast(String fmt, Object... args) {
        // Formatted, and the context captured, on the caller's thread.
        final String message = DGAdLog.format(fmt, args);
        final Context context = getContext();
        DGAdLog.d("toast:%s", message);
        // Posted even when already on the main thread, so the toast appears after the current
        // work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The manifest meta-data value as a String (numbers and booleans included), or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get returns the typed value, so an integer meta-data becomes "5" and a
            // boolean becomes "true".
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            DGAdSetting.recordException(e);
            return null;
        }
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        // An absent key reads as false.
        return getMetaDataBoolean(context, key, false);
    }

    /**
     * "true" in any case is true; an absent or empty key gives def.
     */
    public static boolean getMetaDataBoolean(Context context, String key, boolean def) {
        String value = getMetaData(context, key);
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        // Any text other than "true" in any case is false, for example "yes" or "1".
        return Boolean.parseBoolean(value);
    }

    public static boolean isAdmobAdaptiveBannerOn() {
        // Absent or anything other than "true" gives the fixed size.
        return getMetaDataBoolean(getContext(), META_ADAPTIVE_BANNER);
    }
}
