package com.mimelor.common.util.cache;

/**
 * 机群缓存同步器
 */
public interface Synchronizer {
    /**
     * 获取缺省同步事件处理器
     * 
     * @return com.mimelor.common.util.cache.SynchronizeHandler
     */
    SynchronizeHandler getDefaultSynchronizeHandler();

    /**
     * 发送同步信息
     * 
     * @param message com.mimelor.common.util.cache.SynchronizeMessage
     */
    void startSynchronize(SynchronizeMessage message);
}
