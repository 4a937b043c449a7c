package com.cocos2d.melteno.template;

/**
 * Types shared by the native-ad calls of the game handler.
 */
public class NativeHelper {

    /**
     * An animation the game asks for on the native ad view; ADSupport.doPresentAnimation plays it.
     */
    public interface NativeAnimation {
    }
}
