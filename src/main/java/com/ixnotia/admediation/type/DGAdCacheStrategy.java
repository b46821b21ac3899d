package com.ixnotia.admediation.type;

/**
 * Min serves low-end devices: one shared request queue and no cross-placement request checks. Max
 * gives each placement its own queue.
 */
public enum DGAdCacheStrategy {
    Min,
    Max,
}
