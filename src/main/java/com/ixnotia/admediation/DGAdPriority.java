/*
 * Holds one entry of a country priority list: the platform id, its eCPM and a state flag.
 */
package com.ixnotia.admediation;

import org.json.JSONObject;

public class DGAdPriority {
    private float mEcpm;
    private int mState;
    private String mPlatformId;

    public DGAdPriority() {
        mPlatformId = null;
    }

    public static DGAdPriority build(JSONObject jPriority) {
        if (jPriority == null) {
            return null;
        }
        DGAdPriority priority = new DGAdPriority();
        priority.mPlatformId = jPriority.optString("platform");
        // eCPM is narrowed from double to float.
        priority.mEcpm = (float) jPriority.optDouble("ecpm", 0.0);
        // A missing "state" defaults to 1, so entries count as valid unless the config sets state
        // to 0.
        priority.mState = jPriority.optInt("state", 1);
        return priority;
    }

    public boolean isValid() {
        return mState != 0;
    }

    public int getState() {
        return mState;
    }

    public float getEcpm() {
        return mEcpm;
    }

    public String getPlatformId() {
        return mPlatformId;
    }
}
