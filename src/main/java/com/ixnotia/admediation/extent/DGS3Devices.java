package com.ixnotia.admediation.extent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of low-end devices, loaded the DGAdJson way: the cached list or the bundled asset
 * devices.json at once, then the URL from the manifest meta-data
 * com.ixnotia.admediation.devices.url (a "%s" in it takes the package name). The list is
 * {"low_models": [Build.MODEL, ...], "low_memory_mb": n}.
 */
public class DGS3Devices implements DGAdJson.Listener {

    public interface DGS3DevicesListener {
        void onDevicesLoaded(DGS3Devices devices);
    }

    private static final String META_DEVICES_URL = "com.ixnotia.admediation.devices.url";
    private static final String DEVICES_ASSET = "devices.json";

    /**
     * Overrides the package name put into the URL. It must be set before the first updateDevices,
     * because the URL is built only once.
     */
    private static String sPackageName;
    private static DGS3Devices sInstance;

    private DGS3DevicesListener mListener;
    private DGAdJson mJson;

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static synchronized DGS3Devices getInstance() {
        if (sInstance == null) {
            sInstance = new DGS3Devices();
        }
        return sInstance;
    }

    public void setListener(DGS3DevicesListener listener) {
        mListener = listener;
    }

    /**
     * Starts a load; the listener hears when the fetch ends, also when it fails (offline the list
     * is the cached or bundled one). Nothing happens while the list is fresh or a fetch runs.
     */
    public void updateDevices() {
        Context context = DGAdUtils.getContext();
        // DGAdJson is created once, so the URL and package name are fixed at the first call.
        if (mJson == null) {
            String packageName = sPackageName != null ? sPackageName : DGAdUtils.getPackageName();
            // The URL meta-data must be present. It is itself the format string, so any '%' in it
            // other than the one %s is also read as a format.
            String url = String.format(DGAdUtils.getMetaData(context, META_DEVICES_URL), packageName);
            mJson = new DGAdJson(context, url, 0, this);
        }
        // Called every time; DGAdJson decides whether the list is fresh or a fetch is running.
        mJson.async(context);
    }

    /**
     * True when this device's model is listed, or its total memory is below low_memory_mb. Before
     * any list is loaded no device is low.
     */
    public boolean isLowDevice() {
        JSONObject list = mJson != null ? mJson.getJsonObject() : null;
        if (list == null) {
            return false;
        }
        JSONArray models = list.optJSONArray("low_models");
        if (models != null) {
            for (int i = 0; i < models.length(); i++) {
                // The model is compared ignoring case, and a non-string entry is compared as its
                // string form.
                if (Build.MODEL.equalsIgnoreCase(models.optString(i))) {
                    return true;
                }
            }
        }
        // An absent or zero low_memory_mb turns the memory check off.
        long lowMemoryMb = list.optLong("low_memory_mb", 0);
        if (lowMemoryMb > 0) {
            ActivityManager am = (ActivityManager) DGAdUtils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // A total of 0 means the size is unknown.
            return info.totalMem > 0 && info.totalMem < lowMemoryMb * 1024 * 1024;
        }
        return false;
    }

    @Override
    public String getAssetsData(DGAdJson json, Context context) {
        // Used when there is no cached list yet.
        return DGAdFileHelper.readAssetFileData(context, DEVICES_ASSET);
    }

    @Override
    public void onCacheData(DGAdJson json) {
        DGAdLog.d("devices from cache");
    }

    @Override
    public void onJsonResponse(DGAdJson json, String error) {
        // The listener still hears on failure, with the list from before the fetch.
        if (error != null) {
            DGAdLog.e("devices update failed:%s", error);
        }
        if (mListener != null) {
            mListener.onDevicesLoaded(this);
        }
    }
}
