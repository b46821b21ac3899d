/*
 * Moves each request through two lists: addRequest appends it to mWaitings, a schedule tick's
 * onSchedule may hand one to send, which puts it in mRequestings, and a result, cancel, drop on
 * timeout or death takes it out again. Timeout and death timers sit in two maps keyed by the
 * request, so results, cancels, pause and resume can find them. Nothing is scheduled until launch
 * has run, and pause and resume stop and restart all of the manager's timers together.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The waterfall request queue, the counterpart of DGAdBidRequestMgr for ad requests. After launch
 * (and its launch delay) it sends at most one waiting request per schedule tick, and never a
 * second one in flight for the same ad type and platform. Before sending it asks the request's
 * listener: Send, Skip (the request keeps waiting and the next one is tried) or Discard. Results
 * come back through onAdRequestLoaded and onAdRequestFailed; a request that gets no answer in
 * time is reported timed out and, after its death timeout, dead.
 */
public class DGAdRequestMgr {
    /**
     * Milliseconds between schedule ticks unless setScheduleInterval sets a positive value.
     */
    private static final long DEF_SCHEDULE_INTERVAL = 500;

    /**
     * Two independent managers, each with its own lists, timers and launch state, built lazily
     * under the class lock.
     */
    private static DGAdRequestMgr sInstance = null;
    private static DGAdRequestMgr sBannerInstance = null;

    private final ArrayList<String> mPlacements = new ArrayList<>();
    /**
     * Kept in arrival order; onSchedule scans from the front, so earlier requests are offered
     * first.
     */
    private final ArrayList<DGAdRequest> mWaitings = new ArrayList<>();
    private final ArrayList<DGAdRequest> mRequestings = new ArrayList<>();
    /**
     * Timeout timers keyed by request, beside mDeathTimers; pause, resume and clearRequestTimer
     * reach the timers only through these maps.
     */
    private final Map<DGAdRequest, DGAdTimer> mTimers = new HashMap<>();
    private final Map<DGAdRequest, DGAdTimer> mDeathTimers = new HashMap<>();

    private long mLaunchDelay = 0;
    private long mScheduleInterval = DEF_SCHEDULE_INTERVAL;
    private boolean mLaunched = false;
    private boolean mPaused = false;
    /**
     * Non-null only while the launch delay runs; startSchedule waits for it and resume resumes it
     * instead of scheduling.
     */
    private DGAdTimer mLaunchTimer = null;
    private DGAdTimer mScheduleTimer = null;

    /**
     * The manager shared by every placement under the Min strategy.
     */
    public static synchronized DGAdRequestMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRequestMgr();
        }
        return sInstance;
    }

    /**
     * The manager shared by the banner placements.
     */
    public static synchronized DGAdRequestMgr getBannerInstance() {
        if (sBannerInstance == null) {
            sBannerInstance = new DGAdRequestMgr();
        }
        return sBannerInstance;
    }

    public void setLaunchDelay(long ms) {
        // Negative values become 0, so launch starts the schedule at once; the value is only read
        // by launch, so set it before.
        mLaunchDelay = Math.max(0, ms);
    }

    public void setScheduleInterval(long ms) {
        // Zero or negative is ignored; the value is read when a schedule timer is built, so a
        // running timer keeps its old gap.
        if (ms > 0) {
            mScheduleInterval = ms;
        }
    }

    public void addPlacemnt(String placement) {
        if (!mPlacements.contains(placement)) {
            mPlacements.add(placement);
        }
    }

    /**
     * Runs once; later calls, from other placements sharing this manager, do nothing.
     */
    public void launch() {
        if (mLaunched) {
            return;
        }
        mLaunched = true;
        DGAdLog.d("DGAdRequestMgr launch %s delay:%d", mPlacements, mLaunchDelay);
        if (mLaunchDelay > 0) {
            mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mLaunchTimer = null;
                    startSchedule();
                }
            }, mLaunchDelay, false);
            mLaunchTimer.scheduleNow();
            // If pause came first, the launch delay is held until resume.
            if (mPaused) {
                mLaunchTimer.pause();
            }
        } else {
            startSchedule();
        }
    }

    public void pause() {
        if (mPaused) {
            return;
        }
        mPaused = true;
        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }
        // The schedule timer is dropped, not paused; resume builds a new one through
        // startSchedule.
        stopSchedule();
        // Request timers stay in their maps, paused, so resume continues the timeouts of requests
        // in flight.
        for (DGAdTimer timer : mTimers.values()) {
            timer.pause();
        }
        for (DGAdTimer timer : mDeathTimers.values()) {
            timer.pause();
        }
    }

    public void resume() {
        if (!mPaused) {
            return;
        }
        mPaused = false;
        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        } else {
            startSchedule();
        }
        for (DGAdTimer timer : mTimers.values()) {
            timer.resume();
        }
        for (DGAdTimer timer : mDeathTimers.values()) {
            timer.resume();
        }
    }

    public void addRequest(DGAdRequest request) {
        mWaitings.add(request);
        startSchedule();
    }

    /**
     * Waiting or in flight.
     */
    public boolean hasRequest(String requestId) {
        if (requestId == null) {
            return false;
        }
        for (DGAdRequest request : mRequestings) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        for (DGAdRequest request : mWaitings) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In flight only.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdRequest request : mRequestings) {
            DGAdAdapter adapter = request.getAdapter();
            if (adapter != null && adapter.getAdType() == adType && adapter.getPlatform() == platform) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the waiting requests of this platform at this price, which a fill at that price has
     * made pointless; each is reported discarded.
     */
    public void removePending(DGAdPlatform platform, double price) {
        // Matches are collected first, since removing from mWaitings inside its for-each loop
        // would throw ConcurrentModificationException; prices must be exactly equal.
        ArrayList<DGAdRequest> removed = new ArrayList<>();
        for (DGAdRequest request : mWaitings) {
            DGAdAdapter adapter = request.getAdapter();
            if (adapter != null && adapter.getPlatform() == platform && adapter.getPrice() == price) {
                removed.add(request);
            }
        }
        for (DGAdRequest request : removed) {
            mWaitings.remove(request);
            discard(request);
        }
    }

    public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
        // Matched by listener identity. No listener callback is made; each request is unhooked
        // from its timers and both lists and invalidated.
        ArrayList<DGAdRequest> cancels = new ArrayList<>();
        for (DGAdRequest request : mRequestings) {
            if (request.getLisener() == listener) {
                cancels.add(request);
            }
        }
        for (DGAdRequest request : mWaitings) {
            if (request.getLisener() == listener) {
                cancels.add(request);
            }
        }
        for (DGAdRequest request : cancels) {
            clearRequestTimer(request);
            mRequestings.remove(request);
            mWaitings.remove(request);
            request.invalidate();
        }
    }

    public void onAdRequestLoaded(DGAdAdapter adapter) {
        // Null when the adapter has no request in flight, for instance an answer after a cancel or
        // death, and then no listener is called.
        DGAdRequest request = takeRequest(adapter);
        if (request != null && request.getLisener() != null) {
            request.getLisener().onRequestLoaded(request);
        }
    }

    public void onAdRequestFailed(DGAdAdapter adapter, String error) {
        DGAdRequest request = takeRequest(adapter);
        if (request != null && request.getLisener() != null) {
            request.getLisener().onRequestFailed(request, error);
        }
    }

    private DGAdRequest takeRequest(DGAdAdapter adapter) {
        // Matched by adapter identity; returning right after the remove keeps the for-each from
        // going on over the changed list.
        for (DGAdRequest request : mRequestings) {
            if (request.getAdapter() == adapter) {
                clearRequestTimer(request);
                mRequestings.remove(request);
                return request;
            }
        }
        DGAdLog.d("DGAdRequestMgr: no request in flight for %s", adapter.getPlatformId());
        return null;
    }

    private void startSchedule() {
        // No timer is built before launch, while paused, during the launch delay, when one already
        // exists, or when nothing waits.
        if (!mLaunched || mPaused || mLaunchTimer != null || mScheduleTimer != null || mWaitings.isEmpty()) {
            return;
        }
        mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer timer) {
                onSchedule();
            }
        }, mScheduleInterval, true);
        mScheduleTimer.scheduleNow();
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private void onSchedule() {
        // Example with [A, B, C, D]: A answers Skip and i becomes 1; B answers Discard and is
        // removed, so C slides to index 1; C answers Send and the loop ends, leaving A and D for
        // the next tick. Discards do not use up the tick's one send.
        int i = 0;
        while (i < mWaitings.size()) {
            DGAdRequest request = mWaitings.get(i);
            DGAdAdapter adapter = request.getAdapter();
            if (adapter == null) {
                // Invalidated while waiting.
                mWaitings.remove(i);
                continue;
            }
            // A request for the same ad type and platform is in flight, so this one keeps its
            // place for a later tick.
            if (hasRequestAd(adapter.getAdType(), adapter.getPlatform())) {
                i++;
                continue;
            }
            DGAdRequest.Code code = request.getLisener() != null
                    ? request.getLisener().onRequestWillSent(request) : DGAdRequest.Code.Send;
            if (code == DGAdRequest.Code.Skip) {
                i++;
                continue;
            }
            // Removing at i moves the next request into index i, which is why Discard continues
            // without i++.
            mWaitings.remove(i);
            if (code == DGAdRequest.Code.Discard) {
                discard(request);
                continue;
            }
            send(request);
            break;
        }
        if (mWaitings.isEmpty()) {
            stopSchedule();
        }
    }

    private void discard(DGAdRequest request) {
        // The listener hears before invalidate, while the request still has its adapter.
        if (request.getLisener() != null) {
            request.getLisener().onRequestDiscarded(request);
        }
        request.invalidate();
    }

    /**
     * A positive timeout arms the timeout timer and the death timer follows it; otherwise a
     * positive death timeout runs alone.
     */
    private void send(DGAdRequest request) {
        DGAdLog.d("AdTag %s %s send", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());
        // Put in flight and given its timers before loadAd, so an answer during loadAd still finds
        // it in takeRequest.
        mRequestings.add(request);
        // Example: timeout 3000 and death 8000 arm a 3000 ms timer whose onTimeout adds 5000 ms;
        // timeout 0 and death 8000 arm the death timer alone; both 0 arm nothing, so the request
        // stays in flight until a result or cancel.
        if (request.getTimeout() > 0) {
            armTimer(mTimers, request, request.getTimeout(), true);
        } else if (request.getDeathTimeout() > 0) {
            armTimer(mDeathTimers, request, request.getDeathTimeout(), false);
        }
        request.loadAd();
    }

    private void armTimer(Map<DGAdRequest, DGAdTimer> timers, DGAdRequest request, long delay, final boolean timeout) {
        // The request travels as the timer's user info and is read back from the sender; timeout
        // picks the handler.
        DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer sender) {
                if (timeout) {
                    onTimeout((DGAdRequest) sender.getUserInfo());
                } else {
                    onDeathTimeout((DGAdRequest) sender.getUserInfo());
                }
            }
        }, delay, false, request);
        timers.put(request, timer);
        timer.scheduleNow();
    }

    /**
     * The listener may drop the request on timeout by invalidating it; otherwise it stays in
     * flight until the rest of its death timeout has passed.
     */
    private void onTimeout(DGAdRequest request) {
        mTimers.remove(request);
        if (request.getLisener() != null) {
            request.getLisener().onRequestTimeout(request);
        }
        // No adapter after the callback means the listener invalidated the request; it leaves
        // without an onRequestDead.
        if (request.getAdapter() == null) {
            mRequestings.remove(request);
            return;
        }
        // The death timeout counts from the send, so only the rest is waited: 8000 - 3000 = 5000.
        // With death 2000 and timeout 3000 the delay is -1000 and the request dies at once.
        long delay = request.getDeathTimeout() - request.getTimeout();
        if (delay > 0) {
            armTimer(mDeathTimers, request, delay, false);
        } else {
            onDeathTimeout(request);
        }
    }

    private void onDeathTimeout(DGAdRequest request) {
        mDeathTimers.remove(request);
        mRequestings.remove(request);
        if (request.getLisener() != null) {
            request.getLisener().onRequestDead(request);
        }
        request.invalidate();
    }

    private void clearRequestTimer(DGAdRequest request) {
        // A request in flight may hold a timeout timer, a death timer or neither, so both maps are
        // checked.
        DGAdTimer timer = mTimers.remove(request);
        if (timer != null) {
            timer.invalidate();
        }
        timer = mDeathTimers.remove(request);
        if (timer != null) {
            timer.invalidate();
        }
    }
}
