package com.mimelor.common.util.cache.clear;

import com.mimelor.common.util.cache.CacheWrapper;

/**
 * Clearing follows ascending compare order, so the smaller wrapper is cleared first.
 */
public interface CacheClearStrategy {
    /**
     * <p>以实现策略来比较两个对象大小</p>
     *
     * @param wrapper1 缓存包装模板
     * @param wrapper2 缓存包装模板
     * @return 0表示两者相同，大于0表示w1比w2重要，小于0表示w2比w1重要，较小者优先被清除
     */
    int compare(CacheWrapper wrapper1, CacheWrapper wrapper2);

    /**
     * <p>返回实现类的名称</p>
     *
     * @return 返回清除策略名称
     */
    String getName();
}
