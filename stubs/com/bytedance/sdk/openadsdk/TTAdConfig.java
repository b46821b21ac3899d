// Stand-in for the Pangle SDK's initialisation settings (com.bytedance.sdk.openadsdk.TTAdConfig).
package com.bytedance.sdk.openadsdk;

/**
 * Only the app id is kept; every other builder setting is dropped here, while the Pangle SDK
 * applies them at initialisation.
 */
public class TTAdConfig {
    private final String mAppId;

    private TTAdConfig(String appId) {
        mAppId = appId;
    }

    public static class Builder {
        private String mAppId;

        public Builder appId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder allowShowPageWhenScreenLock(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder setGDPR(int gdpr) {
            return this;
        }

        public Builder coppa(int coppa) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(mAppId);
        }
    }
}
