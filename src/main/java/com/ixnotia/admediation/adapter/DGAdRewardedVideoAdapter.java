/*
 * Bridges a platform's rewarded video custom event to the mediation layer. The adapter registers
 * itself as the event's listener and forwards each callback to its Listener, with itself as the
 * first argument. The Listener combines the plain adapter callbacks with onRevenuePaid. invalidate
 * stops and releases the custom event.
 */
package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * A rewarded video of a mediated platform, loaded and shown through the custom event that
 * DGAdRewardedVideoFactory names for the platform. Without such a class the adapter is invalid
 * from the start. The impression is paid at the platform's configured eCPM.
 */
public class DGAdRewardedVideoAdapter extends DGAdAdapter
        implements DGAdRewardedVideoCustomEvent.CustomEventRewardedVideoListener {

    public interface DGAdRewardedVideoAdapterListener {
        void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error);

        void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode error);

        void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter);

        void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter);
    }

    /**
     * Adds revenue reporting to the adapter callbacks; the adapter takes this wider interface.
     */
    public interface Listener extends DGAdRewardedVideoAdapterListener {
        void onRevenuePaid(DGAdRewardedVideoAdapter adapter);
    }

    private final Listener mListener;
    /**
     * Null once invalidated, and null from construction when the factory builds no event for the
     * platform.
     */
    private DGAdRewardedVideoCustomEvent mCustomEvent;

    public DGAdRewardedVideoAdapter(String platformId, Map<String, Object> platformInfo, DGAdType adType, Listener listener) {
        super(platformId, platformInfo, adType);
        mListener = listener;
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(getPlatform());
        if (mCustomEvent == null) {
            // The overriding invalidate runs here while the event is still null, so only the base
            // state is invalidated.
            invalidate();
        }
    }

    @Override
    public void loadAd() {
        mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), getPlatformInfo(), this);
    }

    @Override
    public void showAd() {
        mCustomEvent.showVideo();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mCustomEvent != null) {
            // For the Unity event this clears its listener, so SDK callbacks that arrive
            // afterwards are dropped there.
            mCustomEvent.onInvalidate();
            mCustomEvent = null;
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        // The callback given to the base class reports the expiry of this loaded video to the
        // listener.
        onLoaded(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardedVideoExpired(DGAdRewardedVideoAdapter.this);
            }
        });
        mListener.onRewardedVideoLoadSuccess(this);
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) {
        mListener.onRewardedVideoLoadFailure(this, errorCode);
    }

    @Override
    public void onRewardedVideoStarted() {
        mListener.onRewardedVideoStarted(this);
        // Revenue goes out on every start, right after the started event, whether or not the video
        // later completes.
        mListener.onRevenuePaid(this);
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) {
        mListener.onRewardedVideoPlaybackError(this, errorCode);
    }

    @Override
    public void onRewardedVideoClicked() {
        mListener.onRewardedVideoClicked(this);
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Completion is forwarded alone; the close arrives separately, and for the Unity event it
        // comes after completion.
        mListener.onRewardedVideoCompleted(this);
    }

    @Override
    public void onRewardedVideoClosed() {
        mListener.onRewardedVideoClosed(this);
    }
}
