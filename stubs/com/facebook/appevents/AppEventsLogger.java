// Stand-in for the Facebook SDK's AppEventsLogger (it needs the maker's Facebook app id): keeps the activated
// application and the app events it is given so a test can read them back, and logs them.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "Facebook";

    public static Application sActivatedApp = null;
    // Event name and params (null for none) from every logger, in the order logged.
    public static final List<Pair<String, Bundle>> sEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        sActivatedApp = application;
        Log.i(TAG, "activateApp " + application);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name, Bundle params) {
        synchronized (sEvents) {
            sEvents.add(Pair.create(name, params));
        }
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}
