package com.ixnotia.admediation.adapter;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * A native ad handed out by DGAdNativePlacement, cached like the other adapters. No native custom
 * event is bundled, so no subclass is built from these configs.
 */
public abstract class DGAdNativeAdapter extends DGAdAdapter {

    /**
     * Protected: only a platform subclass can build one.
     */
    protected DGAdNativeAdapter(String platformId, Map<String, Object> platformInfo, DGAdType adType) {
        super(platformId, platformInfo, adType);
    }
}
