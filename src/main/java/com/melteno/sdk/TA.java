/*
 * Wraps one ThinkingAnalyticsSDK instance behind static methods that decide whether analytics is
 * on, set it up from manifest metadata, and forward events and user properties to it. isOn
 * combines a persisted user choice, a one-time random sample against AppConfig.getTARate, and a
 * remote or country-based switch, and caches the answer in sIsOn. Every forwarding path checks
 * sInstance, so nothing is sent until init has created it. String-taking methods parse JSON and
 * hand off to the underscore methods, which queue their work through Utils.run. Session time is
 * kept in milliseconds in UserPrefs, grown on activity pause and before each event, and mirrored
 * to super properties in whole seconds.
 */
package com.melteno.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.TDOverWritableEvent;
import cn.thinkingdata.android.TDPresetProperties;
import cn.thinkingdata.android.TDUpdatableEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.adjust.sdk.AdjustAttribution;
import com.cocos2d.melteno.template.DDJni;
import com.cocos2d.melteno.template.Utils;
import com.degoo.diguogameshow.AppConfig;
import com.degoo.diguogameshow.MeltenoGameShow;
import com.degoo.diguogameshow.MeltenoSta;
import com.ixnotia.admediation.common.DGAdUtils;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.UnityActivityLifecycleCallbacks;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.UserPrefs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TA {
    /**
     * Manifest metadata keys that init reads through DGAdUtils.getMetaData; both values must be
     * non-empty for the SDK to be created.
     */
    public static final String THINKING_DATA_APP_ID = "com.melteno.thinkingdata.appid";
    public static final String THINKING_DATA_SERVER_URL = "com.melteno.thinkingdata.url";


    // 判断是否开启
    private static Boolean sIsOn = null;
    /**
     * Set once by the private init; while it is null, every forwarding method quietly does
     * nothing.
     */
    private static ThinkingAnalyticsSDK sInstance = null;
    /**
     * Guards enableAutoTrack so the auto-track list is handed to the SDK at most once per process.
     */
    private static boolean sIsAutoTracked = false;


    /**
     * Persisted on/off choice; it is written either by userEnable or by the sampling step in isOn
     * when the device is sampled out.
     */
    private static final String kTA_USER_ENABLED = "TA_USER_ENABLED";
    /**
     * Marks that the one-time random sample has run, so each install is sampled once and not on
     * every launch.
     */
    private static final String kTA_RAND = "TA_RAND";

    // 判断是否开启，结果会被缓存
    synchronized public static boolean isOn() {
        // Checks run in priority order: the cached value, then a persisted user choice, then the
        // one-time sample, then the remote or country switch. With a rate of 30, nextInt(100)
        // values 30 to 99 (70 of 100) turn analytics off for good by persisting false. A device
        // that passes the sample writes no choice and falls through to the switch on each cold
        // start.
        if (sIsOn != null) {
            return sIsOn;
        }

        if (UserPrefs.contains(kTA_USER_ENABLED)) {
            sIsOn = isUserEnabled();
            return sIsOn;
        }

        // kTA_RAND is written before the draw, so a crash during the draw still never samples
        // twice.
        if (!UserPrefs.contains(kTA_RAND)) {
            UserPrefs.setBoolForKey(kTA_RAND, true);
            float percent = AppConfig.getTARate(Utils.getContext());
            if (percent != 100) {
                if (new Random().nextInt(100) >= percent) {
                    sIsOn = false;
                    UserPrefs.setBoolForKey(kTA_USER_ENABLED, false);
                    return sIsOn;
                }
            }
        }

        // When MeltenoGameShow is initialised its switch decides; otherwise the decision is made
        // from AppConfig for the current country.
        if (MeltenoGameShow.isInited()) {
            sIsOn = MeltenoSta.isTAOn();
        } else {
            String countryCode = UnitySta.getCountryCode();
            // With no country yet this returns true without caching, so a later call decides again
            // once a country code is known.
            if (TextUtils.isEmpty(countryCode)) {
                return true;
            }

            sIsOn = AppConfig.isTAOn(Utils.getContext(), countryCode);
        }

        return sIsOn;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Returns "" instead of null both before init and when the SDK gives null, so callers never
     * need a null check.
     */
    public static String getDeviceId() {
        if (sInstance != null) {
            String result = sInstance.getDeviceId();
            if (result != null) {
                return result;
            }
        }

        return "";
    }

    public static String getDistinctId() {
        if (sInstance != null) {
            String result = sInstance.getDistinctId();
            if (result != null) {
                return result;
            }
        }

        return "";
    }

    /**
     * Returns null before init, unlike the id getters, which return "".
     */
    public static JSONObject getSuperProperties() {
        if (sInstance != null) {
            return sInstance.getSuperProperties();
        }

        return null;
    }

    public static void clearSuperProperties() {
        // The sInstance check sits inside the runnable, so it reflects the state when the queued
        // work runs, not when it was queued.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    sInstance.clearSuperProperties();
                }
            }
        });
    }

    public static void unsetSuperProperty(final String key) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                // An empty or null key is dropped instead of being passed to the SDK.
                if (sInstance == null || TextUtils.isEmpty(key)) {
                    return;
                }

                sInstance.unsetSuperProperty(key);
            }
        });
    }

    public static TDPresetProperties getPresetProperties() {
        if (sInstance != null) {
            return sInstance.getPresetProperties();
        }

        return null;
    }

    /**
     * UserPrefs keys that double as super-property names; the stored values are milliseconds,
     * while the super properties hold seconds.
     */
    private static final String kSessionTime = "current_session_time";
    private static final String kLastEventSessionTime = "last_event_session_time";

    public static long getSessionTime() {
        return UserPrefs.getLongForKey(kSessionTime, 0);
    }

    public static long getLastEventSessionTime() {
        return UserPrefs.getLongForKey(kLastEventSessionTime, 0);
    }

    /**
     * Persists the value even before init, so the total survives until the SDK exists; the super
     * property is truncated to seconds, for example 2500 ms becomes 2.
     */
    public static void setSessionTime(final long time) {
        UserPrefs.setLongForKey(kSessionTime, time);
        if (sInstance != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(kSessionTime, time / 1000);
                sInstance.setSuperProperties(obj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Same as setSessionTime, but for the time since the last tracked event; the _track family
     * resets it to 0 after each event.
     */
    public static void setLastEventSessionTime(final long time) {
        UserPrefs.setLongForKey(kLastEventSessionTime, time);
        if (sInstance != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(kLastEventSessionTime, time / 1000);
                sInstance.setSuperProperties(obj);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Nanotime of the last resume or the last accepted update; 0 means no activity has resumed
     * yet, so no time is counted.
     */
    private static long sLastTimeNanos = 0;

    /**
     * Adds the time since sLastTimeNanos to both counters. Gaps under 1000 ms are skipped without
     * moving sLastTimeNanos, so they pile up: three calls 400 ms apart add nothing until the
     * third, which adds 1200 ms.
     */
    public static void updateSessionTime() {
        if (sLastTimeNanos == 0) {
            return;
        }

        long timeNanos = System.nanoTime();
        long dur = timeNanos - sLastTimeNanos;
        long ms = TimeUnit.MILLISECONDS.convert(dur, TimeUnit.NANOSECONDS);

        if (ms < 1000) {
            return;
        }

        setSessionTime(getSessionTime() + ms);
        setLastEventSessionTime(getLastEventSessionTime() + ms);

        // Moving the mark only after adding keeps the same interval from being counted twice.
        sLastTimeNanos = timeNanos;
    }

    /**
     * Registers pause/resume hooks for session timing before the isOn check, so the session
     * counters grow even while analytics is off.
     */
    public static void init(Context context) {
        if (isInitialized()) {
            return;
        }

        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks() {
                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    updateSessionTime();
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    // Resuming only sets the start mark; the time spent paused is never added,
                    // because updateSessionTime measures from this point.
                    sLastTimeNanos = System.nanoTime();
                }
            });
        }

        // When analytics is off, no SDK is created, and every later forwarding call is a no-op
        // until userEnable(true) calls init again.
        if (!isOn()) {
            return;
        }

        String appId = DGAdUtils.getMetaData(context, THINKING_DATA_APP_ID);
        String serverUrl = DGAdUtils.getMetaData(context, THINKING_DATA_SERVER_URL);
        // 初始化
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serverUrl)) {
            init(context, appId, serverUrl);
        } else {
            // In the "debug" test mode, missing metadata fails loudly; otherwise analytics simply
            // stays uninitialised.
            if (DDJni.isTestOn("debug")) {
                throw new RuntimeException("TA is not configured!");
            }
        }
    }

    /**
     * Builds the config, switching to debug mode and track logging under the "debug" test flag,
     * then creates the shared instance and seeds the super properties.
     */
    private static void init(final Context context, final String appId, final String serverUrl) {
        TDConfig config = TDConfig.getInstance(context, appId, serverUrl);
        if (DDJni.isTestOn("debug")) {
            config.setMode(TDConfig.ModeEnum.DEBUG);
            ThinkingAnalyticsSDK.enableTrackLog(true);
        }
        sInstance = ThinkingAnalyticsSDK.sharedInstance(config);

        String countryCode = UnitySta.getCountryCode();

        // Removes any ad ids left as super properties by trackAdImpression or trackAdRevenue, so
        // events sent after start carry none.
        sInstance.unsetSuperProperty("last_ad_id");
        sInstance.unsetSuperProperty("playing_ad_id");

        JSONObject obj = new JSONObject();
        try {
            // versionCode is fetched separately with a broad catch, so a failed package lookup
            // only omits this one property.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            obj.put("version_code", versionCode);
        } catch (Exception ignored) {
        }

        try {
            obj.put("daily_open_times", UnitySta.getAppOpenTimesDaily());
            // Stored milliseconds become whole seconds here, matching what setSessionTime writes
            // later.
            obj.put(kSessionTime, getSessionTime() / 1000);
            obj.put(kLastEventSessionTime, getLastEventSessionTime() / 1000);
            if (!TextUtils.isEmpty(countryCode)) {
                obj.put("country_code", countryCode);
            }
        } catch (JSONException ignored) {
        }
        sInstance.setSuperProperties(obj);

        // Asks the SDK to correct event timestamps against an NTP server instead of trusting the
        // device clock.
        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com");

        // Auto-tracking starts here only when a country is known; otherwise it waits for an
        // explicit enableAutoTrack call.
        if (!TextUtils.isEmpty(countryCode)) {
            enableAutoTrack();
        }
    }

    /**
     * All three conditions must hold. The flag is set before the SDK call, so a repeat call after
     * a failure does not retry.
     */
    public static void enableAutoTrack() {
        if (!sIsAutoTracked && isInitialized() && isOn()) {
            sIsAutoTracked = true;
            List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);

            sInstance.enableAutoTrack(eventTypeList);
        }
    }

    public static void disableAutoTrack() {
    }

    /**
     * Defaults to true when nothing is stored; isOn reads this only once the key exists.
     */
    public static boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(kTA_USER_ENABLED, true);
    }

    /**
     * Overrides the cached decision and persists it. Enabling runs the full init, which is skipped
     * if the SDK already exists, and then starts auto-tracking.
     */
    public static void userEnable(final boolean enabled) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                sIsOn = enabled;

                UserPrefs.setBoolForKey(kTA_USER_ENABLED, enabled);

                if (sIsOn) {
                    init(Utils.getContext());
                    enableAutoTrack();
                } else {
                    disableAutoTrack();
                }
            }
        });
    }

    public static void logout() {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                // The Adjust session parameter is removed even when the SDK was never created.
                UnityAdjust.removeSessionCallbackParameter("ta_account_id");
                if (sInstance != null) {
                    sInstance.logout();
                }
            }
        });
    }

    public static void userDelete() {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    sInstance.user_delete();
                }
            }
        });
    }

    public static void login(final String accountId) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                // The Adjust parameter is added even when accountId is empty or the SDK is
                // missing; only the SDK login is guarded.
                UnityAdjust.addSessionCallbackParameter("ta_account_id", accountId);
                if (sInstance != null && !TextUtils.isEmpty(accountId)) {
                    sInstance.login(accountId);
                }
            }
        });
    }

    /**
     * Brings the session counters up to date before sending, so the event carries the current
     * seconds, then zeroes the time-since-last-event counter so the next event measures from this
     * one.
     */
    public static void _track(final String eventName, final JSONObject properties) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    updateSessionTime();
                    if (properties != null) {
                        sInstance.track(eventName, properties);
                    } else {
                        sInstance.track(eventName);
                    }
                    setLastEventSessionTime(0);
                }
            }
        });
    }

    /**
     * 首次事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public static void _trackFirstEvent(final String eventName, final JSONObject properties) {
        // Same session bookkeeping as _track, but wraps the data in TDFirstEvent; properties may
        // be null here, since the string wrapper passes null for an empty input.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    updateSessionTime();
                    sInstance.track(new TDFirstEvent(eventName, properties));
                    setLastEventSessionTime(0);
                }
            }
        });
    }

    /**
     * 可更新事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     * @param eventId    事件ID
     */
    public static void _trackUpdatableEvent(final String eventName, final JSONObject properties, final String eventId) {
        // eventId names the record that later updatable events change; properties may be null as
        // with the other track calls.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    updateSessionTime();
                    sInstance.track(new TDUpdatableEvent(eventName, properties, eventId));
                    setLastEventSessionTime(0);
                }
            }
        });
    }

    /**
     * 可重写事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     * @param eventId    事件ID
     */
    public static void _trackOverWritableEvent(final String eventName, final JSONObject properties, final String eventId) {
        // Like _trackUpdatableEvent, but with TDOverWritableEvent.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null) {
                    updateSessionTime();
                    sInstance.track(new TDOverWritableEvent(eventName, properties, eventId));
                    setLastEventSessionTime(0);
                }
            }
        });
    }

    /**
     * A null object is dropped here, so the string wrapper's parse failure and this guard both end
     * in no call.
     */
    public static void _setSuperProperties(final JSONObject properties) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && properties != null) {
                    sInstance.setSuperProperties(properties);
                }
            }
        });
    }

    /**
     * 设置用户属性
     *
     * @param properties 用户属性
     */
    public static void _userSet(final JSONObject properties) {
        // The user_* methods here share one pattern: skip when the SDK is missing or the input is
        // null, otherwise forward unchanged.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && properties != null) {
                    sInstance.user_set(properties);
                }
            }
        });
    }

    /**
     * 设置用户一次性属性
     *
     * @param properties 用户属性
     */
    public static void _userSetOnce(final JSONObject properties) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && properties != null) {
                    sInstance.user_setOnce(properties);
                }
            }
        });
    }

    /**
     * 增加用户属性
     *
     * @param properties 用户属性
     */
    public static void _userAdd(final JSONObject properties) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && properties != null) {
                    sInstance.user_add(properties);
                }
            }
        });
    }

    /**
     * 删除用户属性
     *
     * @param propertyKeys 用户属性
     */
    public static void _userUnset(final String[] propertyKeys) {
        // A null array is skipped; userUnset already filters out empty lists before calling this.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && propertyKeys != null) {
                    sInstance.user_unset(propertyKeys);
                }
            }
        });
    }

    /**
     * 追加用户属性
     *
     * @param properties 用户属性
     */
    public static void _userAppend(final JSONObject properties) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (sInstance != null && properties != null) {
                    sInstance.user_append(properties);
                }
            }
        });
    }

    /**
     * A string of length 2 or less, such as "{}" or "", is sent as an event with no properties.
     * Text that fails to parse drops the whole event, because the catch skips _track.
     */
    public static void track(String eventName, String properties) {
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _track(eventName, new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        } else {
            _track(eventName, null);
        }
    }

    /**
     * 首次事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    public static void trackFirstEvent(String eventName, String properties) {
        // Same parsing rules as track: "{}" or null sends no properties, and bad JSON sends
        // nothing.
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _trackFirstEvent(eventName, new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        } else {
            _trackFirstEvent(eventName, null);
        }
    }

    /**
     * 可更新事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     * @param eventId    事件ID
     */
    public static void trackUpdatableEvent(String eventName, String properties, String eventId) {
        // Same parsing rules as track; eventId is passed through unchecked.
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _trackUpdatableEvent(eventName, new JSONObject(properties), eventId);
            } catch (JSONException ignored) {
            }
        } else {
            _trackUpdatableEvent(eventName, null, eventId);
        }
    }

    /**
     * 可重写事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     * @param eventId    事件ID
     */
    public static void trackOverWritableEvent(String eventName, String properties, String eventId) {
        // Same parsing rules as track; eventId is passed through unchecked.
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _trackOverWritableEvent(eventName, new JSONObject(properties), eventId);
            } catch (JSONException ignored) {
            }
        } else {
            _trackOverWritableEvent(eventName, null, eventId);
        }
    }

    /**
     * This wrapper does not consult isOn, so it relies only on the sInstance check inside
     * _setSuperProperties; "{}" or bad JSON is ignored.
     */
    public static void setSuperProperties(String properties) {
        if (properties != null && properties.length() > 2) {
            try {
                _setSuperProperties(new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 设置用户属性
     *
     * @param properties 用户属性
     */
    public static void userSet(String properties) {
        // Unlike track, an empty or unparsable string sends nothing at all, with no fallback call.
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _userSet(new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 设置用户一次性属性
     *
     * @param properties 用户属性
     */
    public static void userSetOnce(String properties) {
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _userSetOnce(new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 增加用户属性
     *
     * @param properties 用户属性
     */
    public static void userAdd(String properties) {
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _userAdd(new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 追加用户属性
     *
     * @param properties 用户属性
     */
    public static void userAppend(String properties) {
        if (!isOn()) {
            return;
        }

        if (properties != null && properties.length() > 2) {
            try {
                _userAppend(new JSONObject(properties));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 删除用户属性
     *
     * @param propertyKeys 用户属性
     */
    public static void userUnset(String propertyKeys) {
        if (!isOn()) {
            return;
        }

        // Expects a JSON array of keys. "[]" is length 2 and is skipped, and an array whose parse
        // or element read fails is dropped as a whole by the catch.
        if (propertyKeys != null && propertyKeys.length() > 2) {
            try {
                JSONArray array = new JSONArray(propertyKeys);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    list.add(array.getString(i));
                }

                if (!list.isEmpty()) {
                    _userUnset(list.toArray(new String[list.size()]));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Last attribution network written to user properties; used to skip repeats of the same
     * attribution.
     */
    private static final String kAttrNetwork = "attr_network";

    /**
     * Sends attribution as user properties at most once per network. If "Organic" is stored and
     * "Organic" arrives again, it returns early; a different network is stored and sent. An empty
     * incoming network is not stored, so it never blocks a later one, but the other fields are
     * still sent.
     */
    public static void trackAttribution(AdjustAttribution attr) {
        if (!isInitialized() || !isOn()) {
            return;
        }

        String lastNetwork = UserPrefs.getStringForKey(kAttrNetwork, "");
        if (!TextUtils.isEmpty(lastNetwork)) {
            if (lastNetwork.equals(attr.network)) {
                return;
            }
        }

        if (!TextUtils.isEmpty(attr.network)) {
            UserPrefs.setStringForKey(kAttrNetwork, attr.network);
        }

        // Each field is added only when non-empty, so an attribution with no data results in an
        // empty object being passed to _userSet.
        JSONObject obj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(attr.adid)) {
                obj.put("adjust_id", attr.adid);
            }

            if (!TextUtils.isEmpty(attr.network)) {
                obj.put("ad_network", attr.network);
            }

            if (!TextUtils.isEmpty(attr.adgroup)) {
                obj.put("ad_group", attr.adgroup);
            }

            if (!TextUtils.isEmpty(attr.creative)) {
                obj.put("creative", attr.creative);
            }
        } catch (JSONException ignored) {
        }

        _userSet(obj);
    }

    /**
     * Builds the shared ad payload used by the impression and revenue events; position is stored
     * as the token from UnitySta.getTokenId, and is left out when null or empty.
     */
    public static JSONObject toAdJson(@NonNull ADSupport.AdInfo info, @Nullable String position) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ad_id", info.getTransactionId());
            obj.put("ad_type", info.getAdType());
            obj.put("ad_platform", info.getPlatform());
            obj.put("ad_unit_id", info.getNetworkPlacementId());

            if (!TextUtils.isEmpty(position)) {
                obj.put("ad_position", UnitySta.getTokenId(position));
            }
        } catch (JSONException ignored) {
        }

        return obj;
    }

    /**
     * Sets both ad-id super properties directly on the SDK, not through Utils.run, so they are
     * already in place when the queued ad_show event runs.
     */
    public static void trackAdImpression(@NonNull ADSupport.AdInfo info, @Nullable String position) {
        if (!isInitialized() || !isOn()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("last_ad_id", info.getTransactionId());
            obj.put("playing_ad_id", info.getTransactionId());
        } catch (JSONException ignored) {
        }
        sInstance.setSuperProperties(obj);

        _track("ad_show", toAdJson(info, position));
    }

    /**
     * Records the same ad-id super properties as an impression, then sends ad_revenue without a
     * position.
     */
    public static void trackAdRevenue(@NonNull ADSupport.AdInfo info) {
        if (!isInitialized() || !isOn()) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("last_ad_id", info.getTransactionId());
            obj.put("playing_ad_id", info.getTransactionId());
        } catch (JSONException ignored) {
        }
        sInstance.setSuperProperties(obj);

        obj = toAdJson(info, "");
        try {
            // The revenue is the price scaled by 0.001, so a price of 2.5 is sent as 0.0025.
            obj.put("ad_revenue", info.getPrice() * 0.001);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        _track("ad_revenue", obj);
    }

    /**
     * Truncates toward zero at four decimals, so 1.23456 gives 1.2345 and -1.23456 gives -1.2345.
     * BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1.
     */
    public static BigDecimal toBigDecimal(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.DOWN);
    }

    // Converts numeric values of keys ending in "time" or "date" (seconds) to Date
    public static JSONObject processDataType(JSONObject properties) {
        // Edits the object in place and returns it. Values are read as Unix seconds and multiplied
        // by 1000 for the Date constructor, so 60 becomes a Date 60000 ms after the epoch and 12.9
        // is cut to 12 before scaling.
        Iterator<String> it = properties.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                Object value = properties.get(key);
                // The key suffix test is case-sensitive, and it also matches names like
                // current_session_time. Booleans and other types under such keys are left as they
                // are.
                if (key.endsWith("time") || key.endsWith("date")) {
                    if (value instanceof Date || value instanceof String) {
                        continue;
                    }

                    long utcTime = 0;
                    if (value instanceof Double) {
                        utcTime = (long) properties.getDouble(key);
                    } else if (value instanceof Long) {
                        utcTime = properties.getLong(key);
                    } else if (value instanceof Integer) {
                        utcTime = properties.getInt(key);
                    } else {
                        continue;
                    }
                    properties.put(key, new Date(utcTime * 1000));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
