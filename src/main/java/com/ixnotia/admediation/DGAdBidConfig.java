/*
 * Builds, from a placement's JSON config, the list of priorities for one ad tag and the supported
 * platform ids among them. It then derives three grade price floors from the eCPMs that the
 * placement's graded strategies point to, scaled by the bid option percentages. getGrade compares
 * a bid price against those floors from High down to Low, limited to the grades enabled in the
 * group-grade mask.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 具有竞价类型的广告位配置信息。
 *
 * 在SDK内，所有发送竞价请求的广告平台被划分为3个层级，然后根据请求下来的竞价报价与层级底价相比，决定是否采用当前填充。
 *
 */
public class DGAdBidConfig {

    private double mHighGradePrice = 0.0;
    private double mMiddleGradePrice = 0.0;
    private double mLowGradePrice = 0.0;

    private DGAdPriority[] mCountries;
    private ArrayList<String> mPlatforms = new ArrayList<>();
    /**
     * Bit mask of enabled grades, tested with isHit. It defaults to allValues, and build replaces
     * it with the bid option's mask.
     */
    private long mGroupGrades = DGAdCacheGroupGrade.allValues();

    /**
     * Follows each group index of every strategy with the given grade into the placement's
     * countries array and collects that priority's eCPM. Duplicates are kept, and the order is
     * strategy order, then index order.
     */
    public static ArrayList<Double> getPrices(DGAdPlacementData placementData, DGAdCacheGroupGrade grade) {
        ArrayList<Double> prices = new ArrayList<>();
        DGAdStrategy[] strategies = placementData.getStrategies();
        DGAdPriority[] countries = placementData.getCountries();
        for (int i = 0; i < strategies.length; i++) {
            DGAdStrategy strategy = strategies[i];
            if (strategy.getGrade() == grade) {
                for (int groupIndex : strategy.getGroupIndexs()) {
                    DGAdPriority priority = countries[groupIndex];
                    prices.add((double) priority.getEcpm());
                }
            }
        }
        return prices;
    }

    public static DGAdBidConfig build(JSONObject object, String adTag, DGAdPlacementData placementData) {
        DGAdBidConfig config = new DGAdBidConfig();
        config.mGroupGrades = placementData.getOption().getBidOption().getGroupGrades();
        // countries
        JSONObject jsonCountries = object.optJSONObject("countries");
        if (jsonCountries == null) {
            jsonCountries = new JSONObject();
        }
        JSONArray jsonArray = null;
        if (jsonCountries.has(adTag)) {
            jsonArray = jsonCountries.optJSONArray(adTag);
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            jsonArray = jsonCountries.optJSONArray("all");
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            Iterator<String> tags = jsonCountries.keys();
            if (tags.hasNext()) {
                jsonArray = jsonCountries.optJSONArray(tags.next());
            }
        }
        if (jsonArray != null && jsonArray.length() > 0) {
            List<DGAdPriority> listPriorities = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPriority = jsonArray.optJSONObject(i);
                // Every parsed priority is kept in mCountries, even when its platform is
                // unsupported. Only mPlatforms is filtered, so the two can differ in length.
                DGAdPriority priority = DGAdPriority.build(jsonPriority);
                listPriorities.add(priority);
                // platforms
                String platformId = priority.getPlatformId();
                if (DGAdFactory.isAdSupported(DGAdConfig.getAdPlatform(platformId), placementData.getAdType())) {
                    config.mPlatforms.add(platformId);
                } else {
                    DGAdLog.e("ad not supported:%s, type = %s", platformId, placementData.getAdType());
                }
            }
            config.mCountries = listPriorities.toArray(new DGAdPriority[listPriorities.size()]);
        } else {
            config.mCountries = new DGAdPriority[0];
        }

        // Both lists come from placementData's strategies, not from the countries parsed above.
        // The list named highPrices is read from the Middle grade.
        ArrayList<Double> highPrices = getPrices(placementData, DGAdCacheGroupGrade.Middle);
        ArrayList<Double> lowPrices = getPrices(placementData, DGAdCacheGroupGrade.Low);
        // Sorts in descending order: a larger value returns -1 and comes first, and equal values
        // compare as 0.
        Comparator<Double> cmp = new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                if (o1.doubleValue() == o2.doubleValue()) {
                    return 0;
                } else if (o1 > o2) {
                    return -1;
                }
                return 1;
            }
        };

        // For prices [3.0, 1.0, 2.0] the sort gives [3.0, 2.0, 1.0], so highMaxPrice is 3.0 and
        // middleMinPrice is 1.0. A single price fills both, and an empty list leaves both at 0.0.
        double highMaxPrice = 0.0;
        double middleMinPrice = 0.0;
        if (highPrices.size() >= 1) {
            if (highPrices.size() > 1) {
                Collections.sort(highPrices, cmp);
                highMaxPrice = highPrices.get(0);
                middleMinPrice = highPrices.get(highPrices.size() - 1);
            } else {
                highMaxPrice = highPrices.get(0);
                middleMinPrice = highMaxPrice;
            }
        }

        double lowMaxPrice = 0.0;
        if (!lowPrices.isEmpty()) {
            if (lowPrices.size() > 1) {
                Collections.sort(lowPrices, cmp);
            }
            // After the descending sort the last element is the smallest, so [4.0, 2.0] gives
            // lowMaxPrice 2.0.
            lowMaxPrice = lowPrices.get(lowPrices.size() - 1);
        }

        double highPercent = placementData.getOption().getBidOption().getHighPercent();
        double lowPercent = placementData.getOption().getBidOption().getLowPercent();
        // With the default percents 1.5 and 1.65, highMaxPrice 3.0 gives a High floor of 4.5. The
        // Middle floor stays at the bare minimum 1.0, and lowMaxPrice 2.0 gives a Low floor of
        // about 3.3.
        config.mHighGradePrice = highMaxPrice * highPercent;
        config.mMiddleGradePrice = middleMinPrice;
        config.mLowGradePrice = lowMaxPrice * lowPercent;
        return config;
    }

    /**
     * Returns the first grade, from High to Low, whose floor the price reaches and whose bit is
     * set in the mask, or null if none qualifies. With floors 4.5, 1.0 and 3.3, a price of 2.0 is
     * Middle; with Middle masked off it falls through to Low, fails against 3.3, and the result is
     * null.
     */
    public DGAdCacheGroupGrade getGrade(double price) {
        if (price >= this.mHighGradePrice && DGAdCacheGroupGrade.High.isHit(mGroupGrades)) {
            return DGAdCacheGroupGrade.High;
        } else if (price >= this.mMiddleGradePrice && DGAdCacheGroupGrade.Middle.isHit(mGroupGrades)) {
            return DGAdCacheGroupGrade.Middle;
        } else if (price >= this.mLowGradePrice && DGAdCacheGroupGrade.Low.isHit(mGroupGrades)) {
            return DGAdCacheGroupGrade.Low;
        }
        return null;
    }

    /**
     * Returns the array built in build, which is empty when no usable countries array was found.
     * The field itself is returned, not a copy.
     */
    public DGAdPriority[] getCountries() {
        return this.mCountries;
    }

    public ArrayList<String> getPlatforms() {
        return this.mPlatforms;
    }

}
