/*
 * Walks a strategy's ordered platform list one request at a time and keeps at most one loaded
 * adapter. loadAd starts or resumes the walk, and loadNextAd takes the next platform. Facebook
 * platforms go through a throttled bid request, and the others go through a direct request. A
 * failure advances to the next entry, while a load resets the index. For the last two "adsense"
 * entries, a remote-configured probability table may restart the walk from the top after the
 * second-to-last one fails. Nothing loads before launch, and pausing, locking or an in-flight
 * request all block progress.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class DGAdLoader implements DGAdBidAdapter.Listener {
  public interface Listener {
    DGAdAdapter adapterForPlatform(String platformId);
  }
  private Listener mListener;
  private DGAdPlacementData mData;
  private DGAdLoaderGroup mGroup;
  private IAdRequest mAdRequest;
  private boolean mLock = false;
  private boolean mPaused = false;
  private boolean mRunning = false;
  private boolean mContinue = false;
  /**
   * Position of the next platform; it is incremented before the request starts, so a failure
   * continues with the following entry.
   */
  private int mIndex = 0;

  private DGAdAdapter mAdapter;
  /**
   * Start time of the last Facebook bid; 0 makes the first check unfrozen.
   */
  private long mFbRequestTime = 0;
  private long mFbRequestInterval = 0;
  /**
   * Bids below this are rejected; it stays 0 when no country priority names a facebook platform,
   * which accepts any non-negative bid.
   */
  private double mFbFloorPrice = 0.0;
  private String mAdmobLast;
  private String mAdmobSecondToLast;
  /**
   * Restart probabilities as whole percents indexed by mAdmobPrXIndex and mAdmobPrZIndex.
   */
  private int[] mAdmobPrX;
  private int[] mAdmobPrZ;
  private int mAdmobPrXIndex = 0;
  private int mAdmobPrZIndex = 0;
  private boolean mIsProbabilityOn = true;
  /**
   * Set after a probabilistic restart to the top of the list and cleared when the last adsense
   * entry finishes.
   */
  private boolean mIsJump = false;



  static public DGAdLoader build(Listener listener, DGAdPlacementData data, DGAdLoaderGroup group) {
    DGAdLoader loader = new DGAdLoader();
    loader.mListener = listener;
    loader.mData = data;
    loader.mGroup = group;
    return loader;
  }

  public void launch() {
    if (mRunning) {
      return;
    }
    mRunning = true;
    // Seconds to milliseconds, so 60 becomes 60000.
    mFbRequestInterval = DGAdLoaderGroup.fbRequestInterval * 1000;
    DGAdPriority[] priorities = mData.getCountries();
    for (int i = 0; i < priorities.length; i++) {
      DGAdPriority p = priorities[i];
      if (p.getPlatformId().startsWith("facebook")) {
        mFbFloorPrice = p.getEcpm();
        break;
      }
    }

    float[] x = DGAdRemoteConfig.getInstance().getFloatArrayForKey("admob_prx", DGAdLoaderGroup.admobPX);
    float[] z = DGAdRemoteConfig.getInstance().getFloatArrayForKey("admob_prz", DGAdLoaderGroup.admobPZ);
    mAdmobPrX = new int[x.length];
    mAdmobPrZ = new int[z.length];
    for (int i = 0; i < x.length; i++)
      mAdmobPrX[i] = (int)(x[i] * 100);

    for (int i = 0; i < z.length; i++)
      mAdmobPrZ[i] = (int)(z[i] * 100);

    List<String> platforms = mGroup.getStrategy().getPlatforms();
    // Scans backward, so for [adsense_a, fb, adsense_b] the last is adsense_b and the
    // second-to-last is adsense_a. With a single adsense entry the second-to-last stays null and
    // the restart logic never fires.
    for (int i = platforms.size() - 1; i >= 0; i--) {
      String p = platforms.get(i);
      if (p.startsWith("adsense")) {
        if (mAdmobLast == null) {
          mAdmobLast = p;
        } else if (mAdmobSecondToLast == null) {
          mAdmobSecondToLast = p;
          break;
        }
      }
    }

  }

  public void pause() {
    if (!mRunning) {
      return;
    }
    mPaused = true;
  }

  public void resume() {
    if (!mRunning) {
      return;
    }
    mPaused = false;
    // Only a walk that was still in progress when paused is continued.
    if (mContinue) {
      loadNextAd();
    }
  }

  /**
   * Drops the in-flight request and any loaded ad but keeps mIndex.
   */
  public void stop() {
    if (mAdRequest != null) {
      mAdRequest.invalidate();
      mAdRequest = null;
    }
    if (mAdapter != null) {
      mAdapter.invalidate();
      mAdapter = null;
    }
    mRunning = false;
  }

  public boolean hasAd() {
    return mAdapter != null;
  }

  /**
   * Hands the loaded adapter to the caller and clears it, so a second call returns null.
   */
  public DGAdAdapter getAd() {
    DGAdAdapter adapter = mAdapter;
    if (mAdapter != null) {
      mAdapter = null;
      return adapter;
    }
    return null;
  }

  public void loadAd() {
    // Restarts from the top only when the list is exhausted; otherwise it continues where it
    // stopped.
    if (!hasNextAd()) {
      reset();
    }
    mContinue = true;
    loadNextAd();
  }

  public void lock() {
    mLock = true;
  }

  public void unlock() {
    mLock = false;
  }

  public boolean hasNextAd() {
    return mIndex < mGroup.getStrategy().getPlatforms().size();
  }

  public boolean isFbFrozen() {
    return System.currentTimeMillis() - mFbRequestTime <= mFbRequestInterval;
  }


  public void loadNextAd() {
    // This guard keeps at most one request in flight.
    if (!mRunning || mPaused || mLock || mAdRequest != null) {
      return;
    }

    if (!hasNextAd()) {
      mContinue = false;
      return;
    }
    String platformId = mGroup.getStrategy().getPlatforms().get(mIndex++);
    DGAdPlatform p = DGAdConfig.getAdPlatform(platformId);
    if (DGAdPlatform.Facebook == p) {
      if (!isFbFrozen()) {
        mFbRequestTime = System.currentTimeMillis();
        loadBid(platformId);
      } else {
        // Frozen Facebook entries are skipped by recursing straight into the next entry.
        loadNextAd();
      }
    } else {
      loadAd(platformId);
    }
  }


  private void reset() {
    mIndex = 0;
    mContinue = false;
  }

  private void loadBid(String platformId) {
    Map<String, Object> platFormInfo = mData.getPlatformInfo(platformId);
    DGAdBidAdapter bidAdapter = new DGAdBidAdapter(platformId, platFormInfo, mData.getAdType());
    DGAdBidRequest bidRequest = DGAdBidRequest.build(bidAdapter, null, 0, 0);
    bidRequest.getAdapter().setListener(this);
    mAdRequest = bidRequest;
    mAdRequest.loadAd();
  }

  /**
   * Winning-bid path: the win is reported before loading, and the bid's price and payload are
   * passed to the network adapter with the SDK id as request id.
   */
  private void loadAd(DGAdBidAdapter bidAdapter) {
    String platformId = bidAdapter.getPlatformId();
    DGAdAdapter adapter = mListener.adapterForPlatform(platformId);
    if (adapter != null) {
      bidAdapter.notifyWin();
      adapter.setIsSubs(false);
      adapter.setBidAdapter(bidAdapter);
      adapter.setPrice(bidAdapter.getBid().getPrice());
      adapter.setGrade(mGroup.getStrategy().getGrade());
      adapter.getInfo().put("bid_payload", bidAdapter.getBid().getPayload());
      DGAdRequest request = DGAdRequest.build(adapter, null, 0, 0);
      request.setRequestId(mData.getSdkId(platformId));
      mAdRequest = request;
      mAdRequest.loadAd();
    } else {
      DGAdLog.e("adapterForPlatform %s is null!", platformId);
      // Without an adapter the bid is reported lost.
      bidAdapter.notifyLoss();
    }
  }

  private void loadAd(String platformId) {
    DGAdAdapter adapter = mListener.adapterForPlatform(platformId);
    if (adapter != null) {
      adapter.setIsSubs(mData.isSubs());
      adapter.setGrade(mGroup.getStrategy().getGrade());
      adapter.setPrice(mData.getPrice(platformId));
      adapter.setFrozenMs(mGroup.getStrategy().getFrozenMs());
      adapter.setFrozenReqNums(mGroup.getStrategy().getFrozenReqNums());
      mAdRequest = DGAdRequest.build(adapter, null, 0, 0);
      mAdRequest.loadAd();
    } else {
      DGAdLog.e("adapterForPlatform %s is null!", platformId);
    }
  }


  private void handleAdRequestFailure() {
    if (mAdRequest != null) {
      mAdRequest.invalidate();
      mAdRequest = null;
    } else {
      DGAdLog.e("mAdRequest is null!");
    }
    // The current request is dropped before advancing, otherwise the in-flight guard in loadNextAd
    // would stop the walk.
    loadNextAd();
  }

  public void onAdRequestLoaded(DGAdAdapter adapter) {
    // A load ends the walk, so the next loadAd starts from the first platform.
    reset();
    if (adapter.getPlatformId().startsWith("adsense") && !adapter.getPlatformId().equals(mAdmobLast)) {
      if (mIsJump) {
        // After a restart, success on an earlier adsense entry lowers the X index by one, floored
        // at 0, making later restarts likelier.
        mAdmobPrXIndex = Math.max(mAdmobPrXIndex - 1, 0);
      }
    } else if (adapter.getPlatformId().equals(mAdmobLast)) {
      mIsProbabilityOn = true;
      mIsJump = false;
    }

    // A still-held earlier ad is invalidated and replaced.
    if (mAdapter != null) {
      mAdapter.invalidate();
      DGAdLog.e("mAdLoaded != null");
    }
    mAdapter = adapter;
    mAdRequest = null;
  }

  public void onAdRequestFailed(DGAdAdapter adapter, String error) {
    // On the second-to-last adsense entry failing right after a restart, probability is switched
    // off and the X index rises, capped at the end. Otherwise roll 0–99 against X, plus Z when X
    // is at its last slot; a hit restarts at index 0. With {100,30,10}/{0,5,15}, the first failure
    // always restarts, the repeat skips the roll, and at the last slot each miss raises the
    // threshold 10, 15, then 25.
    if (adapter.getPlatformId().equals(mAdmobSecondToLast)) {
      if (mIsProbabilityOn && mIsJump) {
        mIsProbabilityOn = false;
      }

      if (mIsJump)
        mAdmobPrXIndex = Math.min(mAdmobPrXIndex + 1, mAdmobPrX.length - 1);

      if (mIsProbabilityOn) {
        Random r = new Random();
        int k = r.nextInt(100);
        boolean isLast = mAdmobPrXIndex == (mAdmobPrX.length - 1);
        int x = isLast ? mAdmobPrX[mAdmobPrXIndex]
          + mAdmobPrZ[mAdmobPrZIndex] : mAdmobPrX[mAdmobPrXIndex];

        if (k < x) {
          mAdmobPrZIndex = 0;
          // Setting the index before handleAdRequestFailure makes the next load start at the top.
          mIndex = 0;
          mIsJump = true;
        } else if (isLast) {
          mAdmobPrZIndex = Math.min(mAdmobPrZIndex + 1, mAdmobPrZ.length - 1);
        }
      }
    } else if (adapter.getPlatformId().equals(mAdmobLast)) {
      mIsProbabilityOn = true;
      mIsJump = false;
    }
    handleAdRequestFailure();
  }

  @Override
  public void handleBidResponse(DGAdBidAdapter adapter, DGAdBid bid) {
    mAdRequest = null;
    // After any bid response the interval becomes the larger setting, so 75000 ms with the
    // defaults, instead of the 60000 set at launch.
    mFbRequestInterval = Math.max(DGAdLoaderGroup.fbRequestInterval, DGAdLoaderGroup.fbRequestIntervalFilled) * 1000;
    if (bid.getPrice() >= mFbFloorPrice) {
      loadAd(adapter);
    } else {
      adapter.notifyLoss();
      handleAdRequestFailure();
    }
  }

  @Override
  public void handleBidResponseFailure(DGAdBidAdapter adapter, String error) {
    handleAdRequestFailure();
  }
}
