// Stand-in for Play Billing's SkuDetailsParams: the skus and type of a catalogue query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> mSkus;
    String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        /**
         * The list is stored as given, without a copy, and build hands back this same instance, so
         * a setter called after build still changes it.
         */
        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = skus;
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
