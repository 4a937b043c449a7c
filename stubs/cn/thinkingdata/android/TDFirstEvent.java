// Stand-in for the ThinkingData SDK's first event (not available here): an event counted once per
// device; the properties may be null.
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDFirstEvent extends ThinkingAnalyticsEvent {
    public TDFirstEvent(String eventName, JSONObject properties) {
        super(eventName, properties, null);
    }
}
