/*
 * A process-wide singleton list of renderers kept in registration order. Each call appends, so a
 * renderer registered twice is held twice.
 */
package com.ixnotia.admediation.natives;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ad renderers the app registered.
 */
public class DGAdNativeRendererRegistry {
    private static DGAdNativeRendererRegistry sInstance;

    private final List<DGAdStaticNativeAdRenderer> mRenderers = new ArrayList<>();

    public static synchronized DGAdNativeRendererRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdNativeRendererRegistry();
        }
        return sInstance;
    }

    public void registerAdRenderer(DGAdStaticNativeAdRenderer renderer) {
        mRenderers.add(renderer);
    }
}
