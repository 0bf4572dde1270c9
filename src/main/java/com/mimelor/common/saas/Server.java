/*
 * Holds one server's id, name, ip and port, and converts to and from the column-keyed maps used by
 * ServerDao. It also builds the login redirect URL that TenantDao gives to tenants moved onto this
 * server.
 */
package com.mimelor.common.saas;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 说明：保存服务器信息的类。
 * </p>
 */
public class Server implements Serializable
{
    /**
     * Starts as an empty string, while the other text fields start as null.
     */
    private String serverId = "";
    private String serverName = null;
    private String ip = null;
    /**
     * Stays 80 when the map carries no port value.
     */
    private int port = 80;
    private String description = null;

    public Server() {}

    /**
     * 用另外一个Server的字段来填充本Server的字段。
     */
    public Server(Server copyFrom)
    {
        setServerId(copyFrom.getServerId());
        setServerName(copyFrom.getServerName());
        setIp(copyFrom.getIp());
        setPort(copyFrom.getPort());
        setDescription(copyFrom.getDescription());
    }

    /**
     * Sets only fields whose key maps to a non-null value; the rest keep their defaults. The port
     * must arrive as an Integer, or the cast throws ClassCastException.
     */
    public Server(Map fieldValues)
    {
        if (fieldValues.get("server_id") != null) {
            setServerId(fieldValues.get("server_id").toString());
        }
        if (fieldValues.get("server_name") != null) {
            setServerName(fieldValues.get("server_name").toString());
        }
        if (fieldValues.get("ip") != null) {
            setIp(fieldValues.get("ip").toString());
        }
        if (fieldValues.get("port") != null) {
            setPort(((Integer) fieldValues.get("port")).intValue());
        }
        if (fieldValues.get("description") != null) {
            setDescription(fieldValues.get("description").toString());
        }
    }

    public String getDefaultRedirect()
    {
        StringBuffer url = new StringBuffer();
        url.append("http://").append(getIp()).append(":").append(
                getPort()).append("/oa/login.do");
        return url.toString();
    }

    public String getDescription()
    {
        return description;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    /**
     * Uses the same keys the Map constructor reads, so a round trip keeps every field. The port is
     * boxed as an Integer to match that constructor's cast.
     */
    public Map toMap()
    {
        Map fieldValues = new HashMap();

        fieldValues.put("server_id",getServerId());
        fieldValues.put("server_name",getServerName());
        fieldValues.put("ip",getIp());
        fieldValues.put("port",new Integer(getPort()));
        fieldValues.put("description",getDescription());

        return fieldValues;
    }
}
