// Stand-in for the Fyber Marketplace SDK's initialisation callback (OnFyberMarketplaceInitializedListener).
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    enum FyberInitStatus {
        /**
         * The SDK also has failure statuses.
         */
        SUCCESSFULLY
    }

    void onFyberMarketplaceInitialized(FyberInitStatus status);
}
