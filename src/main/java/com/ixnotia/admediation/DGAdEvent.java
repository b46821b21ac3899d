package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdType;

/**
 * A load event offered to the placements of its ad type.
 */
public class DGAdEvent {
    /**
     * Set once at construction; the ad type is the only data an event carries.
     */
    private final DGAdType mAdType;

    public DGAdEvent(DGAdType adType) {
        mAdType = adType;
    }

    public DGAdType getAdType() {
        return mAdType;
    }
}
