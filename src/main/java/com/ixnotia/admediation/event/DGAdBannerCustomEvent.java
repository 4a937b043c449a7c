package com.ixnotia.admediation.event;

/**
 * Base of a banner network integration named by DGAdBannerFactory; none is bundled (the banner
 * comes from MAX), so the factory finds no class and no platform is supported.
 */
public abstract class DGAdBannerCustomEvent {
}
