/*
 * Clear strategy that ranks wrappers by creation time, so older entries compare smaller and are
 * picked for clearing before newer ones.
 */
package com.mimelor.common.util.cache.clear;

import com.mimelor.common.util.cache.CacheWrapper;

/**
 * <p>Title: 缓存清除策略：先进先出算法</p>
 * <p>Description: 清除最先进入缓存的对象</p>
 *
 **/
public class FIFOStrategy
    implements CacheClearStrategy {

    public FIFOStrategy() {
    }

    public int compare(CacheWrapper wrapper1, CacheWrapper wrapper2) {
        return wrapper1.getCreateTime().compareTo(wrapper2.getCreateTime());
    }

    public String getName() {
        return "FIFO";
    }
}
