/*
 * With SaaS left off by bind(false), SaasService must ignore writes and answer every read with the
 * default tenant alone.
 */
package com.mimelor.common.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mimelor.test.TestDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaasOffTest {

    @BeforeClass
    public static void exsaasUnbound() throws Exception {
        TestDatabase.useConfig("<cacheSynchronizer>standalone</cacheSynchronizer>");
        TestDatabase.bind(false);
    }

    @Test
    public void writesDoNothingAndReadsAnswerTheDefaultTenant() throws Exception {
        SaasService saas = SaasService.getInstance();
        assertFalse(saas.isSaasEnabled());
        Tenant tenant = new Tenant();
        tenant.setTenantId("never-stored");
        // The insert returns null and stores nothing, so asking for that id afterwards still
        // yields the default tenant.
        assertNull(saas.insertTenant(tenant));
        assertEquals(Tenant.DEFAULT_TENANT_ID, saas.getTenant("never-stored").getTenantId());
        // The tenant list holds exactly the default tenant, whose local entry uses the jdbc/exoa
        // data source, and no servers exist.
        assertEquals(1, saas.getAllTenants().size());
        assertEquals(Tenant.DEFAULT_TENANT_ID, ((Tenant) saas.getAllTenants().get(0)).getTenantId());
        assertEquals("jdbc/exoa", ((Tenant) saas.getLocalTenants().get(Tenant.DEFAULT_TENANT_ID)).getDbJndi());
        assertEquals(0, saas.getAllServers().size());
    }
}
