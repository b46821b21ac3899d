/*
 * Holds bidding parameters read from a JSON object. Each key that is present overrides a default,
 * and absent keys keep it. buid is the only place that sets the fields, and the getters only read
 * them. Time values arrive in seconds and are stored in milliseconds.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import org.json.JSONObject;

/**
 * 竞价参数，从JSON配置中解析，未配置的项使用默认值。
 *
 */
public class DGAdBidOption {
    private int mLosePR = 10;
    /**
     * Defaults in milliseconds: a 15 s delay, a 10 s interval, a 6 s break interval and a 30 s
     * filled interval.
     */
    private long mDelay = 15 * 1000L;
    private long mInterval = 10 * 1000;
    private long mBreakInterval = 6 * 1000;
    private long mFilledInterval = 30 * 1000;
    /**
     * DGAdBidConfig.build multiplies grade eCPMs by the high and low values and reads the mask
     * below.
     */
    private float mHighPercent = 1.5f;
    private float mMiddlePercent = 1.1f;
    private float mLowPercent = 1.65f;
    private float mUpHighPercent = 0.05f;
    private float mUpMiddlePercent = 0.1f;
    private float mUpLowPercent = 0.15f;
    private long mGroupGrades = DGAdCacheGroupGrade.allValues();

    public static DGAdBidOption buid(JSONObject jsonObject) {
        DGAdBidOption option = new DGAdBidOption();
        if (jsonObject.has("bid_fail_lowecpm_pct")) {
            // The fraction is scaled to a whole percent and truncated by the cast, so 0.1 becomes
            // 10, the default, and 0.255 becomes 25.
            option.mLosePR = (int) (jsonObject.optDouble("bid_fail_lowecpm_pct") * 100);
        }

        if (jsonObject.has("bid_launch_time")) {
            // Seconds are turned into milliseconds, so 15 gives the default 15000. optLong yields
            // 0 for a non-numeric value, which makes the delay 0.
            option.mDelay = jsonObject.optLong("bid_launch_time") * 1000;
        }

        if (jsonObject.has("bid_start_time")) {
            option.mInterval = jsonObject.optLong("bid_start_time") * 1000;
        }

        if (jsonObject.has("bid_queue_time")) {
            option.mBreakInterval = jsonObject.optLong("bid_queue_time") * 1000;
        }

        if (jsonObject.has("suc_queue_time")) {
            option.mFilledInterval = jsonObject.optLong("suc_queue_time") * 1000;
        }

        if (jsonObject.has("bid_group")) {
            // The configured value replaces the default allValues mask as a whole rather than
            // being combined with it.
            option.mGroupGrades = jsonObject.optLong("bid_group");
        }

        if (jsonObject.has("bid_pct_high")) {
            // optDouble yields NaN for a non-numeric value, and the float cast keeps NaN.
            option.mHighPercent = (float) jsonObject.optDouble("bid_pct_high");
        }

        if (jsonObject.has("bid_pct_middle")) {
            option.mMiddlePercent = (float) jsonObject.optDouble("bid_pct_middle");
        }

        if (jsonObject.has("bid_pct_low")) {
            option.mLowPercent = (float) jsonObject.optDouble("bid_pct_low");
        }

        if (jsonObject.has("secfill_pct_high")) {
            option.mUpHighPercent = (float) jsonObject.optDouble("secfill_pct_high");
        }

        if (jsonObject.has("secfill_pct_middle")) {
            option.mUpMiddlePercent = (float) jsonObject.optDouble("secfill_pct_middle");
        }

        if (jsonObject.has("secfill_pct_low")) {
            option.mUpLowPercent = (float) jsonObject.optDouble("secfill_pct_low");
        }

        return option;
    }

    public int getLosePR() {
        return this.mLosePR;
    }

    public long getDelay() {
        return this.mDelay;
    }

    public long getInterval() {
        return this.mInterval;
    }

    public long getBreakInterval() {
        return this.mBreakInterval;
    }

    public long getFilledInterval() {
        return this.mFilledInterval;
    }

    public float getHighPercent() {
        return this.mHighPercent;
    }

    public float getMiddlePercent() {
        return this.mMiddlePercent;
    }

    public float getLowPercent() {
        return this.mLowPercent;
    }

    public float getUpHighPercent() {
        return this.mUpHighPercent;
    }

    public float getUpMiddlePercent() {
        return this.mUpMiddlePercent;
    }

    public float getUpLowPercent() {
        return this.mUpLowPercent;
    }

    public long getGroupGrades() {
        return this.mGroupGrades;
    }
}
