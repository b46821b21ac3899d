/*
 * Queues bid requests and starts them one at a time from a repeating 500 ms schedule. It keeps a
 * waiting list, an in-flight list and two per-request timer maps. Each tick moves the first
 * waiting request whose ad type and platform are not already in flight to the in-flight list, arms
 * one timer for it and calls loadBid. Adapter callbacks, timers and cancels remove the request
 * from the lists, invalidate its timers and notify its listener. The collections carry no locking,
 * and a delayed schedule start is posted to the UI thread.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdTimerGroup;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 竞价请求管理器。
 *
 */
public class DGAdBidRequestMgr implements DGAdBidAdapter.Listener{
    /**
     * Created lazily; getInstance is synchronized, but no other method is.
     */
    private static DGAdBidRequestMgr mInstance;
    /**
     * Only addRequest sets this, and nothing sets it back to false, so once a request has been
     * added, pause and resume always act.
     */
    private boolean mRunning = false;
    /**
     * Slot taken from DGAdTimerGroup while a schedule is pending or running. -1 means no slot, and
     * startSchedule returns early when it is anything else.
     */
    private int mTimerIndex = -1;

    private long mScheduleInterval = 500;
    private DGAdTimer mScheduleTimer = null;
    private Runnable mScheduleRunnable = null;

    public static synchronized DGAdBidRequestMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdBidRequestMgr();
        }
        return mInstance;
    }

    public void destroy(){
        cancelAll();
    }

    private ArrayList<DGAdBidRequest> mWaitings = new ArrayList<>();
    private ArrayList<DGAdBidRequest> mRequestings = new ArrayList<>();
    private Map<DGAdBidRequest, DGAdTimer> mTimers = new HashMap<>();
    private Map<DGAdBidRequest, DGAdTimer> mDeathTimers = new HashMap<>();

    public void addRequest(DGAdBidRequest bidRequest){
        mWaitings.add(bidRequest);
        mRunning = true;
        startSchedule();
    }

    /**
     * Each removal inside a for-each is followed at once by return or break, so the iterator is
     * never advanced after the list changes. A request found in neither list is left untouched.
     */
    public void cancelRequest(DGAdBidRequest bidRequest){
        for (DGAdBidRequest request : mRequestings) {
            if (request == bidRequest){
                clearRequestTimer(request);
                mRequestings.remove(request);
                request.invalidate();
                return;
            }
        }

        for (DGAdBidRequest request : mWaitings) {
            if (request == bidRequest) {
                clearRequestTimer(request);
                mWaitings.remove(request);
                request.invalidate();
                break;
            }
        }
    }

    /**
     * Matching requests are collected first because cancelRequest removes them from the very lists
     * being scanned here.
     */
    public void cancelAllRequestByLisener(DGAdBidRequest.Listener lisener){
        ArrayList<DGAdBidRequest> cacheReqArray = new ArrayList<>();
        for (DGAdBidRequest request : mRequestings) {
            if (request.getLisener() == lisener) {
                cacheReqArray.add(request);
            }
        }
        for (DGAdBidRequest request : mWaitings) {
            if (request.getLisener() == lisener) {
                cacheReqArray.add(request);
            }
        }

        for (DGAdBidRequest request : cacheReqArray) {
            cancelRequest(request);
        }
    }

    /**
     * Stops the schedule, invalidates every timer and request, then empties all four collections.
     * No listener callback is made.
     */
    public void cancelAll(){
        stopSchedule();
        Iterator<DGAdTimer> iter_timer = mTimers.values().iterator();
        while (iter_timer.hasNext()){
            iter_timer.next().invalidate();
        }
        iter_timer = mDeathTimers.values().iterator();
        while (iter_timer.hasNext()){
            iter_timer.next().invalidate();
        }

        for (DGAdBidRequest request : mRequestings) {
            request.invalidate();
        }

        for (DGAdBidRequest request : mWaitings) {
            request.invalidate();
        }

        mTimers.clear();
        mDeathTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }

    /**
     * A null requestId throws, and requests whose id was never set never match.
     */
    public boolean hasRequest(String requestId){
        for (DGAdBidRequest request : mRequestings) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }

        for (DGAdBidRequest request : mWaitings) {
            if (requestId.equals(request.getRequestId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only in-flight requests are checked. onSchedule relies on this to keep at most one in-flight
     * request per ad type and platform pair.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform){
        for (DGAdBidRequest request : mRequestings) {
            if (request.getAdapter().getAdType() == adType && request.getAdapter().getPlatform() == platform) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by identity, first among in-flight requests and then among waiting ones. It returns
     * null and logs when neither list holds the adapter.
     */
    public DGAdBidRequest queryRequestByAdapter(DGAdBidAdapter adapter){
        // search request
        DGAdBidRequest fondRequest = null;
        for (DGAdBidRequest request : mRequestings) {
            if (request.getAdapter() == adapter) {
                fondRequest = request;
                break;
            }
        }
        if (fondRequest == null) {
            for (DGAdBidRequest request : mWaitings) {
                if (request.getAdapter() == adapter) {
                    fondRequest = request;
                    break;
                }
            }
            if (fondRequest == null) {
                DGAdLog.e("queryRequestByAdapter:%s",adapter.getPlatformId());
            }
        }

        return fondRequest;
    }

    /**
     * Stops the scheduler and pauses only the timers that are still valid. resume restarts the
     * schedule, which may first wait out the timer group slot's delay.
     */
    public void pause(){
        if (!mRunning) return;

        stopSchedule();
        Collection<DGAdTimer> timers =  mTimers.values();
        Iterator<DGAdTimer> iter_timer = timers.iterator();
        while (iter_timer.hasNext()){
            DGAdTimer tmp_timer = iter_timer.next();
            if (tmp_timer.isValid()){
                tmp_timer.pause();
            }
        }
        timers =  mDeathTimers.values();
        iter_timer = timers.iterator();
        while (iter_timer.hasNext()){
            DGAdTimer tmp_timer = iter_timer.next();
            if (tmp_timer.isValid()){
                tmp_timer.pause();
            }
        }
    }

    public void resume(){
        if (!mRunning) return;

        startSchedule();
        Collection<DGAdTimer> timers =  mTimers.values();
        Iterator<DGAdTimer> iter_timer = timers.iterator();
        while (iter_timer.hasNext()){
            DGAdTimer tmp_timer = iter_timer.next();
            if (tmp_timer.isValid()){
                tmp_timer.resume();
            }
        }
        timers =  mDeathTimers.values();
        iter_timer = timers.iterator();
        while (iter_timer.hasNext()){
            DGAdTimer tmp_timer = iter_timer.next();
            if (tmp_timer.isValid()){
                tmp_timer.resume();
            }
        }
    }

    /**
     * Takes a slot in the shared DGAdTimerGroup. It either starts the repeating timer at once or
     * posts the start to the UI thread after the slot's delay. An already pending runnable is not
     * posted again.
     */
    private void startSchedule(){
        if (-1 != mTimerIndex) return;
        mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
        final long delay = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
        DGAdLog.d("startSchedule delayMsFromNowByIndex:%d => %d", mTimerIndex, delay);
        if (delay > 0){
            if (mScheduleRunnable == null) {
                mScheduleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        _startSchedule();
                    }
                };
                DGAdUtils.runOnUIThread(mScheduleRunnable, delay);
            }
        } else {
            _startSchedule();
        }
    }

    private void _startSchedule(){
        if (null == mScheduleTimer) {
            DGAdLog.d("startSchedule: %d", mScheduleInterval);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer sender) {
                    onSchedule(sender);
                }
            }, mScheduleInterval, true);
            mScheduleTimer.scheduleNow();
        } else {
            DGAdLog.d("schedule has already started!");
        }
    }

    /**
     * Sends at most one request per tick: after removing index i the loop breaks, so the shifted
     * list is not indexed again. If two waiting requests share a type and platform, the first is
     * sent and the second is skipped on later ticks until the first leaves the in-flight list.
     */
    private void onSchedule(DGAdTimer sender){
        for (int i = 0; i < mWaitings.size(); i++) {
            DGAdBidRequest request = mWaitings.get(i);
            if (!hasRequestAd(request.getAdapter().getAdType(), request.getAdapter().getPlatform())) {
                mWaitings.remove(i);
                sendBidRequest(request);
                break;
            } else {
                DGAdLog.d("skip bid req:%s adtype=%s", request.getAdapter().getPlatformId(), request.getAdapter().getAdType());
            }
        }
        // Once nothing is waiting the schedule stops; only addRequest or resume start it again.
        if (mWaitings.isEmpty()) {
            stopSchedule();
        }
    }

    /**
     * Cancels a pending delayed start, frees the timer group slot, then invalidates the repeating
     * timer. Each step checks its own field, so this does nothing when no schedule exists.
     */
    private void stopSchedule(){
        if (mScheduleRunnable != null) {
            DGAdUtils.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable = null;
        }
        if (-1 != mTimerIndex) {
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex = -1;
        }
        _stopSchedule();
    }

    private void _stopSchedule(){
        if (null != mScheduleTimer) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * At most one timer is armed here: the request timeout if it is positive, otherwise the death
     * timeout if that is positive. With neither, the request ends only through an adapter callback
     * or a cancel. The listener is set before loadBid so that a callback made during loadBid
     * reaches this manager.
     */
    private void sendBidRequest(DGAdBidRequest request){
        DGAdLog.d("AdTag %s %s 发送竞价请求!", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());
        mRequestings.add(request);
        if (request.getTimeout() > 0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer sender) {
                    onTimeout(sender);
                }
            }, request.getTimeout(), false, request);
            mTimers.put(request, timer);
            timer.scheduleNow();
        } else if (request.getDeathTimeout() > 0) {
            // no request timeout, only death timeout
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer sender) {
                    onDeathTimeout(sender);
                }
            }, request.getDeathTimeout(), false, request);
            mDeathTimers.put(request, timer);
            timer.scheduleNow();
        }
        request.getAdapter().setListener(this);
        request.loadBid();
    }

    @Override
    public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid){
        DGAdLog.d("onBidRequestLoaded:%s",adapter.getPlatformId());

        // If the adapter is found in neither list, the adapter is invalidated and no listener is
        // called.
        DGAdBidRequest fondRequest = queryRequestByAdapter(adapter);
        if (fondRequest != null) {
            clearRequestTimer(fondRequest);
            mRequestings.remove(fondRequest);
            if (fondRequest.getLisener() != null) {
                fondRequest.getLisener().onBidRequestLoaded(fondRequest);
            }
        } else if (adapter != null) {
            adapter.invalidate();
        }
    }

    @Override
    public void handleBidResponseFailure(DGAdBidAdapter adapter, String error){
        DGAdLog.d("onBidRequestFailed:%s %s error:%s",adapter.getPlatformId(), adapter.getAdType(), error);

        DGAdBidRequest fondRequest = queryRequestByAdapter(adapter);
        if (fondRequest != null) {
            clearRequestTimer(fondRequest);
            mRequestings.remove(fondRequest);
            if (fondRequest.getLisener() != null) {
                fondRequest.getLisener().onBidRequestFailed(fondRequest, error);
            }
        } else if (adapter != null) {
            adapter.invalidate();
        }
    }

    /**
     * After the timeout callback, a request whose adapter is still set waits on a death timer of
     * deathTimeout minus timeout. For example, 5000 and 8000 arm a 3000 ms timer, while a death
     * timeout of 5000 or less ends the request at once through onBidRequestDead. If the listener
     * invalidated the request during onBidRequestTimeout, its adapter is null and it is only
     * removed.
     */
    private void onTimeout(DGAdTimer sender){
        final DGAdBidRequest timeoutRequest = (DGAdBidRequest)sender.getUserInfo();

        DGAdLog.d("%s onTimeout:%s",timeoutRequest.getAdapter().getAdType(), timeoutRequest.getAdapter().getPlatformId());
        // Removed from the map before the one-shot timer is invalidated, so clearRequestTimer will
        // not reach this timer again.
        mTimers.remove(timeoutRequest);
        sender.invalidate();

        if (timeoutRequest.getLisener() != null){
            timeoutRequest.getLisener().onBidRequestTimeout(timeoutRequest);
        }

        if (timeoutRequest.getAdapter() == null){
            mRequestings.remove(timeoutRequest);
        } else {
            long delay = timeoutRequest.getDeathTimeout() - timeoutRequest.getTimeout();
            if (delay > 0){
                DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer sender) {
                        onDeathTimeout(sender);
                    }
                },delay, false, timeoutRequest);
                mDeathTimers.put(timeoutRequest, timer);
                timer.scheduleNow();
            } else {
                mRequestings.remove(timeoutRequest);
                if (timeoutRequest.getLisener() != null){
                    timeoutRequest.getLisener().onBidRequestDead(timeoutRequest);
                }
                timeoutRequest.invalidate();
            }
        }
    }

    private void onDeathTimeout(DGAdTimer sender){
        final DGAdBidRequest deathRequest = (DGAdBidRequest)sender.getUserInfo();
        DGAdLog.d("%s onDeathTimeout:%s",deathRequest.getAdapter().getAdType(), deathRequest.getAdapter().getPlatformId());
        mDeathTimers.remove(deathRequest);
        sender.invalidate();
        mRequestings.remove(deathRequest);
        // The listener is read before invalidate, because invalidate sets it to null.
        if (deathRequest.getLisener() != null){
            deathRequest.getLisener().onBidRequestDead(deathRequest);
        }
        deathRequest.invalidate();
    }

    /**
     * Invalidates and drops whichever of the two timers exists for the request; either one may be
     * absent.
     */
    private void clearRequestTimer(DGAdBidRequest request) {
        if (mTimers.containsKey(request)){
            mTimers.get(request).invalidate();
            mTimers.remove(request);
        }

        if (mDeathTimers.containsKey(request)){
            mDeathTimers.get(request).invalidate();
            mDeathTimers.remove(request);
        }
    }

}
