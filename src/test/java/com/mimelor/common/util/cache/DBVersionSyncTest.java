/*
 * Setup selects DBVersionSynchronizer, binds the data sources and registers a fresh tenant on the
 * jdbc/exoa name; cleanup deletes the tenant and its cache_sync row. The test writes one key twice
 * and waits for its cache_sync row. It then runs the CacheVersionSynchronizer task by hand for
 * that tenant, once at the stored version and once after raising it.
 */
package com.mimelor.common.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.service.Task;
import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.SQLUtil;
import com.mimelor.test.TestDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Database version synchronisation for a tenant other than the default one: a change here raises
 * the key's version in cache_sync, and the polling task drops a copy whose version is older.
 */
public class DBVersionSyncTest {

    /**
     * The nanoTime suffixes make tenant and key unique per run, so a row left by an earlier run
     * cannot change the version read here.
     */
    private static final String TENANT = "dbsync-" + System.nanoTime();
    private static final String KEY = "k" + System.nanoTime();

    @BeforeClass
    public static void tenantWithDatabaseVersions() throws Exception {
        TestDatabase.useConfig("<cacheSynchronizer>com.mimelor.common.util.cache.DBVersionSynchronizer</cacheSynchronizer>");
        TestDatabase.bind(true);
        Tenant tenant = new Tenant();
        tenant.setTenantId(TENANT);
        tenant.setDbJndi("jdbc/exoa");
        SaasService.getInstance().insertTenant(tenant);
    }

    @AfterClass
    public static void removeTenant() throws Exception {
        SaasService.getInstance().deleteTenant(TENANT);
        // The test builds cache_sync keys from the group, then "_-_", then the cache key.
        TestDatabase.execute("exoa", "delete from cache_sync where cache_key = 'g_-_" + KEY + "'");
    }

    @Test
    public void changeRaisesTheVersionAndThePollDropsOlderCopies() throws Exception {
        CommonCache cache = CommonCache.getInstance();
        cache.setCache(TENANT, "g", KEY, "v1", "v1");
        cache.setCache(TENANT, "g", KEY, "v2", "v2");
        // The row may appear only after setCache returns, so the loop polls for it for up to about
        // five seconds.
        for (int i = 0; i < 50 && version() == null; i++) {
            Thread.sleep(100);
        }
        // Two setCache calls on one key leave the stored version at 1.
        assertEquals(new Integer(1), version());

        // This copy is at the stored version, so the poll keeps it.
        DBVersionSynchronizeHandler.markSynchronizeVersion(TENANT, "g", KEY, 1);
        poll();
        assertEquals("v2", cache.getCache(TENANT, "g", KEY));

        // Another instance raises the version: the poll drops the stale copy.
        TestDatabase.execute("exoa", "update cache_sync set sync_version = 2 where cache_key = 'g_-_" + KEY + "'");
        poll();
        assertNull(cache.getCache(TENANT, "g", KEY));
    }

    private static void poll() {
        // The task is built for the synchronizer class and run directly, so each poll happens at a
        // known point rather than on a timer.
        Task task = new Task("cache-sync", CacheVersionSynchronizer.class.getName());
        task.setTenantId(TENANT);
        task.run();
    }

    private static Integer version() throws Exception {
        List rows = SQLUtil.getInstance().query("select sync_version from cache_sync where cache_key = ?",
                new ArrayList(Arrays.asList(new Object[] { "g_-_" + KEY })));
        // This returns null while no row exists, which the wait loop uses as its signal.
        return rows.isEmpty() ? null : (Integer) ((Map) rows.get(0)).get("sync_version");
    }
}
