package com.ixnotia.admediation.event;

/**
 * Base of a native ad network integration named by DGAdNativeFactory; none is bundled, so the
 * factory finds no class and no platform is supported.
 */
public abstract class DGAdNativeCustomEvent {
}
