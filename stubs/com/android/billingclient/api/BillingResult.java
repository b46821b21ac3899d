// Stand-in for Play Billing's BillingResult: a response code and a debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private int mResponseCode;
    private String mDebugMessage = "";

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            mResult.mDebugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return mResult;
        }
    }
}
