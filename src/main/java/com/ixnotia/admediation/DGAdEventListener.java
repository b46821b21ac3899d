package com.ixnotia.admediation;

/**
 * The return value tells the caller whether any placement took the event.
 */
public interface DGAdEventListener {
    /**
     * True when a placement took the event.
     */
    boolean onAdDidLoadEvent(DGAdEvent event);
}
