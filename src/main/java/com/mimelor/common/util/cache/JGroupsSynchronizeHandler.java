/*
 * Applies cache events that arrive from other cluster members to the local CommonCache, always
 * through setCacheWithoutEvent. A message is dropped if it is null, has no cache key, or names a
 * tenant not hosted locally. A CHANGED event stores the carried value, or null when only the key
 * was sent. An INITIALIZED event stores a value only when one was carried. REMOVED and REFRESHED
 * both set the entry to null, and unknown event types are ignored.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.OAConstant;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.CommonCache;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JGroupsSynchronizeHandler implements SynchronizeHandler {
    /**
     * True only when the system property named by OAConstant.DEBUG is exactly "true". It is read
     * once, when the class loads.
     */
    private static final boolean DEBUG = System.getProperty(OAConstant.DEBUG) == null ? 
			false : System.getProperty(OAConstant.DEBUG).equals("true");

    /**
     * False until setDefault is called; JGroupsSynchronizer sets it to true for the handler it
     * creates.
     */
    private boolean defaultHandler = false;
    /**
     * Matches any key at all, including the empty string, because every character is either a
     * digit or a non-digit.
     */
    private Pattern listenKey = Pattern.compile("(\\D|\\d)*");
    
    /**
     * Returns null as the group pattern instead of a pattern.
     */
    public Pattern getListenGroup() {
        return null;
    }

    public Pattern getListenKey() {
        return listenKey;
    }

    public boolean isDefault() {
        return defaultHandler;
    }

    public void setDefault(boolean defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public void synchronize(SynchronizeMessage message) {
        if (message == null) {
            return;
        }
        if (message.getCacheKey() == null) {
            return;
        }
        // If the tenant lookup throws, the map falls back to the default tenant alone. Messages
        // for that tenant still apply and all others are dropped.
        Map tenants = new HashMap();
        try {
            tenants = SaasService.getInstance().getLocalTenants();
        } catch (Exception e) {
            e.printStackTrace();
            Tenant t = SaasService.getDefaultTenant();
            tenants.put(t.getTenantId(), t);
        }
        // A message for a tenant not in the local map changes nothing; for example, tenant "t2"
        // missing locally means an early return.
        if (tenants.get(message.getTenantId()) == null) {
            return;
        }
        if (message.getEventType() == SynchronizeMessage.EVENT_TYPE_CHANGED) {
            // The flag tells whether the message carries the new value itself or only names the
            // key.
            if (message.isMessageAsValue()) {
                // 同步消息中包含缓存内容
                if (DEBUG) {
                    System.out.println("JGroupsSynchronizeHandler " +
                            "同步租户" + message.getTenantId() + " 的 " +
                            message.getGroupKey() + "缓存项" +
                            message.getCacheKey() + "的值。");
                }
                CommonCache.getInstance().setCacheWithoutEvent(
                        message.getTenantId(), message.getGroupKey(),
                        message.getCacheKey(), message.getMessage());
            } else {
                // 同步消息中仅包含缓存名
                if (DEBUG) {
                    System.out.println("JGroupsSynchronizeHandler " +
                            "刷新租户" + message.getTenantId() + " 的 " +
                            message.getGroupKey() + "缓存项" +
                            message.getCacheKey() + "的值。");
                }
                // Only the key was sent, so the local entry is set to null instead of taking a
                // value from the message.
                CommonCache.getInstance().setCacheWithoutEvent(
                        message.getTenantId(), message.getGroupKey(),
                        message.getCacheKey(), null);
            }
        } else if (message.getEventType() == SynchronizeMessage.EVENT_TYPE_INITIALIZED) {
            // An INITIALIZED event without a value has no else branch, so it leaves the local
            // cache unchanged.
            if (message.isMessageAsValue()) {
                // 同步消息中包含缓存内容
                if (DEBUG) {
                    System.out.println("JGroupsSynchronizeHandler " +
                            "初始化租户" + message.getTenantId() + " 的 " +
                            message.getGroupKey() + "缓存项" +
                            message.getCacheKey() + "的值。");
                }
                CommonCache.getInstance().setCacheWithoutEvent(
                        message.getTenantId(), message.getGroupKey(),
                        message.getCacheKey(), message.getMessage());
            }
        } else if (message.getEventType() == SynchronizeMessage.EVENT_TYPE_REMOVED
                || message.getEventType() == SynchronizeMessage.EVENT_TYPE_REFRESHED) {
            if (DEBUG) {
                System.out.println("JGroupsSynchronizeHandler " +
                        "移除租户" + message.getTenantId() + " 的 " +
                        message.getGroupKey() + "缓存项" +
                        message.getCacheKey() + "的值。");
            }
            // Removal and refresh are handled the same way: the local entry is set to null.
            CommonCache.getInstance().setCacheWithoutEvent(
                    message.getTenantId(), message.getGroupKey(),
                    message.getCacheKey(), null);
        }
    }
}
