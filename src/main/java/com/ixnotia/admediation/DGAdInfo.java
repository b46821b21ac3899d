/*
 * Holds a snapshot of an ad adapter's type, platform, platform id, placement id, price and grade,
 * copied once by build. Currency defaults to USD unless setCurrency is called, and a transaction
 * id is created lazily on first request.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.UUID;

public class DGAdInfo {
  private DGAdType mAdType = DGAdType.Unknown;
  private DGAdPlatform mPlatform = DGAdPlatform.Unknown;
  private double mPrice = 0;
  private String mPlatformId = "";
  private String mCurrency = "USD";
  // 平台的广告单元 ID
  private String mSdkPlacementId = "";
  /**
   * Stays null until getTransactionId is first called.
   */
  private String mTransactionId;
  private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;

  public DGAdType getAdType() { return mAdType; }
  public DGAdPlatform getPlatform() {
    return mPlatform;
  }
  public String getPlatformId() {
    return mPlatformId;
  }
  public double getPrice() {
    return mPrice;
  }
  public String getNetworkPlacementId() {
    return mSdkPlacementId;
  }
  public DGAdCacheGroupGrade getGrade() { return mGrade; }
  public String getCurrency() {
    return mCurrency;
  }
  public void setCurrency(String v) {
    mCurrency = v;
  }
  public String getTransactionId() {
    // On the first call, or whenever the id is empty, it is built as a random UUID, a dash and the
    // platform id, so platform id "p1" gives "<uuid>-p1". Later calls return the same string.
    if (TextUtils.isEmpty(mTransactionId)) {
      mTransactionId = UUID.randomUUID().toString() + "-" + mPlatformId;
    }
    return mTransactionId;
  }
  /**
   * Values are read from the adapter only at this moment, so later price or grade changes on the
   * adapter are not reflected here.
   */
  public static DGAdInfo build(DGAdAdapter adapter) {
    DGAdInfo info = new DGAdInfo();
    info.mAdType = adapter.getAdType();
    info.mPlatform = adapter.getPlatform();
    info.mPlatformId = adapter.getPlatformId();
    info.mSdkPlacementId = adapter.sdkPlacementId();
    info.mPrice = adapter.getPrice();
    info.mGrade = adapter.getGrade();
    return info;
  }
}
