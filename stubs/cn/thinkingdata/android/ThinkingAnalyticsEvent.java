// Stand-in for the ThinkingData SDK's special-event base class (not available here): holds the
// event name, properties and event id that ThinkingAnalyticsSDK.track(event) keeps.
package cn.thinkingdata.android;

import org.json.JSONObject;

public abstract class ThinkingAnalyticsEvent {
    final String eventName;
    final JSONObject properties;
    final String eventId;

    ThinkingAnalyticsEvent(String eventName, JSONObject properties, String eventId) {
        this.eventName = eventName;
        this.properties = properties;
        this.eventId = eventId;
    }
}
