/*
 * Wraps a strategy for loaders and holds static tuning values shared by every loader: Facebook bid
 * intervals in seconds and default adsense restart probabilities as fractions.
 */
package com.ixnotia.admediation;

public class DGAdLoaderGroup {
  public static int fbAdmobIndex = 2;
  public static double fbAdmobPercent = 0.75;
  /**
   * DGAdLoader multiplies these by 1000 and uses the larger one after a bid response.
   */
  public static int fbRequestInterval = 60;
  public static int fbRequestIntervalFilled = 75;
  public static float[] admobPX = new float[]{1.0f, 0.3f, 0.1f};
  public static float[] admobPZ = new float[]{0.0f, 0.05f, 0.15f};

  private DGAdStrategy mStrategy;

  public static DGAdLoaderGroup build(DGAdStrategy strategy) {
    DGAdLoaderGroup group = new DGAdLoaderGroup();
    group.mStrategy = strategy;
    return group;
  }

  public DGAdStrategy getStrategy() {
    return mStrategy;
  }


}
