/*
 * Carries one cache event from cache code to the stat strategies: its type, creation time, tenant,
 * group, key and wrapper. The type is fixed at construction, and the constants below name the
 * recognised types. Of these, hit ratio counting reacts only to hit and missed.
 */
package com.mimelor.common.util.cache.stat;

import com.mimelor.common.util.cache.CacheWrapper;

import java.util.Date;

/**
 * <p>Title: 统计Event，用于封装发生的Cache Event</p>
 * <p>Description: 把缓存事件信息封装起来，供统计和写入日志使用。</p>
 *
 *
 */
public class StatEvent {



    /** 一次命中 */
    public static final String EVENT_TYPE_HIT = "hit";
    /** 一次失败 */
    public static final String EVENT_TYPE_MISSED = "missed";
    /** 一次Cache对象创建 */
    public static final String EVENT_TYPE_SET = "set";
    /** 一个Cache对象移除 */
    public static final String EVENT_TYPE_REMOVE = "remove";
    /**缓存对象刷新*/
    public static final String EVENT_TYPE_REFRESH = "refresh";


    private String type = null;

    private CacheWrapper wrapper = null;

    private Date eventTime = null;

    private String group = null;

    private String key = null;

    private String tenantId = null;

    public StatEvent(String type) {
        this.type = type;
        // The event time is taken when the object is built, not when a strategy processes it.
        this.eventTime = new Date();
    }

    public Date getEventTime() {
        return eventTime;
    }

    public String getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getType() {
        return type;
    }

    public CacheWrapper getWrapper() {
        return wrapper;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setWrapper(CacheWrapper wrapper) {
        this.wrapper = wrapper;
        // Setting a wrapper also overwrites the key with the string form of the wrapper's cache
        // key. A null wrapper leaves any earlier key in place.
        if (wrapper != null) {
            setKey(wrapper.getCacheKey().toString());
        }
    }
}
