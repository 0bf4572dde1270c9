package com.mimelor.common.util.cache.stat;

/**
 * 本地缓存统计策略。
 * 这是一个接口，表示一种策略，由它的实现基于不同的策略进行统计
 *
 */
public interface StatStrategy {

    /**
     * <p>收集一次统计事件</p>
     * @param event StatEvent:统计事件
     */
    void collect(StatEvent event);

    /**
     * <p>返回统计结果</p>
     */
    String getResult();

    /**
     * <p>重置统计</p>
     */
    void resetResult();

}
