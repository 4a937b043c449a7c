// Stand-in for the AppLovin MAX SDK (an ad service: not rebuilt here): SDK settings; extra parameters are kept
// as given.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> mExtraParameters = new HashMap<>();

    public void setExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return mExtraParameters;
    }
}
