/*
 * Checks that the tenant held in TenantTokenHolder for the current thread decides which database
 * is reached by SQLUtil, its transactions, ConnectionPoolMgr and the DynamicDataSource bean. A
 * second tenant is stored with data source jdbc/exoa2, bound next to the default. Each test sets
 * that tenant on the thread, acts, clears it, and confirms which database got the rows through
 * current_database() or direct queries. Rows written to exoa2 are removed afterwards through
 * TestDatabase.
 */
package com.mimelor.common.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimelor.common.base.BaseDao;
import com.mimelor.common.db.ConnectionPoolMgr;
import com.mimelor.common.servicelocator.web.ServiceLocator;
import com.mimelor.common.util.SQLUtil;
import com.mimelor.exoa.factory.ExoaBeanFactory;
import com.mimelor.test.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A second tenant whose data source, jdbc/exoa2, is the exoa2 database of db/setup.sh. */
public class TenantRoutingTest {

    private static final Tenant TENANT = new Tenant();
    /**
     * A direct DataSource for exoa2, used both for the JNDI binding and as a routing target.
     */
    private static DataSource exoa2 = TestDatabase.dataSource("exoa2");

    @BeforeClass
    public static void secondTenant() throws Exception {
        TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>");
        // bind(true) turns SaaS on, and the chained call binds jdbc/exoa2 as well.
        TestDatabase.bind(true).bind("jdbc/exoa2", exoa2);
        TENANT.setTenantId("routed-" + System.nanoTime());
        TENANT.setDbJndi("jdbc/exoa2");
        SaasService.getInstance().insertTenant(TENANT);
    }

    @AfterClass
    public static void removeTenant() throws Exception {
        // Clears the thread's tenant before deleting, so the deletion and any later work on this
        // thread use the default tenant.
        TenantTokenHolder.putTenant(null);
        SaasService.getInstance().deleteTenant(TENANT.getTenantId());
    }

    @Test
    public void sqlUtilReadsAndWritesTheThreadsTenantDatabase() throws Exception {
        int id = (int) (System.nanoTime() % 1000000000);
        Map row = new HashMap();
        row.put("option_id", new Integer(id));
        row.put("name", "routed");
        // From here on, SQLUtil calls on this thread work against exoa2.
        TenantTokenHolder.putTenant(TENANT);
        SQLUtil.getInstance().insert("mv_option_list", row);
        assertEquals(1, SQLUtil.getInstance().queryRecordCount("select count(*) from mv_option_list where option_id = " + id, null));
        TenantTokenHolder.putTenant(null);
        // With the tenant cleared, the same count runs on exoa and finds nothing.
        assertEquals(0, SQLUtil.getInstance().queryRecordCount("select count(*) from mv_option_list where option_id = " + id, null));
        TestDatabase.execute("exoa2", "delete from mv_option_list where option_id = " + id);
    }

    @Test
    public void transactionsAndDaosWithTheirOwnDataSourceReachTheTenantsDatabase() throws Exception {
        int id = (int) (System.nanoTime() % 1000000000);
        Map row = new HashMap();
        row.put("option_id", new Integer(id));
        TenantTokenHolder.putTenant(TENANT);
        SQLUtil util = SQLUtil.getInstance();
        // The transaction is begun and ended while the tenant is set, and the row is then found in
        // exoa2 by a direct query.
        util.beginTransaction();
        util.insert("mv_option_list", row);
        util.endTransaction();
        TenantTokenHolder.putTenant(null);
        assertEquals(String.valueOf(id), TestDatabase.value("exoa2", "select option_id from mv_option_list where option_id = " + id));
        boolean listed = false;
        // A BaseDao given jdbc/exoa2 explicitly reads exoa2 even with no tenant on the thread. A
        // page size of 100000 lets one page cover the table.
        for (Object read : new BaseDao("mv_option_list", "option_id", "jdbc/exoa2").getPageList(1, 100000)) {
            // option_id comes back as an Integer, so the id is compared boxed.
            listed |= new Integer(id).equals(((Map) read).get("option_id"));
        }
        assertTrue(listed);
        TestDatabase.execute("exoa2", "delete from mv_option_list where option_id = " + id);

        // A tenant whose data source is not bound fails, rather than reaching the default database.
        Tenant unbound = new Tenant();
        unbound.setDbJndi("jdbc/unbound");
        TenantTokenHolder.putTenant(unbound);
        try {
            util.queryRecordCount("select count(*) from mv_option_list", null);
            fail("an unbound data source must not fall back to another database");
        } catch (SQLException expected) {
        } finally {
            TenantTokenHolder.putTenant(null);
        }
    }

    @Test
    public void connectionsAndDataSourcesReachTheTenantsDatabase() throws Exception {
        // Passing the tenant id to getConnection picks exoa2, and the same call without it gets
        // exoa.
        assertEquals("exoa2", database(ConnectionPoolMgr.getPool().getConnection(TENANT.getTenantId(), 2)));
        assertEquals("exoa", database(ConnectionPoolMgr.getPool().getConnection(2)));
        assertEquals("exoa2", database(ServiceLocator.getInstance().getDataSource("jdbc/exoa2").getConnection()));

        // bean.xml routes jdbc/exoa; a deployment adds its tenants' data sources to the same map.
        DynamicDataSource routing = (DynamicDataSource) ExoaBeanFactory.getBeanFactory().getBean("dataSource");
        Map targets = new HashMap();
        targets.put("jdbc/exoa", ExoaBeanFactory.getBeanFactory().getBean("exoaDataSource"));
        targets.put("jdbc/exoa2", exoa2);
        // Targets are keyed by JNDI name, and afterPropertiesSet is called after replacing them
        // and before any connection is taken.
        routing.setTargetDataSources(targets);
        routing.afterPropertiesSet();
        assertEquals("exoa", database(routing.getConnection()));
        TenantTokenHolder.putTenant(TENANT);
        // With TENANT on the thread, the routing picks the jdbc/exoa2 target, matching the
        // tenant's dbJndi.
        assertEquals("exoa2", database(routing.getConnection()));
        TenantTokenHolder.putTenant(null);
    }

    private static String database(Connection conn) throws Exception {
        try {
            // current_database() is PostgreSQL's name for the connected database. Closing the
            // connection in finally also releases its statement and result set.
            ResultSet rs = conn.createStatement().executeQuery("select current_database()");
            rs.next();
            return rs.getString(1);
        } finally {
            conn.close();
        }
    }
}
