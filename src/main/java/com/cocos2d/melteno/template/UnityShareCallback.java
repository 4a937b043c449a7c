/*
 * Stored in UnityShare.sUnityShareCallback; the boolean carries the share result.
 */
package com.cocos2d.melteno.template;

public interface UnityShareCallback {
    void onUnityShareResult(boolean result);
}
