/*
 * Runs SaasService with SaaS turned on by bind(true). Tenants are inserted, read, updated and
 * deleted, and servers are kept while their tenants are moved between them. This server's id is
 * written to the serverid file in the config directory and read back. Ids carry System.nanoTime,
 * so a run does not meet rows left by earlier runs.
 */
package com.mimelor.common.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimelor.test.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaasServiceTest {

    private static File oapath;
    private static SaasService saas;

    @BeforeClass
    public static void saasOn() throws Exception {
        oapath = TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>");
        TestDatabase.bind(true);
        saas = SaasService.getInstance();
        assertTrue(saas.isSaasEnabled());
    }

    @Test
    public void tenantsAreAddedReadChangedAndDeleted() throws Exception {
        String id = "tenant-" + System.nanoTime();
        Tenant tenant = new Tenant();
        tenant.setTenantId(id);
        tenant.setTenantName("甲");
        tenant.setDbJndi("jdbc/exoa2");
        tenant.setUserLimit(10);
        saas.insertTenant(tenant);

        Tenant read = saas.getTenant(id);
        assertEquals("甲", read.getTenantName());
        assertEquals(10, read.getUserLimit());
        assertEquals("jdbc/exoa2", read.getDbJndi());
        // Changing the returned tenant must not change what the service hands out next, so edits
        // by a caller do not reach the service's own data.
        read.setTenantName("changed by caller");
        assertEquals("甲", saas.getTenant(id).getTenantName());
        assertTrue(ids(saas.getAllTenants()).contains(id));

        read.setTenantName("乙");
        // The update must show both through the service and in the row read by TenantDao.
        saas.updateTenant(read);
        assertEquals("乙", saas.getTenant(id).getTenantName());
        assertEquals("乙", new TenantDao().getTenant(id).getTenantName());

        saas.deleteTenant(id);
        assertNull(new TenantDao().getTenant(id));
        // After the delete the row is gone, and getTenant falls back to the default tenant instead
        // of returning null.
        assertEquals(Tenant.DEFAULT_TENANT_ID, saas.getTenant(id).getTenantId());
    }

    @Test
    public void serversAreKeptAndTheirTenantsMoved() throws Exception {
        String suffix = String.valueOf(System.nanoTime());
        Server oldServer = server("old-" + suffix, 8081);
        Server newServer = server("new-" + suffix, 8082);
        saas.insertServer(oldServer);
        saas.insertServer(newServer);
        newServer.setServerName("renamed");
        saas.updateServer(newServer);
        assertEquals("renamed", saas.getServer(newServer.getServerId()).getServerName());
        assertEquals(8081, saas.getServer(oldServer.getServerId()).getPort());
        assertTrue(saas.getAllServers().size() >= 2);

        Tenant tenant = new Tenant();
        tenant.setTenantId("moved-" + suffix);
        tenant.setServerId(oldServer.getServerId());
        saas.insertTenant(tenant);

        saas.changeServer(oldServer, newServer);
        Tenant moved = saas.getTenant(tenant.getTenantId());
        assertEquals(newServer.getServerId(), moved.getServerId());
        assertEquals("http://127.0.0.1:8082/oa/login.do", moved.getRedirect());

        // Moving to no server clears both the tenant's server id and its redirect.
        saas.changeServer(newServer, null);
        moved = saas.getTenant(tenant.getTenantId());
        assertNull(moved.getServerId());
        assertNull(moved.getRedirect());

        saas.deleteTenant(tenant.getTenantId());
        saas.deleteServer(oldServer.getServerId());
        saas.deleteServer(newServer.getServerId());
        assertNull(saas.getServer(oldServer.getServerId()));
    }

    @Test
    public void thisServerKeepsItsIdAndItsTenants() throws Exception {
        String serverId = "local-" + System.nanoTime();
        // The surrounding spaces are trimmed before writing, and the call reports true.
        assertTrue(saas.setLocalServerId(" " + serverId + " "));
        // The file holds the bare id with no newline.
        assertEquals(serverId, new String(Files.readAllBytes(new File(oapath, "serverid").toPath())));
        saas.reloadLocalServerId();
        assertEquals(serverId, saas.getLocalServerId());
        // While no tenant names this server, the first local tenant is the default tenant.
        assertEquals(Tenant.DEFAULT_TENANT_ID, ids(saas.getLocalTenants().values()).get(0));

        Tenant tenant = new Tenant();
        tenant.setTenantId("local-tenant-" + serverId);
        tenant.setServerId(serverId);
        saas.insertTenant(tenant);
        // Once a tenant is assigned to this server, it alone makes up the local tenants and the
        // default tenant no longer appears.
        assertEquals(1, saas.getLocalTenants().size());
        assertTrue(saas.getLocalTenants().containsKey(tenant.getTenantId()));
        saas.deleteTenant(tenant.getTenantId());
    }

    private static Server server(String id, int port) {
        Server server = new Server();
        server.setServerId(id);
        server.setIp("127.0.0.1");
        server.setPort(port);
        return server;
    }

    /**
     * Collects tenant ids in the collection's iteration order.
     */
    private static List ids(java.util.Collection tenants) {
        List ids = new java.util.ArrayList();
        for (Iterator it = tenants.iterator(); it.hasNext();) {
            ids.add(((Tenant) it.next()).getTenantId());
        }
        return ids;
    }
}
