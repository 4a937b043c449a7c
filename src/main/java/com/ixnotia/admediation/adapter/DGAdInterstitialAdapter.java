/*
 * Bridges a platform's interstitial custom event to the mediation layer. The adapter passes itself
 * to the event as its listener, and each event callback is forwarded to the adapter's Listener
 * with the adapter added, so the receiver knows which ad it came from. invalidate tells the custom
 * event to stop and releases it.
 */
package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * An interstitial of a mediated platform, loaded and shown through the custom event that
 * DGAdInterstitialFactory names for the platform. Without such a class the adapter is invalid from
 * the start. The impression is paid at the platform's configured eCPM.
 */
public class DGAdInterstitialAdapter extends DGAdAdapter
        implements DGAdInterstitialCustomEvent.CustomEventInterstitialListener {

    public interface Listener {
        void onInterstitialLoaded(DGAdInterstitialAdapter adapter);

        void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode error);

        void onInterstitialShown(DGAdInterstitialAdapter adapter);

        void onInterstitialClicked(DGAdInterstitialAdapter adapter);

        void onLeaveApplication(DGAdInterstitialAdapter adapter);

        void onInterstitialDismissed(DGAdInterstitialAdapter adapter);

        void onInterstitialExpired(DGAdInterstitialAdapter adapter);

        void onRevenuePaid(DGAdInterstitialAdapter adapter);
    }

    private final Listener mListener;
    /**
     * Not final: invalidate sets it to null, and it is null from construction when the factory has
     * no class for the platform.
     */
    private DGAdInterstitialCustomEvent mCustomEvent;

    public DGAdInterstitialAdapter(String platformId, Map<String, Object> platformInfo, DGAdType adType, Listener listener) {
        super(platformId, platformInfo, adType);
        mListener = listener;
        mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(getPlatform());
        if (mCustomEvent == null) {
            // Runs the overriding invalidate below while the event is still null, so only the base
            // invalidation happens.
            invalidate();
        }
    }

    @Override
    public void loadAd() {
        // Passes the platform info as the event's server extras; the Unity events read their game
        // id and zone id from it.
        mCustomEvent.loadInterstitial(DGAdUtils.getContext(), getPlatformInfo(), this);
    }

    @Override
    public void showAd() {
        mCustomEvent.showInterstitial();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mCustomEvent != null) {
            // For the Unity events this clears their listener, so late SDK callbacks stop there.
            mCustomEvent.onInvalidate();
            mCustomEvent = null;
        }
    }

    @Override
    public void onInterstitialLoaded() {
        // Hands the base class a callback that reports expiry to the listener, then announces the
        // load.
        onLoaded(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialExpired(DGAdInterstitialAdapter.this);
            }
        });
        mListener.onInterstitialLoaded(this);
    }

    @Override
    public void onInterstitialFailed(DGAdErrorCode errorCode) {
        mListener.onInterstitialFailed(this, errorCode);
    }

    @Override
    public void onInterstitialShown() {
        mListener.onInterstitialShown(this);
        // Revenue is reported on each shown callback, right after the shown event.
        mListener.onRevenuePaid(this);
    }

    @Override
    public void onInterstitialClicked() {
        mListener.onInterstitialClicked(this);
    }

    @Override
    public void onLeaveApplication() {
        mListener.onLeaveApplication(this);
    }

    @Override
    public void onInterstitialDismissed() {
        mListener.onInterstitialDismissed(this);
    }
}
