/*
 * Reads and writes rows of SAAS_SERVER through SQLUtil on the SaaS data source. Each row map
 * becomes a Server through its Map constructor, and each Server goes back to a map through toMap;
 * every query is parameterised.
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
 * 说明：服务器DAO。
 * </p>
 * 
 * <p>
 * 通过这个数据库访问层对象可以访问保存在数据库中的服务器信息。
 * </p>
 */
public class ServerDao
{
    private final static String TABLE = "SAAS_SERVER";
    
    public ServerDao() {}
    
    /**
     * An unknown id deletes no rows.
     */
    public void delete(String serverId) throws SQLException
    {
        StringBuffer sql = new StringBuffer();
        sql.append("delete from ").append(TABLE).append(" where server_id = ?");
        ArrayList params = new ArrayList();
        params.add(serverId);
        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).execute(sql.toString(),
                params);
    }
    
    public List getAllServers() throws SQLException
    {
        List servers = new ArrayList();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(TABLE);

        List records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(
                sql.toString());
        Server serverObj = null;
        for (int i = 0; i < records.size(); i++) {
            serverObj = new Server((Map) records.get(i));
            servers.add(serverObj);
        }

        return servers;
    }

    /**
     * Returns the first matching row as a Server, or null when nothing matches.
     */
    public Server getServer(String serverId) throws SQLException
    {
        Server server = null;
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(TABLE);
        sql.append(" where server_id = ?");

        ArrayList params = new ArrayList();
        params.add(serverId);
        List records = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).query(sql.toString(), params);

        if (records.size() > 0) {
            server = new Server((Map) records.get(0));
        }

        return server;
    }

    /**
     * Returns the object that was passed in; no value produced by the database is read back.
     */
    public Server insert(Server server) throws SQLException
    {
        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).insert(TABLE,
                server.toMap());

        return server;
    }

    /**
     * Passes the full field map, server_id included; SQLUtil.update decides which row it changes.
     */
    public void update(Server server) throws SQLException
    {
        SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).update(TABLE,
                server.toMap());
    }
}
