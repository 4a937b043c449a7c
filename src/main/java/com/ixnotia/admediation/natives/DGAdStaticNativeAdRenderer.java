package com.ixnotia.admediation.natives;

/**
 * Renders static native ads into the views its binder names.
 */
public class DGAdStaticNativeAdRenderer {
    private final DGAdViewBinder mViewBinder;

    public DGAdStaticNativeAdRenderer(DGAdViewBinder viewBinder) {
        // The binder is kept as given.
        mViewBinder = viewBinder;
    }
}
