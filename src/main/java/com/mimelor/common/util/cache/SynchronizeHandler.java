package com.mimelor.common.util.cache;

import java.util.regex.Pattern;

/**
 * 机群同步事件处理器
 */
public interface SynchronizeHandler {
    /**
     * 该同步事件处理器监听的组名
     * 
     * @return Pattern
     */
    Pattern getListenGroup();

    /**
     * 该同步事件处理器监听的键名
     * 
     * @return Pattern
     */
    Pattern getListenKey();

    /**
     * 判断该同步事件处理器是否为缺省同步事件处理器
     * 
     * @return boolean
     */
    boolean isDefault();

    /**
     * 设置该同步事件处理器是否为缺省同步事件处理器
     * 
     * @param d
     *            boolean
     */
    void setDefault(boolean d);

    /**
     * 用于处理具体的同步工作。
     * 
     * @param msg
     *            com.mimelor.common.util.cache.SynchronizeMessage
     */
    void synchronize(SynchronizeMessage msg);
}
