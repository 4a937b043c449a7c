package com.ixnotia.admediation.common;

import android.net.NetworkInfo;

/**
 * Called on the main thread by DGAdNetwork's receiver after startMonitoring.
 */
public interface DGAdNetworkListener {
    /**
     * info is the active network after the change, or null when there is none.
     */
    void onNetworkStatusDidChange(NetworkInfo info);
}
