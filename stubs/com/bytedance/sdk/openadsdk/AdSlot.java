// Stand-in for the Pangle SDK's ad request (com.bytedance.sdk.openadsdk.AdSlot).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String mCodeId;
    private final int mRewardAmount;
    private final String mRewardName;

    private AdSlot(String codeId, int rewardAmount, String rewardName) {
        mCodeId = codeId;
        mRewardAmount = rewardAmount;
        mRewardName = rewardName;
    }

    String getCodeId() {
        return mCodeId;
    }

    int getRewardAmount() {
        return mRewardAmount;
    }

    String getRewardName() {
        return mRewardName;
    }

    public static class Builder {
        private String mCodeId;
        private int mRewardAmount;
        private String mRewardName;

        public Builder setCodeId(String codeId) {
            mCodeId = codeId;
            return this;
        }

        /**
         * Orientation, image size and user id are dropped here; Pangle's AdSlot sends them.
         */
        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setRewardAmount(int amount) {
            mRewardAmount = amount;
            return this;
        }

        public Builder setRewardName(String name) {
            mRewardName = name;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(mCodeId, mRewardAmount, mRewardName);
        }
    }
}
