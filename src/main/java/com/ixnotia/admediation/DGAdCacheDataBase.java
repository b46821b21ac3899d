/*
 * Keeps loaded ad adapters in memory in a two-level map: first by the string form of their ad
 * type, then by sdk placement id, with each placement holding a list kept in price order.
 * pushCache appends an adapter and re-sorts its list, popCache hands out index 0 of a list, and
 * invalidate and refresh drop entries and call invalidate on them. The query methods scan every
 * placement list of one type. The query and mutation methods are synchronized on the instance, so
 * they run one at a time and the private helpers rely on that lock. An optional listener hears
 * about every insert and removal while the lock is still held.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DGAdCacheDataBase {

    /**
     * Optional observer. While it is null, no notifications are sent, and each insert and removal
     * path checks for null before calling it.
     */
    private DGAdCacheDataBaseListener mListener = null;
    /**
     * The outer key comes from DGAdConfig.adTypeToString and the inner key is sdkPlacementId.
     * Inner maps are created on demand and are never removed from the outer map. A placement entry
     * is removed only by popAllCaches, so other removals can leave empty lists behind.
     */
    private Map<String, Map<String, ArrayList<DGAdAdapter>>> mDataBase;

    /* Singleton */
    private static DGAdCacheDataBase mInstance = null;
    /**
     * The constructor is public, so an instance made here shares no data with the one returned by
     * getInstance.
     */
    public DGAdCacheDataBase() {
        mDataBase = new HashMap<>();
    }
    /**
     * Synchronized on the class, so two threads making the first call at the same time still end
     * up with a single shared instance.
     */
    public static synchronized DGAdCacheDataBase getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdCacheDataBase();
        }

        return mInstance;
    }

    /**
     * 按价格从高到低排序；价格相同时 isSubs 为 false 的排在前面
     * @param list
     */

    public static void sort(ArrayList<DGAdAdapter> list) {
        // Orders by price, highest first, so index 0 of every stored list is its top-priced entry.
        // At equal price, an entry whose isSubs is false goes before one whose isSubs is true.
        // Entries equal in both price and isSubs compare equal and keep their order.
        Collections.sort(list, new Comparator<DGAdAdapter>() {
            // Example: adapters priced 2.0 with isSubs true, 3.0, and 2.0 with isSubs false end up
            // ordered 3.0, then 2.0 with isSubs false, then 2.0 with isSubs true.
            @Override
            public int compare(DGAdAdapter o1, DGAdAdapter o2) {
                if(o1.getPrice() == o2.getPrice()){
                    if(o1.getIsSubs() != o2.getIsSubs()){
                        if(o2.getIsSubs()){
                            return -1;
                        }
                        return 1;
                    }
                    return 0;
                }else if(o1.getPrice() > o2.getPrice()){
                    return -1;
                }
                return 1;
            }
        });

    }

    /**
     * 默认为 null
     */
    public DGAdCacheDataBaseListener getListener() {
        return mListener;
    }

    /**
     * Replaces any earlier listener. Passing null turns notifications off.
     */
    public void setListener(DGAdCacheDataBaseListener mListener) {
        this.mListener = mListener;
    }

    /**
     * 判断是否存在缓存
     * @param adType type 类型为 DGAdType
     * @return result 类型为 boolean
     */
    public synchronized boolean hasCache(DGAdType adType) {
        // Checks the list sizes rather than only whether the map is empty, because popCache and
        // invalidate can leave empty lists under a placement key.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> array = entry.getValue();
            if (array.size() > 0)
                return true;
        }
        return false;
    }

    /**
     * 返回缓存数量
     * @param adType type 类型为 DGAdType
     * @return count 类型为 int
     */
    public synchronized int cacheCount(DGAdType adType) {
        // Sums the list sizes across every placement of the type. An unknown type, or one with no
        // placements, gives 0.
        int count = 0;
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return count;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> array = entry.getValue();
            count += array.size();
        }
        return count;
    }

    /**
     * 返回符合 Grade 要求的缓存数量
     * @param adType type 类型为 DGAdType
     * @param grade 类型为 long
     * @return count 类型为 int
     */
    public synchronized int cacheCount(DGAdType adType, long grade) {
        // The requested grade is passed to gradeHitTest first and the adapter's grade second. The
        // private get and invalidate methods pass the two grades in the opposite order.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (DGAdStrategy.gradeHitTest(grade, adapter.getGrade().getValue())) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * 返回比指定价格高的缓存个数
     * @param adType type 类型为 DGAdType
     * @param price 类型为 double
     * @return count 类型为 int
     */
    public synchronized int countHigher(DGAdType adType, double price) {
        // The comparison is strict, so an adapter priced exactly at price is not counted. Example:
        // stored prices 3.0, 2.0 and 2.0 with price 2.0 give a count of 1.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (adapter.getPrice() > price)
                    ++count;
            }
        }
        return count;
    }

    /**
     * 判断特定 SDKID 的缓存是否存在
     * @param adType type 类型为 DGAdType
     * @param sdkId 类型为 String
     * @return result 类型为 boolean
     */
    public synchronized boolean hasCache(DGAdType adType, String sdkId) {
        // cacheForAd returns the head of that placement's list. A null sdkId is logged and gives
        // false.
        DGAdAdapter cache = cacheForAd(adType, sdkId);
        return (cache != null);
    }

    /**
     * 判断特定 platform 的缓存是否存在
     * @param adType type 类型为 DGAdType
     * @param platform 类型为 DGAdPlatform
     * @return result 类型为 boolean
     */
    public synchronized boolean hasCache(DGAdType adType,  DGAdPlatform platform) {
        // Platforms are compared with ==, so a match means the same object. The scan stops at the
        // first hit.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (adapter.getPlatform() == platform) {
                    return  true;
                }
            }
        }
        return false;
    }

    /**
     * 判断 isSubs 相符的缓存是否存在，排除 platform 对应的平台
     *
     * @param adType   类型为 DGAdType
     * @param platform 类型为 DGAdPlatform
     * @param isSubs   类型为 boolean
     * @return result 类型为 boolean
     */
    public synchronized boolean hasCacheByExcluding(DGAdType adType, DGAdPlatform platform, boolean isSubs) {
        // An adapter counts only when its isSubs equals the argument and its platform is a
        // different object from platform. The first such adapter ends the scan.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (adapter.getIsSubs() == isSubs) {
                    if (adapter.getPlatform() != platform) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断 platform 的缓存是否包含在 platformHit 中
     * @param adType 类型为 DGAdType
     * @param platformHit long
     * @return result 类型为 boolean
     */
    public synchronized boolean hasCacheByIncluding(DGAdType adType, long platformHit) {
        // Whether a platform is included is decided entirely by DGAdPlatform.isPlatformHit, given
        // the platformHit value unchanged.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (adapter.getPlatform().isPlatformHit(platformHit)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same test and argument order as cacheCount(adType, grade), but returns on the first
     * match instead of counting.
     */
    public synchronized boolean hasCache(DGAdType adType, long grade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> cacheArray = entry.getValue();
            for (DGAdAdapter adapter : cacheArray) {
                if (DGAdStrategy.gradeHitTest(grade, adapter.getGrade().getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the private get finds an adapter on that platform whose grade passes gradeHitTest,
     * with the adapter's grade as the first argument.
     */
    public synchronized boolean hasCache(DGAdType adType, DGAdPlatform platform, long grade) {
        return (get(adType, platform, grade) != null);
    }

    /**
     * 返回所有缓存
     * @param adType type 类型为 DGAdType
     * @return array 类型为 ArrayList<DGAdAdapter>
     */
    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType) {
        // The result is a new list, so changing it does not change the store, but its elements are
        // the stored adapters themselves. The order follows HashMap iteration across placements,
        // so the list as a whole is not sorted by price.
        return get(adType);
    }

    /**
     * 同上，但是过滤掉不符合实验要求的缓存
     * @param adType type 类型为 DGAdType
     * @param grade 类型为 long
     * @return array 类型为 ArrayList<DGAdAdapter>
     */
    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType, long grade) {
        return get(adType, grade);
    }

    /**
     * 同上，但是只返回平台 ID 在 platforms 中的缓存
     * @param adType type 类型为 DGAdType
     * @param platforms 类型为 ArrayList<String>
     * @return array 类型为 ArrayList<DGAdAdapter>
     */
    public synchronized ArrayList<DGAdAdapter> getCaches(DGAdType adType, ArrayList<String> platforms) {
        // An adapter matches when its getPlatformId value is contained in platforms according to
        // equals.
        return get(adType,platforms);
    }

    /**
     * 返回特定平台且 grade 符合条件的缓存
     * @param adType type 类型为 DGAdType
     * @param platform 类型为 DGAdPlatform
     * @return adapter 类型为 DGAdAdapter
     */
    public synchronized DGAdAdapter getCache(DGAdType adType, DGAdPlatform platform, long grade) {
        return get(adType, platform, grade);
    }

    /**
     * 返回最高价的数据
     * @param adType type 类型为 DGAdType
     * @return adapter 类型为 DGAdAdapter
     */
    public synchronized DGAdAdapter top(DGAdType adType) {
        // Only the merged copy is sorted, so the stored lists are untouched. The top adapter stays
        // in the cache.
        ArrayList<DGAdAdapter> array = get(adType);
        if (array.isEmpty()) {
            return null;
        }

        sort(array);
        return array.get(0);
    }

    /**
     * 直接清除指定的缓存
     * @param adapter 类型为 DGAdAdapter
     * @return result 类型为 boolean
     */
    public synchronized boolean invalidate(DGAdAdapter adapter) {
        boolean result = false;
        // Only the list under the adapter's own type and placement id is searched. An adapter that
        // was already popped, or was stored under another placement, gives false.
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adapter.getAdType());
        if (dict == null || dict.isEmpty()) {
            return false;
        }

        ArrayList<DGAdAdapter> array = dict.get(adapter.sdkPlacementId());

        if (array != null) {
            boolean found = false;
            // Matching uses identity. The loop breaks right after the removal so the shifted
            // indexes are never visited. The listener is told before adapter.invalidate runs.
            for (int i=0; i<array.size(); ++i) {
                if (array.get(i) == adapter) {
                    found = true;
                    array.remove(i);
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    adapter.invalidate();
                    break;
                }
            }
            result = found;
        }

        return result;
    }

    /**
     * 直接清除指定的缓存
     * @param adType   类型为 DGAdType
     * @param platform 类型为 DGAdPlatform
     * @param grade    类型为 long
     * @return result 类型为 boolean
     */
    public synchronized boolean invalidate(DGAdType adType, DGAdPlatform platform, long grade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return false;
        }

        // At most one adapter is removed. The method returns right after array.remove inside the
        // for-each loop, and continuing that loop would raise ConcurrentModificationException.
        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> array = entry.getValue();
            for (DGAdAdapter adapter : array) {
                // Here the adapter's grade is the first argument to gradeHitTest and the requested
                // grade the second.
                if (adapter.getPlatform() == platform && DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), grade)) {
                    DGAdLog.d("DGAdCacheDataBase invalidate: adapter.grade=%s by %d", adapter.getGrade(), grade);
                    array.remove(adapter);
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    adapter.invalidate();

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回排在最前的缓存并将其移除
     * @param adType   type 类型为 DGAdType
     * @param sdkId    类型为 String
     * @return adapter 类型为 DGAdAdapter
     */
    public synchronized DGAdAdapter popCache(DGAdType adType, String sdkId) {
        // A null sdkId is logged and gives null, as do an unknown type and an empty or missing
        // placement list.
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase popCache: sdkId is nil!");
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }

        ArrayList<DGAdAdapter> array = dict.get(sdkId);
        if (array == null || array.isEmpty()) {
            return null;
        }

        // Index 0 is the highest-priced adapter because pushCache re-sorts the list on every
        // insert. The adapter is removed and notified but not invalidated, since it is handed to
        // the caller.
        DGAdAdapter adapter = array.get(0);
        array.remove(0);
        DGAdLog.d("AdTag %s 展示 %s", adapter.getAdType(), adapter.getPlatformId());
        if (mListener != null) {
            mListener.onCacheDidRemove(this, adapter);
        }

        return adapter;
    }

    /**
     * Null comes back for a null sdkId or an empty type. For a missing or empty placement the
     * lookup result itself comes back, null or empty, so callers must handle both.
     */
    public synchronized ArrayList<DGAdAdapter> popAllCaches(DGAdType adType, String sdkId) {
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase popAllCaches: sdkId is nil!");
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }

        ArrayList<DGAdAdapter> array = dict.get(sdkId);
        if (array == null || array.isEmpty()) {
            return array;
        }

        // The whole placement entry is removed and the stored list itself is returned, not a copy.
        // The listener is told about each adapter in price order, and none of them is invalidated.
        dict.remove(sdkId);
        if (mListener != null) {
            for (int i=0; i<array.size(); ++i)
                mListener.onCacheDidRemove(this, array.get(i));
        }

        return array;
    }

    /**
     * 将缓存放入数据库
     * @param adapter 类型为 DGAdAdapter
     */
    public synchronized void pushCache(DGAdAdapter adapter) {
        // An adapter without a placement id is invalidated and dropped, and no insert is reported.
        if (adapter.sdkPlacementId() == null) {
            DGAdLog.e("DGAdCacheDataBase pushCache: adapter.sdkPlacementId() is nil!");
            adapter.invalidate();
            return;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adapter.getAdType());
        // dictForAdType returns null only when the type has no string form. In that case the
        // adapter is dropped without being invalidated and without notifying the listener.
        if (dict == null) {
            return ;
        }

        ArrayList<DGAdAdapter> array = dict.get(adapter.sdkPlacementId());
        if (array == null) {
            array = new ArrayList<DGAdAdapter>();
            dict.put(adapter.sdkPlacementId(), array);
        }

        array.add(adapter);
        // The list is re-sorted after each append. Example: [3.0, 1.0] plus 2.0 becomes [3.0, 1.0,
        // 2.0] and then [3.0, 2.0, 1.0]. Collections.sort is stable, so a new adapter tied in both
        // price and isSubs goes behind older ones, and popCache returns the older one first.
        if (array.size() > 1) {
            sort(array);
        }

        DGAdLog.d("AdTag %s 放入缓存 %s", adapter.getAdType(), adapter.getPlatformId());
        if (mListener != null) {
            // Called after the adapter is already in its list, so the listener sees it in queries.
            mListener.onCacheDidInsert(this, adapter);
        }
    }

    /**
     * 整理缓存，销毁过期缓存
     * @param adType type 类型为 DGAdType
     */
    public synchronized void refresh(DGAdType adType) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return ;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> array = entry.getValue();
            // An explicit iterator is used so that expired adapters can be removed while the loop
            // runs. Removing items keeps the remaining list in price order, and emptied lists stay
            // under their keys.
            Iterator invalid = array.iterator();
            while ( invalid.hasNext()) {
                DGAdAdapter adapter = (DGAdAdapter)invalid.next();
                if (adapter.isExpired()) {
                    DGAdLog.d("DGAdCacheDataBase refresh isExpired: %s %s", adapter.getPlatformId(), adapter.getAdType());
                    invalid.remove();
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    // The listener is told before invalidate runs, matching the order used by
                    // invalidate(adapter).
                    adapter.invalidate();
                }
            }
        }
    }

    /**
     * 输出缓存池中的内容
     * @param adType 类型为 DGAdType
     * @return 类型为 String
     */
    public synchronized String getDescription(DGAdType adType) {
        // Sorts the merged copy and prints each adapter as its platform id, a dollar sign and its
        // price to two decimals. Example: [idA$3.00, idB$1.50].
        ArrayList<DGAdAdapter> array = get(adType);
        sort(array);

        List<String> list= new ArrayList<>();
        for (DGAdAdapter adapter : array) {
            list.add(String.format("%s$%.2f",adapter.getPlatformId(), adapter.getPrice()));
        }

        return list.toString();
    }



    /**
     * Returns null only when adTypeToString gives null. Otherwise a missing inner map is created
     * and stored, so even read-only queries add keys. Callers must hold the instance lock and
     * check for both null and empty.
     */
    private Map<String, ArrayList<DGAdAdapter>> dictForAdType(DGAdType adType) {
        String type = DGAdConfig.adTypeToString(adType);
        if (type == null) {
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = mDataBase.get(type);
        if (dict == null) {
            dict = new HashMap<>();
            mDataBase.put(type, dict);
        }

        return dict;
    }

    /**
     * Returns the head of the placement's list without removing it. It takes no lock itself and
     * relies on the synchronized caller.
     */
    private DGAdAdapter cacheForAd(DGAdType adType, String sdkId) {
        if (sdkId == null) {
            DGAdLog.e("DGAdCacheDataBase cacheForAd: sdkId is nil!");
            return null;
        }

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }

        ArrayList<DGAdAdapter> array = dict.get(sdkId);
        if (array ==  null || array.isEmpty()) {
            return null;

        }
        return array.get(0);
    }

    /**
     * Concatenates every placement list of the type into a fresh list. Each segment is in price
     * order, but the segments follow HashMap iteration order.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType) {
        ArrayList<DGAdAdapter> result = new ArrayList<DGAdAdapter>();

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return result;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> a = entry.getValue();
            result.addAll(a);
        }

        return result;
    }


    /**
     * Keeps the adapters for which gradeHitTest passes, with the adapter's grade as the first
     * argument. The results are in the same order as get(adType).
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType, long grade) {
        ArrayList<DGAdAdapter> ret = new ArrayList<>();

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return ret;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> a = entry.getValue();
            for (DGAdAdapter adapter : a) {
                if (DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), grade)) {
                    ret.add(adapter);
                }
            }
        }

        return ret;
    }

    /**
     * platforms is read only once an adapter is examined, so a null list throws
     * NullPointerException only when the type holds adapters.
     */
    private ArrayList<DGAdAdapter> get(DGAdType adType,  ArrayList<String> platforms) {
        ArrayList<DGAdAdapter> ret = new ArrayList<DGAdAdapter>();

        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return ret;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> a = entry.getValue();
            for (DGAdAdapter adapter : a) {

                if (platforms.contains(adapter.getPlatformId())){
                    ret.add(adapter);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first match in iteration order. Within one placement that is the highest-priced
     * match, but across placements it need not be the highest price overall.
     */
    private DGAdAdapter get(DGAdType adType, DGAdPlatform platform, long grade) {
        Map<String, ArrayList<DGAdAdapter>> dict = dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, ArrayList<DGAdAdapter>> entry : dict.entrySet()) {
            ArrayList<DGAdAdapter> a = entry.getValue();
            for (DGAdAdapter adapter : a) {
                if (adapter.getPlatform() == platform && DGAdStrategy.gradeHitTest(adapter.getGrade().getValue(), grade)) {
                    return adapter;
                }
            }
        }

        return null;
    }


    /**
     * Both callbacks run inside the store's synchronized methods and receive this store. Removal
     * is reported for pops, explicit invalidations and expiry alike.
     */
    public interface DGAdCacheDataBaseListener {
        /// 插入新缓存
        void onCacheDidInsert(DGAdCacheDataBase cache, DGAdAdapter adapter);
        /// 删除缓存
        void onCacheDidRemove(DGAdCacheDataBase cache, DGAdAdapter adapter);
    }
}
