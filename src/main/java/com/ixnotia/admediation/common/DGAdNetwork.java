/*
 * A process-wide singleton built from the application context. It creates the Volley queue the
 * first time a request is added, and passes connectivity broadcasts on to its registered
 * listeners. Listeners get callbacks only after startMonitoring has registered the receiver.
 * stopMonitoring unregisters it, so a later start registers a fresh receiver. Nothing here removes
 * a listener.
 */
package com.ixnotia.admediation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the Volley request queue and watches connectivity for its listeners.
 */
public class DGAdNetwork {
    private static DGAdNetwork sInstance;

    private final Context mContext;
    private RequestQueue mRequestQueue;
    private final List<DGAdNetworkListener> mListeners = new ArrayList<>();
    private BroadcastReceiver mReceiver;

    private DGAdNetwork(Context context) {
        // Holding the application context rather than the caller's activity keeps this singleton
        // from holding on to an activity after it is destroyed.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized DGAdNetwork getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DGAdNetwork(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is built on the first request, so nothing is created until something is sent.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        mRequestQueue.add(request);
    }

    /**
     * The active network, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public void registerListener(DGAdNetworkListener listener) {
        // contains compares with equals, so registering the same listener again adds nothing.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Listeners hear each connectivity change on the main thread. A second call does nothing.
     */
    public void startMonitoring() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = getNetworkInfo();
                // Iterating over a copy lets a listener register another one during its callback
                // without breaking the loop.
                for (DGAdNetworkListener listener : new ArrayList<>(mListeners)) {
                    listener.onNetworkStatusDidChange(info);
                }
            }
        };
        ContextCompat.registerReceiver(mContext, mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void stopMonitoring() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Clearing the field lets a later startMonitoring register again instead of returning
            // early.
            mReceiver = null;
        }
    }
}
