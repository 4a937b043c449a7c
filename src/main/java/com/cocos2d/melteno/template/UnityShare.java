package com.cocos2d.melteno.template;

/**
 * Receives share results; the game activity sets the callback that reports them to the game.
 */
public class UnityShare {
    /**
     * Null until the game activity sets it; whoever reports a result must check for that.
     */
    public static UnityShareCallback sUnityShareCallback = null;
}
