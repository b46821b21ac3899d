/*
 * Adapts billing library SkuDetails to IUnitySkuDetails by forwarding each getter to the wrapped
 * details, with the SKU type fixed when the object is built by DDIap.getSkuDetails. getPrice gives
 * the formatted price string, while getPriceAmountMicros gives the amount in millionths of the
 * currency unit, so 990000 means 0.99.
 */
package com.melteno.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.zenbevio.melteno.iap.IUnitySkuDetails;
import com.zenbevio.melteno.iap.UnitySkuType;

public class SkuDetailsImpl implements IUnitySkuDetails {
    private SkuDetails skuDetails;
    private UnitySkuType skuType;

    public SkuDetailsImpl(@NonNull SkuDetails skuDetails, @NonNull UnitySkuType skuType) {
        this.skuDetails = skuDetails;
        this.skuType = skuType;
    }

    @Override
    public String getSku() {
        return skuDetails.getSku();
    }

    @Override
    public UnitySkuType getSkuType() {
        return skuType;
    }

    @Override
    public String getPrice() {
        return skuDetails.getPrice();
    }

    @Override
    public String getTitle() {
        return skuDetails.getTitle();
    }

    @Override
    public String getDescription() {
        return skuDetails.getDescription();
    }

    @Override
    public String getIconUrl() {
        return skuDetails.getIconUrl();
    }

    @Override
    public long getPriceAmountMicros() {
        return skuDetails.getPriceAmountMicros();
    }

    @Override
    public String getPriceCurrencyCode() {
        return skuDetails.getPriceCurrencyCode();
    }
}
