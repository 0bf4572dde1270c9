/*
 * Reads and writes rows of SAAS_TENANT through SQLUtil on the SaaS data source, building a Tenant
 * from each row map. List queries are ordered by the priority column. changeServer moves every
 * tenant of one server in a single statement and resets their redirect. getTenantsByServer treats
 * a null server id as meaning tenants with no server assigned.
 */
package com.mimelor.common.saas;

import com.mimelor.common.OAConstant;
import com.mimelor.common.util.SQLUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 说明：租户DAO。 通过这个数据库访问层对象可以访问保存在数据库中的租户信息。
 * </p>
 */
public class TenantDao
{
    private final static String TABLE = "SAAS_TENANT";

    /**
     * A null old server does nothing. Every row whose server_id equals the old server's id is
     * updated, so a server with no tenants changes nothing.
     */
    public void changeServer(Server oldServer,Server newServer)
            throws SQLException
    {
        if (oldServer == null)
            return;

        ArrayList params = new ArrayList();
        StringBuffer sql = new StringBuffer();
        if (newServer == null) {//改回到null，也就是本服务器
            sql.append("update ").append(TABLE);
            sql.append(" set server_id = null, redirect = null");
            sql.append(" where server_id = ?");
            params.add(oldServer.getServerId());
        }
        else {
            sql.append("update ").append(TABLE);
            sql.append(" set server_id = ?, redirect = ?");
            sql.append(" where server_id = ?");
            params.add(newServer.getServerId());
            // The redirect is rebuilt from the new server's ip and port through
            // getDefaultRedirect.
            params.add(newServer.getDefaultRedirect());
            params.add(oldServer.getServerId());
        }

        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).execute(sql.toString(),params);
    }

    public void delete(String tenantId) throws SQLException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("delete from ").append(TABLE).append(" where tenant_id = ?");
        ArrayList params = new ArrayList();
        params.add(tenantId);

        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).execute(sql.toString(),params);
    }

    /**
     * An empty table gives an empty list; SaasService.getAllTenants adds the default tenant in
     * that case.
     */
    public List getAllTenants() throws SQLException
    {
        List tenants = new ArrayList();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(TABLE).append(" order by priority");

        List records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(sql.toString());
        Tenant tenantObj = null;
        for (int i = 0; i < records.size(); i++) {
            tenantObj = new Tenant((Map) records.get(i));
            tenants.add(tenantObj);
        }

        return tenants;
    }

    /**
     * Returns the first matching row, or null when there is none.
     */
    public Tenant getTenant(String tenantId) throws SQLException
    {
        Tenant tenant = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(TABLE);
        sql.append(" where tenant_id = ?");

        ArrayList params = new ArrayList();
        params.add(tenantId);
        List records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(sql.toString(),params);

        if (records.size() > 0) {
            tenant = new Tenant((Map) records.get(0));
        }

        return tenant;
    }

    /**
     * SQL null never matches "= ?", so a null id needs its own IS NULL query without parameters.
     */
    public List getTenantsByServer(String serverId) throws Exception
    {
        List tenants = new ArrayList();
        Tenant tenant = null;
        
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(TABLE);
        
        List records;
        if (serverId == null) {//没有指定服务器Id，那就是用的本服务器
            sql.append(" where server_id is null order by priority");
            records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(sql.toString());
        }
        else {
            sql.append(" where server_id = ? order by priority");
            ArrayList params = new ArrayList();
            params.add(serverId);
            records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(sql.toString(),params);
        }
        for (int i = 0; i < records.size(); i++) {
            tenant = new Tenant((Map) records.get(i));
            tenants.add(tenant);
        }

        return tenants;
    }

    /**
     * Returns its argument unchanged.
     */
    public Tenant insert(Tenant tenant) throws SQLException
    {
        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).insert(TABLE,tenant.toMap());

        return tenant;
    }

    /**
     * Passes the full field map, tenant_id included; SQLUtil.update decides which row it changes.
     */
    public void update(Tenant tenant) throws SQLException
    {
        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).update(TABLE,tenant.toMap());
    }
}
