package com.ixnotia.admediation;

/**
 * A request that loads through an adapter: an ad request or a bid request.
 */
public interface IAdRequest {
    void loadAd();

    /**
     * The request manager calls this on discard, cancel and death.
     */
    void invalidate();
}
