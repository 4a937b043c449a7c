package com.cocos2d.melteno.template;

/**
 * Holds the game handler, the activity-side interface the game's native code calls into.
 */
public class PubShareService {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PubShareService sInstance = new PubShareService();

    /**
     * Null until the game activity calls setGameHandler.
     */
    private GameBaseHandlerInterface mGameHandler = null;

    public static PubShareService getInstance() {
        return sInstance;
    }

    public void setGameHandler(GameBaseHandlerInterface handler) {
        mGameHandler = handler;
    }

    public GameBaseHandlerInterface getGameHandler() {
        return mGameHandler;
    }
}
