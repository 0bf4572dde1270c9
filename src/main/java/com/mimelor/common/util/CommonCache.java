/*
 * Keeps an in-memory cache split first by tenant and then by group, and broadcasts local changes
 * through a pluggable Synchronizer so other cluster instances can apply them. One lazily created
 * instance owns nested Hashtables (tenant, then group, then key to CacheWrapper), per-tenant group
 * and default configs, and a table of groups waiting for eviction. Inserting a new key marks its
 * group and starts a background thread that asks CacheClearSelector which entries to drop.
 * Incoming messages enter through startSynchronize, which filters them and passes them to an
 * ordered handler list with default handlers last. Reads, writes and refreshes each report a
 * StatEvent to a StatCollector.
 */
package com.mimelor.common.util;

import com.mimelor.common.OAConstant;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.cache.CacheConfig;
import com.mimelor.common.util.cache.CacheWrapper;
import com.mimelor.common.util.cache.SynchronizeHandler;
import com.mimelor.common.util.cache.SynchronizeMessage;
import com.mimelor.common.util.cache.Synchronizer;
import com.mimelor.common.util.cache.clear.CacheClearSelector;
import com.mimelor.common.util.cache.stat.StatCollector;
import com.mimelor.common.util.cache.stat.StatEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 缓存框架。 提供按租户、缓存组对普通对象进行缓存的能力，并可在集群中的各实例间同步缓存的变化。
 * 使用时，首先调用getCache方法从缓存中获取信息。如果缓存中没有，getCache方法将返回null，此时需要自行获取信息，
 * 然后调用setCache方法将其缓存。 当数据发生变化时，调用refresh或refreshGroup方法清除缓存中已有的数据。
 */
public class CommonCache
{

    /**
     * Read once when the class loads; only the exact string "true" turns on the console tracing
     * used throughout this class.
     */
    private final static boolean debug = System.getProperty(OAConstant.DEBUG) != null && System.getProperty(OAConstant.DEBUG).equals("true");

    /**
     * Lazily filled by getInstance; the constructor is private, so every caller shares this one
     * object and its tables.
     */
    private static CommonCache instance = null;

    /**
     * 一级缓冲：三层的哈希表，第一层依租户ID分多个缓存间，第二层依缓存分组分多个缓存分组，第三层为某一特定缓存分组的缓存对象数据。
     */
    private Hashtable tenantCaches = null;
    /**
     * 各租户的缓存组配置信息。
     */
    private Hashtable groupConfigs = null;
    /**
     * 各租户的默认缓存配置信息。
     */
    private Hashtable defaultConfigs = null;

    /**
     * 一级缓冲的同步器，用于同步集群间的缓存数据的更改。
     */
    private Synchronizer synchronizer = null;

    /**
     * The eviction worker; markPending replaces it with a new thread whenever it is null or has
     * already finished its single pass.
     */
    private CacheClearThread clearThread = null;

    /**
     * Maps tenant ID to a Hashtable whose keys are the group names waiting for eviction. The clear
     * thread swaps this reference for a fresh table, so it is reassigned rather than only mutated.
     */
    private Hashtable pendingClears = null;

    /**
     * Ordered so that non-default handlers sit at the front and default handlers at the back,
     * which startSynchronize relies on to try the default handler only after every specific one.
     */
    private List handlers = new Vector();

    private StatCollector statCollector = null;

    /**
     * Set to a new GUID in the constructor and stamped as sender ID on every outgoing message, so
     * startSynchronize can recognise and skip this instance's own broadcasts.
     */
    private String instanceId = "";

    private CommonCache()
    {

        // The ID must exist before any message is built, so it is generated first.
        instanceId = new GUIDGenerator().getGUID();

        groupConfigs = new Hashtable();
        tenantCaches = new Hashtable();
        pendingClears = new Hashtable();
        defaultConfigs = new Hashtable();

        String synchronizerClassName = "com.mimelor.common.util.cache.JGroupsSynchronizer";

        // The same configuration key names both the synchronizer class and standalone mode, so the
        // value "standalone" disables loading and isStandalone reads this same key on every call.
        synchronizerClassName = ConfigHelper.fastGetConfig(SaasService.getDefaultTenant(), "common", "cacheSynchronizer", synchronizerClassName);

        try
        {

            if (isStandalone())
            {
                System.out.println("缓存框架进入单机模式，将不进行缓存同步。");
            }
            else
            {
                // If the class cannot be loaded or instantiated, the catch below only prints the
                // error and synchronizer stays null; every send later checks for null, so the
                // cache keeps working locally without cluster sync.
                setSynchronizer((Synchronizer) Class.forName(synchronizerClassName).newInstance());
            }

        }
        catch (Exception e)
        {
            System.out.println("初始化缓存同步器[" + synchronizerClassName + "]时发生错误：");
            e.printStackTrace();
        }

        // Created last and never null afterwards; every cache operation passes events to it
        // without a null check.
        statCollector = new StatCollector();

    }

    /**
     * Returns the group table for a tenant, creating and storing an empty one on first use, so
     * even a lookup for an unknown tenant leaves an empty entry behind. A null tenant ID maps to
     * the default tenant.
     */
    private Hashtable getTenantCache(String tenantId)
    {
        if (tenantId == null)
        {
            tenantId = SaasService.getDefaultTenantId();
        }
        Hashtable tenantCache = (Hashtable) tenantCaches.get(tenantId);
        if (tenantCache == null)
        {
            tenantCache = new Hashtable();
            tenantCaches.put(tenantId, tenantCache);
        }
        return tenantCache;
    }

    /**
     * Records a tenant and group for later eviction and makes sure a clear thread is running to
     * process it.
     */
    private void markPending(String tenantId, String group)
    {
        if (group == null)
        {
            group = "";
        }
        // Unlike getTenantCache, an empty tenant ID is also mapped to the default tenant here, so
        // eviction marks for "" and for the default tenant end up under the same key.
        if (tenantId == null || "".equals(tenantId))
        {
            tenantId = SaasService.getDefaultTenantId();
        }
        Hashtable pendingGroups = getPendingGroups(tenantId);

        // The table is used as a set: putting the same group twice keeps one entry, so repeated
        // inserts into one group queue it only once.
        pendingGroups.put(group, group);

        // A finished thread cannot be restarted, so a new one is built. Groups marked while a
        // thread is still alive stay in the table and are processed by the next thread started
        // after a later insert.
        if (clearThread == null || !clearThread.isAlive())
        {
            clearThread = new CacheClearThread(this);
            clearThread.start();
        }

    }

    /**
     * 取得指定租户的缓存组配置。未初始化时，将创建并载入该租户的缓存组配置。
     * 
     * @return 可用的Hashtable
     */
    private Hashtable getGroupConfigs(String tenantId)
    {
        if (tenantId == null)
        {
            tenantId = SaasService.getDefaultTenantId();
        }

        // 未初始化时，进行初始化
        Hashtable groupConfig = (Hashtable) groupConfigs.get(tenantId);
        if (groupConfig == null)
        {
            groupConfig = new Hashtable();
            groupConfigs.put(tenantId, groupConfig);
            // The empty table is stored before loading on purpose: loadGroupConfigs calls back
            // into this method, which then finds the stored table instead of recursing again, and
            // fills it in place.
            loadGroupConfigs(tenantId);
        }

        return groupConfig;
    }

    /**
     * 取得指定租户的缓存默认配置。未初始化时，将从配置中解析。
     * 
     * @return 可用的CacheConfig
     */
    private CacheConfig getDefaultConfig(String tenantId)
    {

        if (tenantId == null)
        {
            tenantId = SaasService.getDefaultTenantId();
        }

        // 未初始化时，进行初始化
        CacheConfig defaultConfig = (CacheConfig) defaultConfigs.get(tenantId);
        if (defaultConfig == null)
        {
            // The fallback string is used when no "defaultCacheConfig" is configured; the parsed
            // result is cached per tenant, so later configuration changes are not picked up.
            defaultConfig = CacheConfig.parse(ConfigHelper.fastGetConfig("common", "defaultCacheConfig", "default:50:LU,FIFO"));
            defaultConfigs.put(tenantId, defaultConfig);
        }

        return defaultConfig;
    }

    /**
     * Fills the tenant's group config table from the "cacheConfig" setting, a list of entries
     * separated by ";", each parsed by CacheConfig.parse and stored under its group key. For
     * example "a;b" yields two parse attempts, and an entry that parses to null is skipped. When
     * the setting is null or empty the table stays empty and getConfig falls back to the default
     * config.
     */
    private void loadGroupConfigs(String tenantId)
    {

        /**
         * 载入指定租户的缓存配置信息
         */

        CacheConfig defaultConfig = getDefaultConfig(tenantId);

        if (debug)
        {
            System.out.println("租户" + tenantId + "的默认缓存组配置：" + defaultConfig.toString());
        }

        String groupConfigStr = ConfigHelper.fastGetConfig("common", "cacheConfig");

        CacheConfig groupConfig = null;

        // Resolves to the table that getGroupConfigs has just stored, so entries put here become
        // visible to getConfig immediately.
        Hashtable vGroupConfigs = getGroupConfigs(tenantId);

        if (groupConfigStr != null && !"".equals(groupConfigStr))
        {
            String[] configs = groupConfigStr.split(";");
            for (int i = 0; i < configs.length; i++)
            {
                if ((groupConfig = CacheConfig.parse(configs[i])) != null)
                {
                    vGroupConfigs.put(groupConfig.getGroupKey(), groupConfig);
                    if (debug)
                    {
                        System.out.println("租户" + tenantId + "的缓存组配置：" + groupConfig.toString());
                    }
                }
            }
        }
    }

    /**
     * Null maps to "" here, not to the default tenant, because callers such as markPending have
     * already normalised the ID.
     */
    private Hashtable getPendingGroups(String tenantId)
    {
        if (tenantId == null)
        {
            tenantId = "";
        }
        Hashtable pendingGroups = (Hashtable) pendingClears.get(tenantId);
        if (pendingGroups == null)
        {
            pendingGroups = new Hashtable();
            pendingClears.put(tenantId, pendingGroups);
        }
        return pendingGroups;
    }

    /**
     * 将同步的处理对象加入处理器序列。 如果这个处理对象不是缺省处理对象，则它将被置于首位；缺省处理对象将被加到序列的末尾。
     * 如果所有非缺省处理器均不处理来自其他实例的同步请求，则由缺省处理器最后处理该同步请求。
     * 
     * @param handler
     *            SynchronizeHandler
     */
    public void addSynchronizeHandler(SynchronizeHandler handler)
    {
        // Null is ignored so the list never contains a null that startSynchronize would have to
        // skip.
        if (handler == null)
        {
            return;
        }
        if (handler.isDefault())
        {
            // Default handlers are appended, so with A and then B added as non-default and D as
            // default the list reads B, A, D.
            handlers.add(handler);
        }
        else
        {
            /**
             * 非缺省处理器应插载首位。同时，已在其中的缺省处理器不应该变动位置，且不能拦截非缺省处理器。
             */

            handlers.add(0, handler);
        }
    }

    /**
     * Only raises the stop flags on the clear thread and the stat collector; it does not wait for
     * either to finish and does not touch cached data.
     */
    public void cleanUp()
    {
        if (clearThread != null)
        {
            clearThread.setStop(true);
        }

        statCollector.setStop(true);

    }

    /**
     * 取得缓存对象。 当不能根据缓存组和键获得对象时，返回null。
     * 
     * @param key
     *            缓存对象的键。
     * @return 缓存对象。
     */
    public Object getCache(String key)
    {
        // The empty string is the group used by every call that does not name one, and null groups
        // are normalised to it as well.
        return getCache("", key);
    }

    /**
     * 取得缓存对象。 当不能根据缓存组和键获得对象时，返回null。
     * 
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @return 缓存对象。
     */
    public Object getCache(String group, String key)
    {
        // Resolves the tenant from SaasService's current tenant at call time, so the same call
        // reads different tables for different tenants.
        return getCache(SaasService.getCurrentTenant().getTenantId(), group, key);
    }

    /**
     * 取得缓存对象。 当不能根据缓存组和键获得对象时，返回null。
     * 
     * @param tenantId
     *            租户ID。
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @return 缓存对象。
     */
    public Object getCache(String tenantId, String group, String key)
    {
        if (group == null)
        {
            group = "";
        }
        // Creates the tenant's table if missing, so a read can grow tenantCaches.
        Hashtable vCache = getTenantCache(tenantId);
        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        // A missing group returns null without a StatEvent, whereas a missing key in an existing
        // group is reported as "missed" below.
        if (cacheGroup == null)
        {
            return null;
        }

        CacheWrapper wrapper = (CacheWrapper) cacheGroup.get(key);

        if (wrapper == null)
        {
            StatEvent event = new StatEvent("missed");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);
            statCollector.collect(event);
            return null;
        }
        else
        {
            StatEvent event = new StatEvent("hit");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);
            event.setWrapper(wrapper);
            statCollector.collect(event);

            // Returns the wrapped value through getCacheValue, unlike viewAllCache, which reads
            // entries with peekCacheValue.
            return wrapper.getCacheValue();
        }
    }

    /**
     * Looks up the group-specific config, loading the tenant's configs on first use, and falls
     * back to the tenant default when the group has none, so the result is not null unless the
     * default parse returns null.
     */
    public CacheConfig getConfig(String tenantId, String group)
    {
        Hashtable groupConfig = getGroupConfigs(tenantId);

        CacheConfig config = (CacheConfig) groupConfig.get(group);

        if (config == null)
        {
            config = getDefaultConfig(tenantId);
        }
        return config;
    }

    /**
     * Counts the entries currently held in one group; a group never written, or dropped by
     * refreshGroup, reports 0.
     */
    public int getGroupSize(String tenantId, String group)
    {
        if (tenantId == null)
        {
            tenantId = SaasService.getDefaultTenantId();
        }
        if (group == null)
        {
            group = "";
        }
        Hashtable vCache = getTenantCache(tenantId);
        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        if (cacheGroup == null)
        {
            return 0;
        }
        else
        {
            return cacheGroup.size();
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot each construct an instance and a
     * synchronizer.
     */
    public static synchronized CommonCache getInstance()
    {
        if (instance == null)
        {
            instance = new CommonCache();
        }
        return instance;
    }

    public String getInstanceId()
    {
        return this.instanceId;
    }

    /**
     * Returns a new list copied from the current tenant's group keys, so callers can iterate or
     * change it without affecting the cache.
     */
    public List getKeys(String group)
    {
        if (group == null)
        {
            group = "";
        }
        Hashtable vCache = getTenantCache(SaasService.getCurrentTenant().getTenantId());
        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        List keySet = new ArrayList();
        if (cacheGroup == null)
        {
            return keySet;
        }

        keySet.addAll(cacheGroup.keySet());

        return keySet;
    }

    public Synchronizer getSynchronizer()
    {
        return synchronizer;
    }

    /**
     * 判断缓存框架是否进入了单机模式。
     * 
     * @return 当单机模式为真；否则为假。
     */
    public boolean isStandalone()
    {
        // Evaluated from configuration on every call rather than cached, so each send and receive
        // rechecks the mode.
        return "standalone".equals(ConfigHelper.fastGetConfig(SaasService.getDefaultTenant(), "common", "cacheSynchronizer", "com.mimelor.common.util.cache.JGroupsSynchronizer"));
    }

    /**
     * 清除所有租户的缓存。
     */
    public void refresh()
    {

        // Clears every tenant's groups at once, including configs-free data only; group configs,
        // defaults and pending eviction marks are kept.
        tenantCaches.clear();

        // The message carries neither tenant, group nor key; a receiver treats a REFRESHED message
        // with null cache key and null group key as "clear everything".
        SynchronizeMessage message = new SynchronizeMessage();
        message.setSenderId(getInstanceId());
        message.setEventType(SynchronizeMessage.EVENT_TYPE_REFRESHED);

        // 非单机模式时通知其他实例
        if (!isStandalone())
        {
            if (synchronizer != null)
            {
                synchronizer.startSynchronize(message);
            }
        }

        StatEvent event = new StatEvent("refresh");
        statCollector.collect(event);

        if (debug)
        {
            System.out.println("清空所有缓存内容。");
        }
    }

    /**
     * 刷新缓存对象。传入的key将从当前系统租户的缓存中被删除。
     * 必须注意到，在被刷新后的缓存中，将仍然存有缓存组。因此，当缓存组不会再被使用时，应该使用refreshGroup方法。
     * 
     * @param key
     *            需要被刷新的缓存元素的键。
     */
    public void refresh(String key)
    {
        refresh("", key);
    }

    /**
     * 刷新缓存对象。传入的key将从当前系统租户的缓存中被删除。
     * 必须注意到，在被刷新后的缓存中，将仍然存有缓存组。因此，当缓存组不会再被使用时，应该使用refreshGroup方法。
     * 
     * @param group
     *            需要被刷新缓存组的标识键。
     * @param key
     *            需要被刷新的缓存元素的键。
     */
    public void refresh(String group, String key)
    {
        refresh(SaasService.getCurrentTenant().getTenantId(), group, key);
    }

    /**
     * 刷新缓存对象。传入的key将从缓存中被删除。
     * 必须注意到，在被刷新后的缓存中，将仍然存有缓存组。因此，当缓存组不会再被使用时，应该使用refreshGroup方法。
     * 
     * @param tenantId
     *            租户ID。
     * @param group
     *            需要被刷新缓存组的标识键。
     * @param key
     *            需要被刷新的缓存元素的键。
     */
    public void refresh(String tenantId, String group, String key)
    {
        // A null key is ignored without any message or StatEvent.
        if (key == null)
        {
            return;
        }
        if (group == null)
        {
            group = "";
        }
        Hashtable vCache = getTenantCache(tenantId);
        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        // When the group does not exist nothing is removed, and the method returns before sending
        // any message or recording a refresh event.
        if (cacheGroup == null)
        {
            return;
        }
        cacheGroup.remove(key);

        // Only the key is removed while the group table stays in place; receivers handle this
        // REFRESHED message through their handlers because it has a cache key.
        if (synchronizer != null)
        {

            SynchronizeMessage message = new SynchronizeMessage();
            message.setSenderId(getInstanceId());
            message.setTenantId(tenantId);
            message.setGroupKey(group);
            message.setCacheKey(key);
            message.setEventType(SynchronizeMessage.EVENT_TYPE_REFRESHED);

            // 非单机模式时通知其他实例
            if (!isStandalone())
            {
                if (synchronizer != null)
                {
                    synchronizer.startSynchronize(message);
                }
            }
        }

        StatEvent event = new StatEvent("refresh");
        event.setTenantId(tenantId);
        event.setGroup(group);
        event.setKey(key);
        statCollector.collect(event);

        if (debug)
        {
            System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 被清除。");
        }
    }

    /**
     * 刷新指定缓存组中的所有缓存信息。该缓存组将在被刷新后，一同从缓存中删除。
     * 
     * @param group
     *            需要被刷新缓存组的标识键。
     */
    public void refreshGroup(String group)
    {
        refreshGroup(SaasService.getCurrentTenant().getTenantId(), group);
    }

    /**
     * 刷新指定缓存组中的所有缓存信息。该缓存组将在被刷新后，一同从缓存中删除。
     * 
     * @param tenantId
     *            租户ID。
     * @param group
     *            需要被刷新缓存组的标识键。
     */
    public void refreshGroup(String tenantId, String group)
    {
        // Drops the whole group table, so a later setCache recreates it with a fresh config
        // lookup. A null group is passed straight to Hashtable.remove without normalising to "".
        Hashtable vCache = getTenantCache(tenantId);
        vCache.remove(group);

        // No cache key is set, so receivers remove the named group directly in startSynchronize
        // instead of passing the message to handlers.
        SynchronizeMessage message = new SynchronizeMessage();
        message.setSenderId(getInstanceId());
        message.setEventType(SynchronizeMessage.EVENT_TYPE_REFRESHED);
        message.setTenantId(tenantId);
        message.setGroupKey(group);

        // 非单机模式时通知其他实例
        if (!isStandalone())
        {
            if (synchronizer != null)
            {
                synchronizer.startSynchronize(message);
            }
        }

        StatEvent event = new StatEvent("refresh");
        event.setTenantId(tenantId);
        event.setGroup(group);
        statCollector.collect(event);

        if (debug)
        {
            System.out.println("清空所有缓存内容。");
        }
    }

    /**
     * 从处理器序列中删除同步处理器。
     * 
     * @param handler
     *            SynchronizeHandler
     */
    public void removeSynchronizeHandler(SynchronizeHandler handler)
    {
        if (handler == null)
        {
            return;
        }
        handlers.remove(handler);
    }

    /**
     * 将对象放到默认的缓存中，同时将其作为持久化信息。 此方法能自动判断所传入的对象是否支持持久化，
     * 如果不能，则同步消息中不携带持久化信息。
     * 
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     */
    public void setCache(String key, Object cacheValue)
    {
        Tenant cuTenant = SaasService.getCurrentTenant();
        // Serializable values double as their own serial form; other values are sent with a null
        // payload.
        if (cacheValue instanceof Serializable)
        {
            setCache(cuTenant.getTenantId(), "", key, cacheValue, (Serializable) cacheValue);
        }
        else
        {
            setCache(cuTenant.getTenantId(), "", key, cacheValue, null);
        }
    }

    /**
     * 将对象放到默认的缓存中。如果缓存对象为空，则从缓存中移除该键。
     * 
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     * @param serialValue
     *            持久化的信息。
     */
    public void setCache(String key, Object cacheValue, Serializable serialValue)
    {
        setCache(SaasService.getCurrentTenant().getTenantId(), "", key, cacheValue, serialValue);
    }

    /**
     * 将对象放到默认的缓存中，同时将其作为持久化信息。 此方法能自动判断所传入的对象是否支持持久化，
     * 如果不能，则同步消息中不携带持久化信息。
     * 
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     */
    public void setCache(String group, String key, Object cacheValue)
    {
        // Same selection as the two-argument form, but for a named group.
        if (cacheValue instanceof Serializable)
        {
            setCache(group, key, cacheValue, (Serializable) cacheValue);
        }
        else
        {
            setCache(group, key, cacheValue, null);
        }
    }

    /**
     * 将对象放到默认的缓存中。如果缓存对象为空，则从缓存中移除该键。
     * 
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     * @param serialValue
     *            持久化信息。
     */
    public void setCache(String group, String key, Object cacheValue, Serializable serialValue)
    {
        setCache(SaasService.getCurrentTenant().getTenantId(), group, key, cacheValue, serialValue);
    }

    /**
     * 将对象放到缓存中，并将持久化信息随同步消息通知其他实例。如果缓存对象为空，则从缓存中移除该键。
     * 
     * @param tenantId
     *            租户ID。
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     * @param serialValue
     *            需要按照指定方式持久化的信息。
     */
    public void setCache(String tenantId, String group, String key, Object cacheValue, Serializable serialValue)
    {
        // Null keys are dropped before any table or message is created.
        if (key == null)
        {
            return;
        }
        if (group == null)
        {
            group = "";
        }
        // The message is built before the store so it can be completed with the event type chosen
        // below.
        Hashtable vCache = getTenantCache(tenantId);

        SynchronizeMessage message = new SynchronizeMessage();
        message.setSenderId(getInstanceId());
        message.setTenantId(tenantId);
        message.setGroupKey(group);
        message.setCacheKey(key);

        // Set even for removals, in which case it only carries whatever the caller passed.
        message.setMessage(serialValue);

        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        if (cacheGroup == null)
        {
            CacheConfig config = getConfig(tenantId, group);
            // The config capacity sets the Hashtable's initial capacity only; the group can grow
            // beyond it, and the clear thread is what trims entries.
            cacheGroup = new Hashtable(config.getCapacity());
            vCache.put(group, cacheGroup);
        }

        StatEvent event = null;

        // A null value means removal: the key is removed, and receivers get a REMOVED event.
        if (cacheValue == null)
        {
            cacheGroup.remove(key);

            event = new StatEvent("remove");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);

            message.setEventType(SynchronizeMessage.EVENT_TYPE_REMOVED);
            if (debug)
            {
                System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 被维护性移除。");
            }
        }
        else
        {
            // 当cacheValue与serialValue相等时，才将message的messageAsValue置为true
            // 这将使得通知的接收方尝试直接将message转型为cacheValue
            if (cacheValue.equals(serialValue))
            {
                // When the single-value setCache overloads pass a Serializable value as its own
                // serial form, equals holds and this flag is set.
                message.setMessageAsValue(true);
            }

            // Checked before the put so that overwriting an existing key reports CHANGED and a new
            // key reports INITIALIZED.
            boolean changed = cacheGroup.get(key) != null;

            CacheWrapper wrapper = new CacheWrapper(tenantId, key, cacheValue);
            cacheGroup.put(key, wrapper);

            event = new StatEvent("set");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);
            event.setWrapper(wrapper);

            if (changed)
            {
                message.setEventType(SynchronizeMessage.EVENT_TYPE_CHANGED);
                if (debug)
                {
                    System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 的值被维护性更新。");
                }
            }
            else
            {
                message.setEventType(SynchronizeMessage.EVENT_TYPE_INITIALIZED);
                if (debug)
                {
                    System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 的值被维护性插入。");
                }
                // Only new keys queue the group for eviction, since only they can make the group
                // grow.
                markPending(tenantId, group);
            }
        }

        // 非单机模式时通知其他实例
        if (!isStandalone())
        {
            if (synchronizer != null)
            {
                synchronizer.startSynchronize(message);
            }
        }

        // Exactly one of "remove" or "set" events is recorded per call, after the message has been
        // sent.
        statCollector.collect(event);

    }

    /**
     * 将对象放到默认的缓存中。在此方法被调用时，缓存不会向集群中的其他实例发出通知。
     * 
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     */
    public void setCacheWithoutEvent(String group, String key, Object cacheValue)
    {
        setCacheWithoutEvent(SaasService.getCurrentTenant().getTenantId(), group, key, cacheValue);
    }

    /**
     * 将对象放到默认的缓存中。在此方法被调用时，缓存不会向集群中的其他实例发出通知。
     * 
     * @param tenantId
     *            租户的ID。
     * @param group
     *            缓存组的标识键。
     * @param key
     *            缓存对象的键。
     * @param cacheValue
     *            需要被缓存的对象。
     */
    public void setCacheWithoutEvent(String tenantId, String group, String key, Object cacheValue)
    {
        // Mirrors the five-argument setCache but builds no SynchronizeMessage, which makes it the
        // path used by the clear thread and suitable for applying changes received from other
        // instances.
        if (key == null)
        {
            return;
        }
        if (group == null)
        {
            group = "";
        }
        Hashtable vCache = getTenantCache(tenantId);
        Hashtable cacheGroup = (Hashtable) vCache.get(group);
        if (cacheGroup == null)
        {
            CacheConfig config = getConfig(tenantId, group);
            cacheGroup = new Hashtable(config.getCapacity());
            vCache.put(group, cacheGroup);
        }

        // Removing here never calls markPending, so evictions made by the clear thread through
        // this path do not queue further clears.
        if (cacheValue == null)
        {
            cacheGroup.remove(key);

            StatEvent event = new StatEvent("remove");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);

            statCollector.collect(event);

            if (debug)
            {
                System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 被移除。");
            }
        }
        else
        {
            // Decides whether the group is queued for eviction: only a key that was absent
            // triggers markPending.
            boolean changed = cacheGroup.get(key) != null;

            CacheWrapper wrapper = new CacheWrapper(tenantId, key, cacheValue);

            cacheGroup.put(key, wrapper);

            StatEvent event = new StatEvent("set");
            event.setTenantId(tenantId);
            event.setGroup(group);
            event.setKey(key);
            event.setWrapper(wrapper);

            statCollector.collect(event);

            if (changed)
            {
                if (debug)
                {
                    System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 的值发生改变。");
                }
            }
            else
            {
                if (debug)
                {
                    System.out.println("租户" + tenantId + "的" + group + "缓存 " + key + " 的值初始化完成。");
                }
                markPending(tenantId, group);
            }
        }

    }

    /**
     * Replaces the synchronizer and its default handler. A null argument leaves the current
     * synchronizer in place.
     */
    public void setSynchronizer(Synchronizer synchronizer)
    {
        if (synchronizer == null)
        {
            return;
        }
        if (this.synchronizer != null)
        {
            // The old default handler is taken out first so that only the current synchronizer's
            // default handler remains in the list.
            removeSynchronizeHandler(this.synchronizer.getDefaultSynchronizeHandler());
        }
        this.synchronizer = synchronizer;

        SynchronizeHandler defaultHandler = this.synchronizer.getDefaultSynchronizeHandler();
        // Marking the handler as default before adding it is what makes addSynchronizeHandler
        // append it at the end rather than insert it at the front.
        defaultHandler.setDefault(true);

        // 将缺省同步处理器加入到列表的最后位置。这样它将最后处理不能被其他处理器处理的同步请求。
        addSynchronizeHandler(defaultHandler);
    }

    /**
     * 在接收到来自同一个集群或进行广播的其他实例（非本实例）的一级缓冲修改请求时，应通过此方法实现一级缓冲的同步。
     * 并不是所有的缓存处理器都会处理来自外部的同步请求。是否处理某种同步请求取决于处理器的类型。
     * 
     * @param message
     *            同步消息。
     */
    public void startSynchronize(SynchronizeMessage message)
    {
        if (message == null)
        {
            return;
        }
        // Messages without a cache key are handled only when they refresh a group or all caches.
        if (message.getCacheKey() == null && message.getEventType() != SynchronizeMessage.EVENT_TYPE_REFRESHED)
        {
            // For example a REMOVED or CHANGED message with no cache key is dropped here, before
            // any debug output.
            return;
        }

        if (debug)
        {
            if (getInstanceId().equals(message.getSenderId()))
            {
                System.out.println("接受到本实例发出的缓存同步事件:" + message.toString() + "。事件已忽略。");
            }
            else
            {
                System.out.print("接受到缓存同步事件:" + message.toString());
                if (isStandalone())
                {
                    System.out.println(" 。由于缓存框架处于单机模式，该事件将被忽略。");
                }
                else
                {
                    System.out.println();
                }
            }

        }

        // In standalone mode received messages are ignored even if a synchronizer delivers them.
        if (isStandalone())
        {
            return;
        }

        // 来自该实例的事件不予理睬
        if (getInstanceId().equals(message.getSenderId()))
        {
            // Own messages carry this instance's ID as sender and are skipped, because the change
            // has already been applied locally.
            return;
        }

        // 不处理当前实例不存在的租户
        // 如果本地服务器ID为空，不对租户过滤。
        // 如果消息的租户ID为空值或者为默认租户，则不需要检查当前实例是否包含指定租户。
        if (SaasService.getInstance().getLocalServerId() != null && message.getTenantId() != null && !SaasService.getDefaultTenantId().equals(message.getTenantId()) && !"".equals(message.getTenantId()) && SaasService.getInstance().getLocalTenants().get(message.getTenantId()) == null)
        {
            // Dropped only when all hold: a local server ID exists, the tenant ID is non-null,
            // non-empty and not the default tenant, and the tenant is absent from the local
            // tenants map.
            return;
        }

        // refreshGroup names a group and the no-argument refresh names none.
        if (message.getCacheKey() == null)
        {
            // A null group key comes from the no-argument refresh and clears all tenants;
            // otherwise only that group is dropped from the tenant table, with a null tenant ID
            // mapping to the default tenant.
            if (message.getGroupKey() == null)
            {
                tenantCaches.clear();
            }
            else
            {
                getTenantCache(message.getTenantId()).remove(message.getGroupKey());
            }
            return;
        }

        // handled records whether any handler has already synchronized this message, which decides
        // if the default handler still runs.
        SynchronizeHandler handler = null;
        boolean handled = false;

        /*
         * 将其交由 handlers处理，只要能处理该消息的handler进行处理。 如果没有缺省handler之外的
         * handler处理，则由缺省handler处理
         */
        for (int i = 0; i < handlers.size(); i++)
        {
            handler = (SynchronizeHandler) handlers.get(i);
            try
            {
                // With list B, A, D where A matches and succeeds, handled becomes true and the
                // default D is skipped; if neither B nor A matches, D runs.
                if (handled && handler.isDefault())
                {
                    continue;
                }

                // Non-default handlers must match both their group pattern, when one is set, and
                // their key pattern against the whole value; several non-default handlers can all
                // process one message.
                if (!handler.isDefault())
                {

                    /*
                     * 缺省处理器无需匹配监听的缓存组和键。
                     */

                    if (handler.getListenGroup() != null && !handler.getListenGroup().matcher(message.getGroupKey()).matches())
                    {
                        continue;
                    }

                    if (!handler.getListenKey().matcher(message.getCacheKey()).matches())
                    {
                        continue;
                    }
                }

                handler.synchronize(message);
                // Set only after synchronize returns normally, so a handler that throws does not
                // stop the default handler from running.
                handled = true;
            }
            catch (Exception e)
            {
                // Each handler's failure is printed and the loop continues with the next handler.
                System.out.println("缓存同步器[" + handler.getClass().getName() + "]处理同步事件时发生错误。");
                System.out.println("事件信息：" + message.toString());
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds a snapshot as nested pairs: each row is a tenant ID with an array of group rows, and
     * each group row is a group key with an array of key and value pairs.
     */
    public Object[][] viewAllCache()
    {
        List keys = new ArrayList();
        keys.addAll(tenantCaches.keySet());

        // Keys are copied into lists first so that the array sizes match the number of entries
        // iterated.
        Object[][] result = new Object[keys.size()][2];

        for (int i = 0; i < keys.size(); i++)
        {
            Object key = keys.get(i);
            result[i][0] = key;

            Hashtable tenantCache = (Hashtable) tenantCaches.get(key);

            List tenantGroupKeys = new ArrayList();
            tenantGroupKeys.addAll(tenantCache.keySet());

            Object[][] tenantGroups = new Object[tenantGroupKeys.size()][2];

            result[i][1] = tenantGroups;

            for (int j = 0; j < tenantGroupKeys.size(); j++)
            {
                Object tenantGroupKey = tenantGroupKeys.get(j);

                tenantGroups[j][0] = tenantGroupKey;

                Hashtable tenantGroup = (Hashtable) tenantCache.get(tenantGroupKey);

                List tenantGroupEntryValues = new ArrayList();
                tenantGroupEntryValues.addAll(tenantGroup.values());

                Object[][] tenantGroupEntries = new Object[tenantGroupEntryValues.size()][2];

                tenantGroups[j][1] = tenantGroupEntries;

                for (int k = 0; k < tenantGroupEntryValues.size(); k++)
                {
                    CacheWrapper value = (CacheWrapper) tenantGroupEntryValues.get(k);

                    if (value != null)
                    {
                        tenantGroupEntries[k][0] = value.getCacheKey();
                        // peekCacheValue is used here instead of the getCacheValue used by
                        // getCache; null wrappers leave both cells of their row null.
                        tenantGroupEntries[k][1] = value.peekCacheValue();
                    }
                }
            }
        }

        return result;
    }

    /**
     * One pass of eviction over every group queued by markPending; the thread ends after the pass.
     */
    private static class CacheClearThread extends Thread
    {
        private boolean stop;
        private final CommonCache owner;

        CacheClearThread(CommonCache owner)
        {
            this.owner = owner;
            stop = false;
        }

        /**
         * Takes a snapshot of pending groups and evicts entries chosen by CacheClearSelector. For
         * example, if tenant T has groups "a" and "b" marked, both are checked against their
         * configs, and a group already removed by refreshGroup is skipped.
         */
        public void run()
        {
            Hashtable currentClears = null;

            currentClears = owner.pendingClears;
            // Swapping in a new table means marks added during this pass go into the new table and
            // are not lost or read half-way through this loop.
            owner.pendingClears = new Hashtable();

            for (Iterator iter = currentClears.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry tenantEntry = (Map.Entry) iter.next();
                String tenantId = (String) tenantEntry.getKey();
                Map pendingGroups = (Map) tenantEntry.getValue();

                Iterator iterator = pendingGroups.keySet().iterator();
                String group = null;
                Hashtable vCache = null;
                Hashtable cacheGroup = null;
                while (iterator.hasNext())
                {
                    group = (String) iterator.next();

                    // Goes through getTenantCache, so a tenant missing from the cache gets an
                    // empty table and its groups are skipped below.
                    vCache = owner.getTenantCache(tenantId);
                    cacheGroup = (Hashtable) vCache.get(group);

                    if (cacheGroup != null)
                    {

                        CacheConfig config = owner.getConfig(tenantId, group);
                        // The selector gets the group's own config, or the tenant default, and the
                        // live collection of wrappers, and returns the wrappers to remove.
                        List pendingClears = CacheClearSelector.select(config, cacheGroup.values());

                        if (debug)
                        {
                            System.out.println("租户" + tenantId + "的缓存组 " + group + " 待清除缓存对象共 " + pendingClears.size() + " 个。");
                        }

                        Iterator iter1 = pendingClears.iterator();
                        CacheWrapper wrapper = null;

                        while (iter1.hasNext())
                        {
                            wrapper = (CacheWrapper) iter1.next();
                            if (wrapper == null)
                            {
                                continue;
                            }
                            // Removal goes through setCacheWithoutEvent, so evictions are recorded
                            // as "remove" stat events but are not broadcast to other instances.
                            owner.setCacheWithoutEvent(tenantId, group, (String) wrapper.getCacheKey(), null);

                            if (debug)
                            {
                                System.out.println("租户" + tenantId + "的缓存组 " + group + " 清除缓存对象：" + wrapper.getCacheKey());
                            }
                        }

                    }
                }

            }
        }

        /**
         * Only stores the flag; the pass in run does not read it.
         */
        public void setStop(boolean stop)
        {
            this.stop = stop;
        }

    }
}
