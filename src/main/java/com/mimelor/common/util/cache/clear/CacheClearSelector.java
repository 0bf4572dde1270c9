/*
 * Chooses which cache entries to clear when a group holds more wrappers than its configured
 * capacity. select copies the wrappers and sorts the copy with a comparator that asks the group's
 * clear strategies in order. It then returns the first (size − capacity) entries, which are the
 * ones the strategies rank lowest. The caller's collection is only read, never reordered.
 */
package com.mimelor.common.util.cache.clear;

import com.mimelor.common.util.cache.CacheConfig;
import com.mimelor.common.util.cache.CacheWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: 缓存清除候选集选择器</p>
 * <p>Description: 缓存管理器利用配置的缓存策略，从缓存组中选择被清除的对象</p>
 *
 */
public class CacheClearSelector {

    private CacheClearSelector() {
    }

    /**
     * 根据模板集合和配置生成清除集合
     *
     * @param config 缓存组配置
     * @param wrappers 缓存对象的集合
     *
     * @return 需要被清除的缓存对象集合
     */
    public static List select(CacheConfig config, Collection wrappers) {
        List result = new ArrayList();

        // Null arguments, a negative capacity or an empty collection all give an empty list rather
        // than an exception.
        if (config == null || wrappers == null || config.getCapacity() < 0
            || wrappers.size() == 0) {
            return result;
        }

        // Nothing is cleared while the group is at or under capacity; for example, capacity 10
        // with 10 wrappers returns an empty list.
        if (config.getCapacity() >= wrappers.size()) {
            return result;
        }

        // Sorting a copy leaves the order of the passed collection untouched.
        List sortedwappers = new ArrayList();
        sortedwappers.addAll(wrappers);

        Collections.sort(sortedwappers,
                         new StrategyComparator(config.getClearStrategies()));

        // Example: 12 wrappers and capacity 10 give clearnum 2, so the two lowest-ranked wrappers
        // after sorting are returned.
        int clearnum = wrappers.size() - config.getCapacity();

        for (int i = 0; i < clearnum; i++) {
            result.add(sortedwappers.get(i));
        }
        return result;
    }

    private static class StrategyComparator
        implements Comparator {
        private List strategies = null;

        public StrategyComparator(List strategies) {
            this.strategies = strategies;
        }

        public int compare(Object arg0, Object arg1) {
            CacheWrapper w1 = null;
            CacheWrapper w2 = null;
            if (arg0 instanceof CacheWrapper) {
                w1 = (CacheWrapper) arg0;
            }
            if (arg1 instanceof CacheWrapper) {
                w2 = (CacheWrapper) arg1;
            }

            if (w1 == null && w2 == null) {
                return 0;
            }

            // Any element that is not a CacheWrapper sorts before real wrappers, so it lands in
            // the clear set first.
            if (w1 == null) {
                return -1;
            }
            if (w2 == null) {
                return 1;
            }

            if (strategies == null || strategies.size() == 0) {
                return 0;
            }
            int result = 0;

            // Strategies act as tie-breakers in list order: the first non-null strategy with a
            // nonzero answer decides, and if every one returns 0 the pair counts as equal.
            for (Iterator it = strategies.iterator(); it.hasNext(); ) {
                CacheClearStrategy strategy = (CacheClearStrategy) it.next();
                if (strategy == null) {
                    continue;
                }

                result = strategy.compare(w1, w2);
                if (result != 0) {
                    break;
                }
            }

            return result;

        }
    }

}
