/*
 * A mutable holder for one bid's price, currency, bidder name, payload and placement id. Price
 * starts at 0 and every string starts null until its setter is called.
 */
package com.ixnotia.admediation;

/**
 * One bid answer: price, currency, and the payload a winning ad is loaded with.
 */
public class DGAdBid {
    private double mPrice = 0;
    private String mCurrency = null;
    /**
     * Bidder name and placement id can be set but have no getters in this class.
     */
    private String mBidderName = null;
    private String mPayload = null;
    private String mPlacementId = null;

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public void setBidderName(String bidderName) {
        mBidderName = bidderName;
    }

    public String getPayload() {
        return mPayload;
    }

    public void setPayload(String payload) {
        mPayload = payload;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }
}
