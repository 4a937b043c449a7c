/*
 * Keeps a process-wide cache of loaded ad adapters, grouped first by ad type and then by network
 * unit id, with each unit's list kept sorted so its best-paying adapter sits at index 0. Adapters
 * enter through pushCache and leave through pop, the invalidate methods or refresh, and each
 * insert or removal is reported to the optional Listener while the instance lock is held. The has,
 * get and count families all reduce to one scan over every unit list of a type, filtered by a subs
 * flag, a grade mask and a platform mask, where null or zero means that criterion is ignored. All
 * state lives in one EnumMap reached through the instance returned by getInstance.
 */
package com.ixnotia.admediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DGAdCacheDataBase {

    /**
     * Created lazily on the first getInstance call, which holds the class lock so only one
     * instance is ever made.
     */
    private static DGAdCacheDataBase mInstance = null;
    /**
     * Optional; while null, inserts and removals happen without any callback.
     */
    private Listener mListener = null;

    // 广告类型 - 同 network unit id 缓存
    private EnumMap<DGAdType, Map<String, ArrayList<DGAdAdapter>>> mDataBase = new EnumMap<>(DGAdType.class);

    public static synchronized DGAdCacheDataBase getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdCacheDataBase();
        }
        return mInstance;
    }

    /**
     * Sorts in place by price times discount, highest first; a price of 2.0 with discount 0.5
     * scores 1.0 and so ranks below a price of 1.5 with discount 1.0. Lists of zero or one element
     * are returned untouched.
     */
    public static void sort(final ArrayList<DGAdAdapter> objects) {
        if (objects.size() < 2) {
            return;
        }
        Collections.sort(objects, new Comparator<DGAdAdapter>() {

            // Highest discounted price first; on a tie, non-subs adapters come first
            @Override
            public int compare(DGAdAdapter o1, DGAdAdapter o2) {
                double p1 = o1.getPrice() * o1.getDiscount();
                double p2 = o2.getPrice() * o2.getDiscount();
                if (p1 > p2) {
                    return -1;
                } else if (p1 < p2) {
                    return 1;
                } else {
                    // Tie on discounted price: a non-subs adapter wins over a subs one; full ties
                    // compare equal and keep their order.
                    return Boolean.compare(o1.isSubs(), o2.isSubs());
                }
            }
        });
    }


    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * True when the given unit holds at least one adapter; a null unit id logs an error and yields
     * false.
     */
    public synchronized boolean has(DGAdType adType, String networkUnitId) {
        return cacheForAd(adType, networkUnitId) != null;
    }

    /**
     * Each has, get and count overload forwards to the shared filter with 0 for an unused mask and
     * null for an unused subs flag, which the filter treats as match-anything.
     */
    public synchronized boolean has(DGAdType adType) {
        return _has(adType, 0, 0, null);
    }

    public synchronized boolean has(final DGAdType adType, final Boolean subs) {
        return _has(adType, 0, 0, subs);
    }

    public synchronized boolean hasPlatforms(final DGAdType adType, final long platforms) {
        return _has(adType, platforms, 0, null);
    }

    public synchronized boolean hasGrades(final DGAdType adType, final long grades) {
        return _has(adType, 0, grades, null);
    }

    public synchronized boolean has(final DGAdType adType, final long grades, final Boolean subs) {
        return _has(adType, 0, grades, subs);
    }

    public synchronized boolean has(final DGAdType adType, final long platforms, final long grades) {
        return _has(adType, platforms, grades, null);
    }

    /**
     * The platform's value is used as a one-platform mask. Matches are collected unit by unit in
     * hash-map order and are only sorted within each unit, so the adapter returned is the best of
     * whichever unit is visited first, not necessarily the best overall; null when nothing
     * matches.
     */
    public synchronized DGAdAdapter get(DGAdType adType, final DGAdPlatform platform, final long grades) {
        ArrayList<DGAdAdapter> array = _get(adType, platform.getValue(), grades, null);
        return array.isEmpty() ? null : array.get(0);
    }

    public synchronized ArrayList<DGAdAdapter> get(DGAdType adType) {
        return _get(adType, 0, 0, null);
    }

    public synchronized ArrayList<DGAdAdapter> get(DGAdType adType, final Boolean subs) {
        return _get(adType, 0, 0, subs);
    }

    public synchronized ArrayList<DGAdAdapter> getPlatforms(DGAdType adType, final long platforms) {
        return _get(adType, platforms, 0, null);
    }

    public synchronized ArrayList<DGAdAdapter> getGrades(DGAdType adType, final long grades) {
        return _get(adType, 0, grades, null);
    }

    public synchronized ArrayList<DGAdAdapter> get(DGAdType adType, final long grades, final Boolean subs) {
        return _get(adType, 0, grades, subs);
    }

    public synchronized ArrayList<DGAdAdapter> get(DGAdType adType, final long platforms, final long grades) {
        return _get(adType, platforms, grades, null);
    }

    public synchronized int count(DGAdType adType) {
        return _count(adType, 0, 0, null);
    }

    public synchronized int count(DGAdType adType, final long grades) {
        return _count(adType, 0, grades, null);
    }

    /**
     * Compares the raw price, not price times discount, and counts only strictly greater prices,
     * so an adapter priced exactly at the threshold is left out.
     */
    public synchronized int countHigher(DGAdType adType, final double price) {
        return _get(adType, new Filter() {
            @Override
            public boolean hit(DGAdAdapter adapter) {
                return adapter.getPrice() > price;
            }
        }).size();
    }

    public synchronized int count(final DGAdType adType, final long platforms, final long grades, final Boolean subs) {
        return _count(adType, platforms, grades, subs);
    }

    /**
     * Adapters without a network unit id are not cached: the exception is recorded, the adapter is
     * invalidated and the listener is not called.
     */
    public synchronized void pushCache(DGAdAdapter adapter) {
        if (adapter.getNetworkUnitId() == null) {
            DGAdSetting.recordException("networkUnitId is null");
            adapter.invalidate();
            return;
        }
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adapter.getAdType());
        if (dict == null) {
            return;
        }
        ArrayList<DGAdAdapter> cacheArray = dict.get(adapter.getNetworkUnitId());
        if (cacheArray == null) {
            cacheArray = new ArrayList<>();
            dict.put(adapter.getNetworkUnitId(), cacheArray);
        }

        // Appending and then sorting keeps the list ordered; because the sort is stable, a
        // newcomer that fully ties an existing adapter lands behind it.
        cacheArray.add(adapter);
        sort(cacheArray);
        DGAdLog.d("AdTag %s 放入缓存 %s", adapter.getAdType(), adapter.getPlatformId());
        if (mListener != null) {
            mListener.onCacheDidInsert(this, adapter);
        }
    }

    /**
     * Gathers every unit's adapters of this type and sorts the combined copy, so unlike get with a
     * platform this returns the best discounted price across all units.
     */
    public synchronized DGAdAdapter top(DGAdType adType) {
        ArrayList<DGAdAdapter> adapters = get(adType);
        if (adapters.isEmpty()) {
            return null;
        }
        sort(adapters);
        return adapters.get(0);
    }

    /**
     * Removes only this exact instance, matched by identity rather than equals, from its unit
     * list, notifying the listener before invalidating it; returns false if it was not cached.
     */
    public synchronized boolean invalidate(DGAdAdapter adapter) {
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adapter.getAdType());
        if (dict == null || dict.isEmpty()) {
            return false;
        }
        ArrayList<DGAdAdapter> list = dict.get(adapter.getNetworkUnitId());
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == adapter) {
                    list.remove(i);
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
     * Drops the whole unit entry from the map first, then notifies and invalidates every adapter
     * that was in it.
     */
    public synchronized void invalidate(DGAdType adType, String networkUnitId) {
        if (networkUnitId == null) {
            return;
        }
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return;
        }

        ArrayList<DGAdAdapter> list = dict.get(networkUnitId);
        if (list != null && !list.isEmpty()) {
            dict.remove(networkUnitId);
            for (DGAdAdapter adapter : list) {
                if (mListener != null) {
                    mListener.onCacheDidRemove(this, adapter);
                }
                adapter.invalidate();
            }
        }
    }

    /**
     * Takes the head of the unit's sorted list, its best discounted price, and reports the removal
     * but does not invalidate the adapter, leaving it usable by the caller. Null for a null id or
     * an empty unit.
     */
    public synchronized DGAdAdapter pop(DGAdType adType, String networkUnitId) {
        if (networkUnitId == null) {
            return null;
        }
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }
        DGAdAdapter adapter = null;
        ArrayList<DGAdAdapter> cacheArray = dict.get(networkUnitId);
        if (cacheArray != null && !cacheArray.isEmpty()) {
            adapter = cacheArray.get(0);
            cacheArray.remove(0);
            DGAdLog.d("AdTag %s 取出 %s", adapter.getAdType(), adapter.getPlatformId());
            if (mListener != null) {
                mListener.onCacheDidRemove(this, adapter);
            }
        }
        return adapter;
    }

    /**
     * Removes expired adapters through the iterator, so the list can shrink mid-loop without a
     * ConcurrentModificationException; unit entries left empty stay in the map.
     */
    public synchronized void refresh(DGAdType adType) {
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, ArrayList<DGAdAdapter>>> iter = dict.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ArrayList<DGAdAdapter>> entry = iter.next();
            ArrayList<DGAdAdapter> adapters = entry.getValue();
            Iterator<DGAdAdapter> iterator = adapters.iterator();
            while (iterator.hasNext()) {
                DGAdAdapter adapter = iterator.next();
                if (adapter.isExpired()) {
                    DGAdLog.d("DGAdCacheDataBase refresh isExpired: %s %s", adapter.getPlatformId(), adapter.getAdType());
                    iterator.remove();
                    if (mListener != null) {
                        mListener.onCacheDidRemove(this, adapter);
                    }
                    adapter.invalidate();
                }
            }
        }
    }

    /**
     * Builds text such as [x$1.23, y$0.50], ordered by discounted price, though each entry shows
     * the raw price to two decimals; the lock is taken only inside get, which returns a new list
     * that this method then sorts.
     */
    public String getDescription(DGAdType adType) {
        ArrayList<DGAdAdapter> adapters = get(adType);
        sort(adapters);
        List<String> result = new ArrayList<>();
        for (DGAdAdapter adapter : adapters) {
            result.add(String.format("%s$%.2f", adapter.getPlatformId(), adapter.getPrice()));
        }
        return result.toString();
    }

    /**
     * Creates and stores an empty map the first time a type is looked up, so the result is never
     * null and even read-only queries add the type to the map.
     */
    private Map<String, ArrayList<DGAdAdapter>> dictForAdType(DGAdType adType) {
        Map<String, ArrayList<DGAdAdapter>> map = mDataBase.get(adType);
        if (map == null) {
            map = new HashMap<>();
            mDataBase.put(adType, map);
        }
        return map;
    }

    /**
     * Returns the head of the unit's list, its top adapter, or null when the id is null or the
     * unit holds nothing.
     */
    private DGAdAdapter cacheForAd(DGAdType adType, String networkUnitId) {
        if (networkUnitId == null) {
            DGAdLog.e("DGAdCacheDataBase cacheForAd: sdkId is nil!");
            return null;
        }
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adType);
        if (dict == null || dict.isEmpty()) {
            return null;
        }
        ArrayList<DGAdAdapter> cacheArray = dict.get(networkUnitId);
        if (cacheArray == null || cacheArray.isEmpty()) {
            return null;
        }
        return cacheArray.get(0);
    }

    private boolean _has(final DGAdType adType, final long platforms, final long grades, @Nullable final Boolean subs) {
        return _has(adType, new Filter() {
            @Override
            public boolean hit(DGAdAdapter adapter) {
                // A null subs flag skips the subs check and a zero mask skips its own check; for a
                // nonzero mask the adapter's grade or platform decides whether it is hit.
                return (subs == null || adapter.isSubs() == subs) &&
                        (0 == grades || adapter.getGrade().isHit(grades)) &&
                        (0 == platforms || adapter.getPlatform().isPlatformHit(platforms));
            }
        });
    }

    /**
     * Stops at the first adapter the filter accepts, so answering a yes-or-no query does not build
     * the full match list.
     */
    private boolean _has(final DGAdType adType, @NonNull Filter filter) {
        Map<String, ArrayList<DGAdAdapter>> map = dictForAdType(adType);
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, ArrayList<DGAdAdapter>>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<DGAdAdapter> cacheArray = it.next().getValue();
                for (DGAdAdapter adapter : cacheArray) {
                    if (filter.hit(adapter)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ArrayList<DGAdAdapter> _get(final DGAdType adType, final long platforms, final long grades, @Nullable final Boolean subs) {
        return _get(adType, new Filter() {
            @Override
            public boolean hit(DGAdAdapter adapter) {
                return (subs == null || adapter.isSubs() == subs) &&
                        (0 == grades || adapter.getGrade().isHit(grades)) &&
                        (0 == platforms || adapter.getPlatform().isPlatformHit(platforms));
            }
        });
    }

    /**
     * Returns a new list, empty when nothing matches, so callers may sort or change it without
     * reordering the cache's own unit lists.
     */
    private ArrayList<DGAdAdapter> _get(final DGAdType adType, @NonNull Filter filter) {
        ArrayList<DGAdAdapter> result = new ArrayList<>();
        Map<String, ArrayList<DGAdAdapter>> dict = this.dictForAdType(adType);
        if (dict != null && !dict.isEmpty()) {
            Iterator<Map.Entry<String, ArrayList<DGAdAdapter>>> it = dict.entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<DGAdAdapter> cacheArray = it.next().getValue();
                for (DGAdAdapter ad : cacheArray) {
                    if (filter.hit(ad)) {
                        result.add(ad);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts by building the full match list and taking its size.
     */
    private int _count(DGAdType adType, long platforms, long grades, Boolean subs) {
        return _get(adType, platforms, grades, subs).size();
    }

    /**
     * Callbacks run inside the synchronized cache methods on the caller's thread with the instance
     * lock held; in invalidate and refresh the removal callback fires before the adapter is
     * invalidated.
     */
    public interface Listener {
        void onCacheDidInsert(DGAdCacheDataBase db, DGAdAdapter adapter);

        void onCacheDidRemove(DGAdCacheDataBase db, DGAdAdapter adapter);
    }

    /**
     * Predicate that _has and _get apply to each cached adapter of one type.
     */
    public interface Filter {
        boolean hit(DGAdAdapter adapter);
    }

}
