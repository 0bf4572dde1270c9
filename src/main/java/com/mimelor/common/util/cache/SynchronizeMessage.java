/*
 * A serializable value object that one cluster member sends to the others to describe a single
 * cache event. It carries the tenant, the cache group, the key, the event type, a sender id and an
 * optional payload. The messageAsValue flag tells receivers whether the payload is the new cache
 * value or whether only the key was sent. JGroupsSynchronizer turns the whole object into bytes
 * with Util.objectToByteBuffer and rebuilds it on the receiving side, so every field, the payload
 * included, has to be serializable.
 */
package com.mimelor.common.util.cache;

import java.io.Serializable;

/**
 * 同步消息体
 */
public class SynchronizeMessage implements Serializable {

    /**
     * Fixed so that a message serialized on one node deserializes on another. Nodes whose class
     * has a different value cannot read each other's messages, and receive prints the failure.
     */
    private static final long serialVersionUID = 4977541819976371043L;

    /**
     * 缓存初始化
     */
    public static final int EVENT_TYPE_INITIALIZED = 0;

    /**
     * 缓存被修改
     */
    public static final int EVENT_TYPE_CHANGED = 1;

    /**
     * 缓存项被移除
     */
    public static final int EVENT_TYPE_REMOVED = 2;
    
    /**
     * JGroupsSynchronizeHandler treats this the same as EVENT_TYPE_REMOVED.
     */
    public static final int EVENT_TYPE_REFRESHED = 3;

    /**
     * 租户识别
     */
    private String tenantId = null;

    /**
     * 缓存组名称
     */
    private String groupKey = "";

    /**
     * 缓存项的键名
     */
    private String cacheKey = null;

    /**
     * 缓存事件类型,取值为EVENT_TYPE_XXX之一
     */
    private int eventType = EVENT_TYPE_INITIALIZED;

    /**
     * 消息来源识别
     */
    private String senderId = null;

    /**
     * 同步消息体
     */
    private Serializable message = null;

    /**
     * When true, message holds the cache value and receivers store it. When false, receivers set
     * the key to null.
     */
    private boolean messageAsValue = false;

    /**
     * 获取缓存项的键名
     * 
     * @return
     */
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * 获取缓存事件类型,取值为EVENT_TYPE_XXX之一
     * 
     * @return
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * 获取缓存组名称
     * 
     * @return
     */
    public String getGroupKey() {
        return groupKey;
    }

    /**
     * 获取同步消息体
     * 
     * @return
     */
    public Serializable getMessage() {
        return message;
    }

    /**
     * 获取消息来源识别
     * 
     * @return
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * 获取租户识别
     * 
     * @return
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * 判断同步消息中是否包含缓存内容
     * 
     * @return
     */
    public boolean isMessageAsValue() {
        return messageAsValue;
    }

    /**
     * 设置缓存项的键名
     * 
     * @param string
     */
    public void setCacheKey(String string) {
        cacheKey = string;
    }

    /**
     * 设置缓存事件类型,取值为EVENT_TYPE_XXX之一
     * 
     * @param i
     */
    public void setEventType(int i) {
        // There is no range check: a value outside 0 to 3 is stored, shown as "unknown" by
        // toString and ignored by JGroupsSynchronizeHandler.
        eventType = i;
    }

    /**
     * 设置缓存组名称
     * 
     * @param string
     */
    public void setGroupKey(String string) {
        // A null group becomes "", so setGroupKey(null) followed by getGroupKey() gives "".
        if (string == null) {
            groupKey = "";
        } else {
            groupKey = string;
        }
    }

    /**
     * 设置同步消息体
     * 
     * @param object
     */
    public void setMessage(Serializable object) {
        // The payload is serialized along with the message, so any part of it that cannot be
        // serialized makes startSynchronize fail, and that error is printed.
        message = object;
    }

    /**
     * 设置同步消息中是否包含缓存内容
     * 
     * @param b
     */
    public void setMessageAsValue(boolean b) {
        messageAsValue = b;
    }

    /**
     * 设置消息来源识别
     * 
     * @param string
     */
    public void setSenderId(String string) {
        senderId = string;
    }

    /**
     * 设置租户识别
     * 
     * @param string
     */
    public void setTenantId(String string) {
        tenantId = string;
    }

    /**
     * Builds a one-line summary. For example, tenant t1, group g, key k, CHANGED, no sender, value
     * "v" and messageAsValue set give "tenantId = t1; group = g; key = k; event_type = changed;
     * sender = null; messageAsValue message_body = v".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("tenantId = ").append(getTenantId()).append("; ");
        if (getGroupKey() == null) {
            buf.append("group = (自管理缓存); ");
        } else {
            buf.append("group = ").append(getGroupKey()).append("; ");
        }
        buf.append("key = ").append(getCacheKey()).append("; ");

        buf.append("event_type = ");
        switch (getEventType()) {
        case EVENT_TYPE_CHANGED:
            buf.append("changed; ");
            break;
        case EVENT_TYPE_INITIALIZED:
            buf.append("initialized; ");
            break;
        case EVENT_TYPE_REMOVED:
            buf.append("removed; ");
            break;
        case EVENT_TYPE_REFRESHED:
            buf.append("refreshed; ");
            break;
        default:
            buf.append("unknown; ");
        }

        buf.append("sender = ").append(getSenderId()).append(";");
        if (isMessageAsValue()) {
            buf.append(" messageAsValue ");
        }
        buf.append("message_body = ");
        if (getMessage() == null) {
            buf.append("null");
        } else {
            // Uses the payload's own toString, so the length of the output depends on the payload.
            buf.append(getMessage().toString());
        }
        return buf.toString();
    }
}
