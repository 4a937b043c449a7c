package com.cocos2d.melteno.template;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;

/**
 * Bridge to the Facebook SDK: app events, and activity results for its dialogs.
 */
public class UnityFB {
    private static UnityFB sInstance;

    /**
     * Activity results reach only the callbacks registered on this one manager, so the singleton
     * must keep a single instance.
     */
    private final CallbackManager mCallbackManager = CallbackManager.create();

    public static UnityFB getInstance() {
        // The null check is not synchronized; call getInstance from one thread only.
        if (sInstance == null) {
            sInstance = new UnityFB();
        }
        return sInstance;
    }

    /**
     * Called from the game activity's onCreate; starts app-event logging for the application.
     */
    public void onCreate() {
        // activateApp takes an Application, so the application context is cast. This needs
        // Utils.setContext to have run first.
        AppEventsLogger.activateApp((Application) Utils.getContext().getApplicationContext());
    }

    /**
     * Params may be null for an event without parameters.
     */
    public static void logEvent(String name, Bundle params) {
        AppEventsLogger.newLogger(Utils.getContext()).logEvent(name, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
