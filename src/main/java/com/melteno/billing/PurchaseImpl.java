/*
 * Adapts a billing library Purchase to IUnityPurchase by forwarding each getter to the wrapped
 * purchase. The SKU type is fixed at construction, as DDIap.toUnityPurchase does with getSkuType,
 * so it does not change if the type rules change later.
 */
package com.melteno.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.zenbevio.melteno.iap.IUnityPurchase;
import com.zenbevio.melteno.iap.UnitySkuType;

public class PurchaseImpl implements IUnityPurchase {
    private Purchase purchase;
    private UnitySkuType skuType;

    public PurchaseImpl(@NonNull Purchase purchase, @NonNull UnitySkuType skuType) {
        this.purchase = purchase;
        this.skuType = skuType;
    }

    @Override
    public String getSku() {
        return purchase.getSku();
    }

    @Override
    public UnitySkuType getSkuType() {
        return skuType;
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Override
    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    @Override
    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }
}
