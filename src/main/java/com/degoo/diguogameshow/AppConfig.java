package com.degoo.diguogameshow;

import android.content.Context;
import android.util.Log;

import com.cocos2d.melteno.template.Utils;
import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config: house-ad switches and list, TA sampling, and the game function settings. The
 * bundled asset answers until MeltenoGameShow.cacheAppConfig loads it the way DGAdConfig loads its
 * configs: the cached copy or the bundled asset first, then the server URL from the manifest
 * (com.melteno.appconfig.url, %s = package name).
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String ASSET = "app_config.json";
    private static final String META_URL = "com.melteno.appconfig.url";

    private static DGAdJson sJson = null;
    private static JSONObject sBundled = null;

    // DGAdJson keeps its listener weakly, so it is held here.
    private static final DGAdJson.Listener sListener = new DGAdJson.Listener() {
        @Override
        public String getAssetsData(DGAdJson json, Context context) {
            return DGAdFileHelper.readAssetFileData(context, ASSET);
        }

        @Override
        public void onCacheData(DGAdJson json) {
            Log.d(TAG, "cached app config loaded");
        }

        @Override
        public void onJsonResponse(DGAdJson json, String error) {
            if (error != null) {
                Log.w(TAG, "app config not refreshed: " + error);
            } else {
                // Only a successful response notifies the game. On error the data loaded before
                // stays in use.
                MeltenoGameShow.onAppConfigLoaded();
            }
        }
    };

    /**
     * The first call reads the cached copy (or the bundled one) and requests the server's; later
     * calls request it again (DGAdJson skips this while a request is running or the data is fresh).
     */
    static synchronized void load(Context context) {
        if (sJson == null) {
            // The manifest must carry com.melteno.appconfig.url, or String.format gets no format
            // string. "config/%s.json" becomes "config/puzzle.tap.merge.bgames.json".
            String url = String.format(DGAdUtils.getMetaData(context, META_URL), context.getPackageName());
            sJson = new DGAdJson(context, url, 0, sListener);
        }
        // Called on every load, not only the first, so each load can ask for a refresh.
        sJson.async(context);
    }

    /** Until load, and while it has nothing, the bundled config. */
    private static synchronized JSONObject data(Context context) {
        // Once DGAdJson holds any data, it always wins over the bundled copy.
        JSONObject json = sJson != null ? sJson.getJsonObject() : null;
        if (json != null) {
            return json;
        }
        if (sBundled == null) {
            try {
                // The json argument is null because getAssetsData does not use it. The bundled
                // asset is parsed at most once and then kept.
                sBundled = new JSONObject(sListener.getAssetsData(null, context));
            } catch (JSONException e) {
                Log.e(TAG, "bundled app config unreadable", e);
                // An unreadable asset leaves an empty object, so every getter returns its default.
                sBundled = new JSONObject();
            }
        }
        return sBundled;
    }

    private static JSONObject settings(Context context) {
        JSONObject settings = data(context).optJSONObject("game_function_settings");
        // A missing or non-object "game_function_settings" also gives defaults.
        return settings != null ? settings : new JSONObject();
    }

    /** Whether the app config lets house interstitials show (the manifest has a second switch). */
    public static boolean getIsLocalCBInterstititial() {
        return data(Utils.getContext()).optBoolean("local_cb_interstitial", false);
    }

    /** Seconds a house banner stays in the banner slot when the banner is shown. */
    public static float getHBannerShowTime() {
        // 0 when the key is missing.
        return (float) data(Utils.getContext()).optDouble("hbanner_show_time", 0);
    }

    public static boolean getGameFunctionSettingBool(String key, boolean def) {
        return getGameFunctionSetting(Utils.getContext(), key, def);
    }

    public static boolean getGameFunctionSetting(Context context, String key, boolean def) {
        return settings(context).optBoolean(key, def);
    }

    /** Numbers are stored as floats. */
    public static float getGameFunctionSettingFloat(String key, float def) {
        // optDouble also parses a numeric string; anything else gives def.
        return (float) settings(Utils.getContext()).optDouble(key, def);
    }

    public static String getGameFunctionSettingString(String key, String def) {
        return settings(Utils.getContext()).optString(key, def);
    }

    /** Percentage of installs that keep TA on; 100 when the config does not say. */
    public static float getTARate(Context context) {
        // Compared against 100, so 25 keeps TA on for a quarter of installs.
        return (float) data(context).optDouble("ta_rate", 100);
    }

    /**
     * TA is on for the countries listed in "ta_countries" ("all" matches every country); with no
     * list it is on everywhere.
     */
    public static boolean isTAOn(Context context, String countryCode) {
        JSONArray countries = data(context).optJSONArray("ta_countries");
        // No list means on everywhere. An empty list matches nothing, so TA is off everywhere.
        if (countries == null) {
            return true;
        }
        for (int i = 0; i < countries.length(); i++) {
            String country = countries.optString(i);
            // Case is ignored, so "us" in the config matches "US" from FGHelper.getCountryCode.
            if (country.equalsIgnoreCase("all") || country.equalsIgnoreCase(countryCode)) {
                return true;
            }
        }
        return false;
    }

    /** The promoted apps, in the config's order. */
    static List<FGAppItem> getHouseAds() {
        // A new list on every call, read from the current data, so a refreshed config shows at the
        // next call.
        List<FGAppItem> items = new ArrayList<>();
        JSONArray list = data(Utils.getContext()).optJSONArray("house_ads");
        // A missing list gives an empty result; entries that are not objects are skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                items.add(new FGAppItem(item));
            }
        }
        return items;
    }
}
