/*
 * Parses ad timing options from a JSON config into one of two sets: a third-party set (maximum
 * presents and a time window) or a scheduling set (launch delay, schedule, refresh and replace
 * intervals). Fields of the set not chosen stay 0. Bid options are parsed from the same JSON in
 * both cases.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;

import org.json.JSONObject;

public class DGAdOption {
    private static final int MIN_REFRESH_SECS = 3; //3 seconds
    private static final int DEF_REFRESH_SECS = 30; //30 seconds

    private static final int MIN_REPLACE_SECS = 3; //3 seconds
    private static final int DEF_REPLACE_SECS = 10; //10 seconds

    private long mLaunchDelay; //milli-seconds
    private long mRefreshInterval; //milli-seconds
    private long mReplaceInterval; //milli-seconds
    private long mScheduleInterval; //milli-seconds

    private int mSubsMaxPresents;
    private int mSubsLimitSecs; //milli-seconds

    private DGAdBidOption mBidOption;

    public long getLaunchDelay() { return mLaunchDelay; }
    public long getScheduleInterval() { return mScheduleInterval; }
    public long getRefreshInterval() { return mRefreshInterval; }
    public long getReplaceInterval() { return mReplaceInterval; }
    public int getSubsMaxPresents() { return mSubsMaxPresents; }
    public int getSubsLimitSecs() { return mSubsLimitSecs; }

    public DGAdBidOption getBidOption() { return mBidOption; }

    /**
     * refresh_time and b_replace_time are seconds turned into milliseconds and raised to at least
     * 3000; start_time and queue_time are used as given. tp_queue_time is in minutes: the default
     * 720 gives 43,200,000 ms.
     */
    public static DGAdOption build(JSONObject json, boolean thirdParty) {
        DGAdOption option = new DGAdOption();
        if(thirdParty) {
            option.mSubsMaxPresents = json.optInt("tp_max_show", 1);
            option.mSubsLimitSecs = json.optInt("tp_queue_time", 720) * 60 * 1000;
        } else {
            option.mLaunchDelay = json.optLong("start_time", 0);
            option.mScheduleInterval = json.optLong("queue_time", 1500);

            option.mRefreshInterval = json.optLong("refresh_time", DEF_REFRESH_SECS) * 1000;
            option.mReplaceInterval = json.optLong("b_replace_time", DEF_REPLACE_SECS) * 1000;
            if(option.mRefreshInterval < MIN_REFRESH_SECS * 1000) {
                DGAdLog.e("refresh_time: %d < %d", option.mRefreshInterval, MIN_REFRESH_SECS*1000);
                option.mRefreshInterval = MIN_REFRESH_SECS*1000;
            }
            if(option.mReplaceInterval < MIN_REPLACE_SECS * 1000) {
                DGAdLog.e("b_replace_time: %d < %d", option.mReplaceInterval, MIN_REPLACE_SECS*1000);
                option.mReplaceInterval = MIN_REPLACE_SECS*1000;
            }
        }

        option.mBidOption = DGAdBidOption.buid(json);
        return option;
    }
}
