// Stand-in for the Fyber Marketplace SDK's spot factory (InneractiveAdSpotManager).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager sInstance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() {
        return sInstance;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }
}
