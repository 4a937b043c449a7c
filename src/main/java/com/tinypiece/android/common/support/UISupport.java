package com.tinypiece.android.common.support;

import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the game full screen: system bars hidden, shown again only by a swipe.
 */
public class UISupport {
    private static UISupport sInstance;

    private ViewGroup mMainView;

    /**
     * Synchronized so two threads racing on first use cannot create two instances.
     */
    public static synchronized UISupport getInstance() {
        if (sInstance == null) {
            sInstance = new UISupport();
        }
        return sInstance;
    }

    public void setMainView(ViewGroup view) {
        // Must be set before hideSystemUI does anything.
        mMainView = view;
    }

    /**
     * Applies the immersive flags to the main view; before setMainView there is nothing to apply
     * them to.
     */
    public void hideSystemUI() {
        if (mMainView != null) {
            // Sticky immersive hides bars again after a swipe; the layout flags keep content from
            // resizing when they appear.
            mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
