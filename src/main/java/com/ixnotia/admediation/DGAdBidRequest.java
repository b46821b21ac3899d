/*
 * Wraps one bid adapter with its listener, timeouts and request id, so a manager can queue, start
 * and drop it as a unit. Loading is delegated to the adapter, and invalidate releases the adapter
 * and clears the id and listener.
 */
package com.ixnotia.admediation;

/**
 * 竞价请求。
 *
 */
public class DGAdBidRequest implements IAdRequest{

    /**
     * DGAdBidRequestMgr calls these for the four outcomes: a response, a failure, the request
     * timeout, and the end of the request.
     */
    public interface Listener {
        void onBidRequestLoaded(DGAdBidRequest sender);
        void onBidRequestFailed(DGAdBidRequest sender, String error);
        void onBidRequestTimeout(DGAdBidRequest sender);
        void onBidRequestDead(DGAdBidRequest sender);
    }

    private DGAdBidAdapter mAdapter;
    private Listener mLisener;

    private String mRequestId;
    private long mTimeout;
    private long mDeathTimeout;
    public static DGAdBidRequest build(
            DGAdBidAdapter adapter,
            Listener lisener,
            long timeout,
            long deathTimeout){
        DGAdBidRequest request = new DGAdBidRequest();
        request.mAdapter = adapter;
        request.mLisener = lisener;
        request.mTimeout = timeout;
        request.mDeathTimeout = deathTimeout;

        return request;
    }

    /**
     * After invalidate the adapter is null, so calling this then throws NullPointerException.
     */
    public void loadBid(){
        this.mAdapter.loadBid();
    }

    public void loadAd(){
        loadBid();
    }

    /**
     * A second call finds the adapter already null and only clears the id and listener again.
     */
    public void invalidate(){
        if (mAdapter != null) {
            mAdapter.invalidate();
            mAdapter = null;
        }
        mRequestId = null;
        mLisener = null;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long mTimeout) {
        this.mTimeout = mTimeout;
    }

    public long getDeathTimeout() {
        return mDeathTimeout;
    }

    public DGAdBidAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(DGAdBidAdapter adapter) {
        this.mAdapter = adapter;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestid) {
        this.mRequestId = requestid;
    }

    public Listener getLisener() {
        return mLisener;
    }
}
