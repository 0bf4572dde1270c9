/*
 * Clear strategy that ranks wrappers by use count, so the less-used entry compares smaller and is
 * cleared first.
 */
package com.mimelor.common.util.cache.clear;

import com.mimelor.common.util.cache.CacheWrapper;

import java.util.Date;

/**
 * <p>Title: 缓存清除算法LU：最小使用频率算法</p>
 * <p>Description: 使用最少的对象优先清除</p>
 *
 **/
public class LeastUsedStrategy
    implements CacheClearStrategy {

    public LeastUsedStrategy() {

    }

    public int compare(CacheWrapper wrapper1, CacheWrapper wrapper2) {

        // Entries older than five minutes get 5 added to their use count. For example, 3 uses at
        // two minutes old scores 3, while 1 use at ten minutes old scores 6, so the newer entry is
        // cleared first.
        int startTimeSpan = 5 * 60 * 1000;

        int score1 = 0;
        int score2 = 0;

        Date now = new Date();

        if ( (now.getTime() - wrapper1.getCreateTime().getTime()) > startTimeSpan) {
            score1 = 5;
        }
        if ( (now.getTime() - wrapper2.getCreateTime().getTime()) > startTimeSpan) {
            score2 = 5;
        }

        int usedcount1 = wrapper1.getUsedCount() + score1;
        int usedcount2 = wrapper2.getUsedCount() + score2;

        return usedcount1 - usedcount2;
    }

    public String getName() {
        return "LU";
    }
}
