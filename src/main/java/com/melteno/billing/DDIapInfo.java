/*
 * Holds one SKU's rule for whether buying it turns off ads; DDIap.setNoAdInfo stores these rules,
 * and handlePurchases checks them before the automatic rule.
 */
package com.melteno.billing;

public class DDIapInfo {
    private String mSku = null;
    private boolean mNoAd = true;

    public static DDIapInfo build(String sku, boolean isNoAd) {
        return new DDIapInfo()
                .setSku(sku)
                .setNoAd(isNoAd);
    }

    public String getSku() {
        return mSku;
    }

    public DDIapInfo setSku(String sku) {
        mSku = sku;
        return this;
    }

    public boolean isNoAd() {
        return mNoAd;
    }

    public DDIapInfo setNoAd(boolean noAd) {
        mNoAd = noAd;
        return this;
    }
}
