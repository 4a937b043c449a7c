package com.degoo.diguogameshow;

import org.json.JSONObject;

/**
 * One promoted app from the app config's "house_ads" list.
 */
public class FGAppItem {
    /** The app's name, shown on the house ad. */
    public String name;
    /** Opened with ACTION_VIEW when the house ad is clicked (store page). */
    public String link;
    /** Adjust tracker of the campaign; empty means no tracking for this item. */
    public String adjust_tracker;
    public String adjust_creative;

    FGAppItem(JSONObject json) {
        // optString gives "" for a missing key, so no field is ever null.
        name = json.optString("name");
        link = json.optString("link");
        adjust_tracker = json.optString("adjust_tracker");
        adjust_creative = json.optString("adjust_creative");
    }
}
