// Stand-in for Play Billing's BillingFlowParams: the item of a purchase flow (the item it replaces is not kept).
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
