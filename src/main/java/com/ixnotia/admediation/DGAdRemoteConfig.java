package com.ixnotia.admediation;

import androidx.annotation.NonNull;

/**
 * Remote settings for mediation, read through the listener the app registers (its remote config).
 * Without a listener every key gives its default.
 */
public class DGAdRemoteConfig {

    public interface Listener {
        boolean getBoolForKey(@NonNull String key, boolean defaultValue);

        int getIntForKey(@NonNull String key, int defaultValue);

        double getDoubleForKey(@NonNull String key, double defaultValue);

        String getStringForKey(@NonNull String key, String defaultValue);
    }

    private static DGAdRemoteConfig sInstance;

    private Listener mListener;

    /**
     * Created lazily; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DGAdRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRemoteConfig();
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public String getStringForKey(@NonNull String key, String defaultValue) {
        return mListener != null ? mListener.getStringForKey(key, defaultValue) : defaultValue;
    }

    /**
     * The key's string value read as a comma list of numbers, e.g. "5,10,20" (surrounding
     * brackets, as in a JSON array "[5,10,20]", are allowed). A missing, empty or malformed value
     * gives defaultValue.
     */
    public float[] getFloatArrayForKey(@NonNull String key, float[] defaultValue) {
        // A null default tells a missing key apart from a set one.
        String value = getStringForKey(key, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        // Only a matched pair of outer brackets is stripped; "[5,10" keeps its bracket and then
        // fails to parse.
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        // "[]" or a blank value gives defaultValue.
        if (value.trim().isEmpty()) {
            return defaultValue;
        }
        // split drops trailing empty parts, so "5,10," gives [5, 10]; an empty middle part, as in
        // "5,,10", fails to parse.
        String[] parts = value.split(",");
        float[] result = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            DGAdSetting.recordException(e);
            return defaultValue;
        }
        return result;
    }
}
