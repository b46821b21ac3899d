package com.lanvavo.diguogameshow;

/**
 * What the house-ads library asks of the game host.
 */
public interface FGHelperDelegate {
    /**
     * The Adjust device id, "" until there is one.
     */
    String getAdjustId();

    void runOnGameThread(Runnable runnable);
}
