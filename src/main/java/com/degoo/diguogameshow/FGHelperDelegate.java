package com.degoo.diguogameshow;

/**
 * Device facts the host app gives FGHelper.
 */
public interface FGHelperDelegate {
    /**
     * Supplied by the host app through FGHelper.setDelegate.
     */
    String getAdjustId();

    boolean isAmazon();

    boolean isAndroid();

    int getPlatform();
}
