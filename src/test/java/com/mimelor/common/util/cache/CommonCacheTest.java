/*
 * Tests CommonCache in standalone mode. Group g is configured to keep two entries and h three, as
 * the trimming test checks. Setup writes the config, binds the data sources and keeps one cache
 * instance shared by all tests, so each test uses its own group names. The tests cover per-tenant
 * storage and the scope of each refresh, FIFO ordering by creation time, trimming by the
 * background clear thread, and the hit-ratio log written under oapath.
 */
package com.mimelor.common.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimelor.common.saas.SaasService;
import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.cache.clear.FIFOStrategy;
import com.mimelor.test.TestDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommonCacheTest {

    /**
     * This is the root returned by useConfig; the daily cache log is looked for beneath it.
     */
    private static File oapath;
    private static CommonCache cache;

    @BeforeClass
    public static void standaloneCache() throws Exception {
        oapath = TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>\n"
                + "    <cacheConfig>g:2:FIFO;h:3:LU</cacheConfig>\n    <cacheStatInterval>200</cacheStatInterval>");
        TestDatabase.bind(false);
        cache = CommonCache.getInstance();
    }

    @Test
    public void valuesAreKeptPerTenantAndGroupUntilRefreshed() {
        String tenant = SaasService.getDefaultTenantId();
        cache.setCache("calls", "a", (Object) "1");
        cache.setCacheWithoutEvent("calls", "b", "2");
        // The five-argument form names the tenant first, so this entry stays out of the default
        // tenant's keys and group size.
        cache.setCache("other-tenant", "calls", "a", "elsewhere", "elsewhere");
        assertEquals("1", cache.getCache("calls", "a"));
        assertEquals("elsewhere", cache.getCache("other-tenant", "calls", "a"));
        assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), new HashSet(cache.getKeys("calls")));
        assertEquals(2, cache.getGroupSize(tenant, "calls"));

        // Refreshing one key keeps the group's other key. refreshGroup empties only the default
        // tenant's group. The no-argument refresh also clears other tenants.
        cache.refresh("calls", "a");
        assertNull(cache.getCache("calls", "a"));
        assertEquals("2", cache.getCache("calls", "b"));
        cache.refreshGroup("calls");
        assertEquals(0, cache.getGroupSize(tenant, "calls"));
        assertEquals("elsewhere", cache.getCache("other-tenant", "calls", "a"));
        assertTrue(Arrays.deepToString(cache.viewAllCache()).contains("elsewhere"));
        cache.refresh();
        assertNull(cache.getCache("other-tenant", "calls", "a"));
    }

    @Test
    public void firstInFirstOutHoldsForEntriesCreatedMonthsApart() throws Exception {
        CacheWrapper older = new CacheWrapper("t", "older", new Integer(1));
        CacheWrapper newer = new CacheWrapper("t", "newer", new Integer(2));
        Field created = CacheWrapper.class.getDeclaredField("createTime");
        created.setAccessible(true);
        // Reflection backdates older by 30 days because the constructor sets createTime itself.
        // The gap, 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, exceeds Integer.MAX_VALUE, and the
        // comparison must still put older first.
        created.set(older, new Date(newer.getCreateTime().getTime() - 30L * 24 * 3600 * 1000));
        assertTrue(new FIFOStrategy().compare(older, newer) < 0);
    }

    @Test
    public void groupsBeyondCapacityLoseTheOldestOrLeastUsed() throws Exception {
        for (int i = 1; i <= 3; i++) {
            awaitClearPasses();
            cache.setCache("g", "k" + i, (Object) ("v" + i));
            // The 30 ms pause gives k1, k2 and k3 distinct creation times, so FIFO has an order to
            // trim by.
            Thread.sleep(30);
        }
        // With room for two entries, adding k3 must leave k2 and k3, dropping k1, the oldest.
        waitForSize("g", 2);
        assertEquals(new HashSet(Arrays.asList(new String[] { "k2", "k3" })), new HashSet(cache.getKeys("g")));

        cache.setCache("h", "a", (Object) "1");
        cache.setCache("h", "b", (Object) "2");
        cache.setCache("h", "c", (Object) "3");
        // a, b and c are each read before d is added, and the assertion expects d, the one entry
        // never read, to be the one removed.
        cache.getCache("h", "a");
        cache.getCache("h", "b");
        cache.getCache("h", "c");
        awaitClearPasses();
        cache.setCache("h", "d", (Object) "4");
        waitForSize("h", 3);
        assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b", "c" })), new HashSet(cache.getKeys("h")));
    }

    @Test
    public void hitRatiosAreAppendedToTheDaysLog() throws Exception {
        cache.setCache("stat", "k", (Object) "v");
        cache.getCache("stat", "k");
        cache.getCache("stat", "missing");
        Date now = new Date();
        File log = new File(oapath, "logs/cacheLogs/" + new SimpleDateFormat("yyyyMM").format(now) + "/cacheLog_"
                + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        // One hit on k and one miss on "missing" give a ratio of 1 / 2 = 0.5.
        String expected = "<group name='stat' hit='1' missed='1'>0.5</group>";
        // The loop polls up to 50 times, 100 ms apart (about five seconds), for the statistics
        // pass to append the line.
        for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(expected));
    }

    /**
     * An insert made while a clear pass is still running is only trimmed by the pass that the next
     * insert starts, so each insert that must trigger a pass waits for the running one to end.
     */
    private static void awaitClearPasses() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The clear thread is matched by its simple class name, and join waits for it to
            // finish.
            if ("CacheClearThread".equals(thread.getClass().getSimpleName())) {
                thread.join();
            }
        }
    }

    private static void waitForSize(String group, int size) throws InterruptedException {
        // The loop checks up to 50 times, 50 ms apart (about 2.5 seconds), then asserts whatever
        // size remains.
        for (int i = 0; i < 50 && cache.getGroupSize(SaasService.getDefaultTenantId(), group) != size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, cache.getGroupSize(SaasService.getDefaultTenantId(), group));
    }
}
