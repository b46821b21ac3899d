package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One cache group of a placement, parsed from an entry of "strategies":
 * <pre>
 * {"grade": 1, "indexs": {"all": [0, 1]}, "start_time": 0, "req_time": 1000, "round_time": 10000,
 *  "delay_multiple": 0, "saturation": 0, "frozen_time": 0, "frozen_reqs": 0}
 * </pre>
 * "indexs" lists, per country row, the positions of the group's platforms in the placement's
 * country list; times are in milliseconds and delay_multiple in thousandths.
 */
public class DGAdStrategy {
    /**
     * Milliseconds, used when req_time is absent or not a number.
     */
    private static final long DEF_REQUEST_INTERVAL = 1000;
    private static final long DEF_ROUND_INTERVAL = 10 * 1000;

    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    /**
     * Parallel to mPlatforms: the platform of the i-th index is the i-th platform.
     */
    private int[] mGroupIndexs = new int[0];
    private ArrayList<String> mPlatforms = new ArrayList<>();
    private long mStartInterval;
    private long mRequestInterval;
    private long mRoundInterval;
    private long mDelayMultiple;
    private long mSaturation;
    private long mFrozenMs;
    private int mFrozenReqNums;

    /**
     * The row for the country code, else "all", else the first row, matching the way the
     * placement picks its country list. Null when the strategy has no indexes.
     */
    public static JSONArray getIndexs(JSONObject jStrategy, String countryCode) {
        JSONObject jIndexs = jStrategy.optJSONObject("indexs");
        if (jIndexs == null) {
            return null;
        }
        JSONArray row = jIndexs.optJSONArray(countryCode);
        // An empty row counts as missing and falls through to the next choice.
        if (row == null || row.length() == 0) {
            row = jIndexs.optJSONArray("all");
        }
        if (row == null || row.length() == 0) {
            // Which row this picks depends on the key order of the JSONObject.
            Iterator<String> keys = jIndexs.keys();
            if (keys.hasNext()) {
                row = jIndexs.optJSONArray(keys.next());
            }
        }
        return row;
    }

    /**
     * Keeps only indexes that point at a valid country entry whose platform has an SDK id.
     */
    public static DGAdStrategy build(JSONObject jStrategy, String countryCode, DGAdPlacementData data) {
        DGAdStrategy strategy = new DGAdStrategy();
        // A missing grade parses from 0.
        strategy.mGrade = DGAdCacheGroupGrade.parse(jStrategy.optLong("grade", 0));
        strategy.mStartInterval = jStrategy.optLong("start_time", 0);
        strategy.mRequestInterval = jStrategy.optLong("req_time", DEF_REQUEST_INTERVAL);
        strategy.mRoundInterval = jStrategy.optLong("round_time", DEF_ROUND_INTERVAL);
        strategy.mDelayMultiple = jStrategy.optLong("delay_multiple", 0);
        strategy.mSaturation = jStrategy.optLong("saturation", 0);
        strategy.mFrozenMs = jStrategy.optLong("frozen_time", 0);
        strategy.mFrozenReqNums = jStrategy.optInt("frozen_reqs", 0);

        DGAdPriority[] countries = data.getCountries();
        JSONArray jIndexs = getIndexs(jStrategy, countryCode);
        ArrayList<Integer> indexs = new ArrayList<>();
        for (int i = 0; jIndexs != null && i < jIndexs.length(); i++) {
            // Non-numeric entries read as -1 and are skipped along with out-of-range ones. For
            // example, [0, 5, "x"] with three countries keeps only 0. Duplicates are kept, so a
            // platform can appear twice.
            int index = jIndexs.optInt(i, -1);
            if (index < 0 || index >= countries.length || countries[index] == null) {
                continue;
            }
            DGAdPriority priority = countries[index];
            if (priority.isValid() && data.contains(priority.getPlatformId())) {
                indexs.add(index);
                strategy.mPlatforms.add(priority.getPlatformId());
            }
        }
        strategy.mGroupIndexs = new int[indexs.size()];
        for (int i = 0; i < indexs.size(); i++) {
            strategy.mGroupIndexs[i] = indexs.get(i);
        }
        return strategy;
    }

    /**
     * Symmetric, so callers may pass the mask and the value in either order.
     */
    public static boolean gradeHitTest(long a, long b) {
        // For example, 6 and 3 share bit 1, so the result is true; 0 never hits anything.
        return (a & b) != 0;
    }

    public boolean isInGrade(long gradeMask) {
        return mGrade.isHit(gradeMask);
    }

    public DGAdCacheGroupGrade getGrade() {
        return mGrade;
    }

    public int[] getGroupIndexs() {
        // Returns the array itself, so changes made by a caller show up here.
        return mGroupIndexs;
    }

    public ArrayList<String> getPlatforms() {
        return mPlatforms;
    }

    public long getStartInterval() {
        return mStartInterval;
    }

    public long getRequestInterval() {
        return mRequestInterval;
    }

    public long getRoundInterval() {
        return mRoundInterval;
    }

    public long getDelayMultiple() {
        return mDelayMultiple;
    }

    public long getSaturation() {
        return mSaturation;
    }

    /**
     * Replaces the parsed saturation for this strategy only.
     */
    public void setSaturation(long saturation) {
        mSaturation = saturation;
    }

    public long getFrozenMs() {
        return mFrozenMs;
    }

    public int getFrozenReqNums() {
        return mFrozenReqNums;
    }
}
