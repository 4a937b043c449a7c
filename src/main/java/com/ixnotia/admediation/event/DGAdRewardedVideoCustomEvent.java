package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of a rewarded video network integration, built by name through DGAdRewardedVideoFactory
 * (e.g. com.ixnotia.admediation.UnityRewardedVideo) and driven by DGAdRewardedVideoAdapter.
 */
public abstract class DGAdRewardedVideoCustomEvent {

    /**
     * How an integration reports one video's load, playback and reward back to the adapter that
     * drives it.
     */
    public interface CustomEventRewardedVideoListener {
        void onRewardedVideoLoadSuccess();

        void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);

        void onRewardedVideoStarted();

        /**
         * The video was loaded but could not be played, which is a different event from a load
         * failure.
         */
        void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);

        void onRewardedVideoClicked();

        /**
         * The video was watched to the end: the reward is earned.
         */
        void onRewardedVideoCompleted();

        /**
         * The video's screen is closed.
         */
        void onRewardedVideoClosed();
    }

    /**
     * Loads one video with the platform's info from the placement config.
     */
    public abstract void loadRewardedVideo(Context context, Map<String, Object> serverExtras, CustomEventRewardedVideoListener listener);

    public abstract void showVideo();

    /**
     * Releases the video; no event is reported after this.
     */
    public abstract void onInvalidate();
}
