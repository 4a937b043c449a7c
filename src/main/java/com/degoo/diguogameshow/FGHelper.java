package com.degoo.diguogameshow;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cocos2d.melteno.template.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenbevio.melteno.UserPrefs;

import java.util.Locale;
import java.util.UUID;

/**
 * Device ids and facts: Google ad id, install UUID, SSAID, country and user agent.
 */
public class FGHelper {
    private static final String TAG = "FGHelper";
    private static final String kUUID = "fg_uuid";

    private static FGHelperDelegate sDelegate = null;
    /**
     * volatile because the worker thread writes it and other threads read it. A failed read never
     * clears an id read before.
     */
    private static volatile String sIDFA = "";

    public static void setDelegate(FGHelperDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * Reads the Google advertising id on a background thread (Play services block there) and
     * calls back on the main looper, with null when it can't be read.
     */
    public static void getGoogleAdId(Context context, final FGOnDeviceIdsRead callback) {
        // The application context keeps the background thread from holding on to an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                try {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                } catch (Exception e) {
                    Log.w(TAG, "Google ad id not read: " + e);
                }
                // A null or empty id leaves sIDFA as it was.
                if (!TextUtils.isEmpty(adId)) {
                    sIDFA = adId;
                }
                // The callback gets this read's result. That can be null even when sIDFA still
                // holds an earlier id.
                final String result = adId;
                Utils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGoogleAdIdRead(result);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * The SIM's country, else the device locale's, upper case; "" when neither is known.
     */
    public static String getCountryCode() {
        // Devices without telephony may give no manager; the locale is used then.
        TelephonyManager tm = (TelephonyManager) Utils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(cc)) {
            // The locale's country can be "", which is what is returned then.
            cc = Locale.getDefault().getCountry();
        }
        // Locale.US keeps upper-casing independent of the user's language, so "gb" always becomes
        // "GB".
        return cc.toUpperCase(Locale.US);
    }

    /**
     * The Google ad id once getGoogleAdId has read it, "" before.
     */
    public static String getIDFA() {
        return sIDFA;
    }

    /**
     * A random id made on first use and kept for the install.
     */
    public static synchronized String getUUID() {
        // synchronized so two first calls cannot store two different ids. The id lasts only as
        // long as the stored UserPrefs value.
        String uuid = UserPrefs.getStringForKey(kUUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            UserPrefs.setStringForKey(kUUID, uuid);
        }
        return uuid;
    }

    /**
     * The device's ANDROID_ID. Callers pass Utils.getActivity(), which is null before the game
     * activity exists; the id is device-wide, so the app context serves then.
     */
    public static String getSSAID(Context context) {
        Context c = context != null ? context : Utils.getContext();
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The system HTTP user agent, or one built the same way from the build fields when the system
     * property is unset.
     */
    public static String getUserAgent() {
        // The fallback has the form "Dalvik/2.1.0 (Linux; U; Android <release>; <model>
        // Build/<id>)".
        return System.getProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + " Build/" + Build.ID + ")");
    }
}
