package com.dralerix.melteno.template;

/**
 * Holds the game handler (the host activity) so the static bridges can reach it.
 */
public class PubShareService {
    private static PubShareService sInstance;
    /**
     * Null until setGameHandler runs. DDJni calls made before that throw NullPointerException.
     */
    private GameHandlerInterface mGameHandler;

    public static synchronized PubShareService getInstance() {
        if (sInstance == null) {
            sInstance = new PubShareService();
        }
        return sInstance;
    }

    public void setGameHandler(GameHandlerInterface handler) {
        // Replaces any earlier handler, and the bridges always use the latest one.
        mGameHandler = handler;
    }

    public GameHandlerInterface getGameHandler() {
        return mGameHandler;
    }
}
