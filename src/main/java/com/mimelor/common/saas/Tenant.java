/*
 * Holds one tenant's settings: id, name, JNDI data source, home directory, date and user limits,
 * priority, redirect URL and hosting server. Its setters replace a null dbJndi or homeDirectory
 * with the main data source constant or the OA path property, and turn a null id into "". Tenant
 * converts to and from the column-keyed maps used by TenantDao, and SaasService uses the copy
 * constructor to keep cached instances apart from the ones handed to callers.
 */
package com.mimelor.common.saas;

import com.mimelor.common.OAConstant;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 说明：保存租户信息的类。
 * </p>
 */
public class Tenant implements Serializable
{
    /**
     * Id of the default tenant when no customer system property is set.
     */
    public static final String DEFAULT_TENANT_ID = "__DEFAULT";
    
    private String tenantId = DEFAULT_TENANT_ID;
    private String tenantName = null;
    private String dbJndi = null;
    private String homeDirectory = null;
    private Date dateLimit = null;
    /**
     * setUserLimit turns any negative value into -1.
     */
    private int userLimit = -1;
    private String priority = null;
    private String redirect = null;
    private String serverId = null;

    /**
     * Only this constructor presets dbJndi and homeDirectory; the Map constructor does not run
     * this body.
     */
    public Tenant() {
      dbJndi = OAConstant.DATASOURCE_EXOA;
      homeDirectory = System.getProperty(OAConstant.OA_PATH);
    }

    /**
     * 用另外一个Tenant的字段来填充本Tenant的字段。
     */
    public Tenant(Tenant copyFrom) {
        // Copies through the setters, so a null dbJndi or homeDirectory in the source becomes a
        // default here; dateLimit refers to the same Date object.
        setTenantId(copyFrom.getTenantId());
        setTenantName(copyFrom.getTenantName());
        setDbJndi(copyFrom.getDbJndi());
        setHomeDirectory(copyFrom.getHomeDirectory());
        setDateLimit(copyFrom.getDateLimit());
        setUserLimit(copyFrom.getUserLimit());
        setPriority(copyFrom.getPriority());
        setRedirect(copyFrom.getRedirect());
        setServerId(copyFrom.getServerId());
    }

    /**
     * 用Map形式的字段值来填充本Tenant的字段。
     */
    public Tenant(Map fieldValues) {
        // Does not preset dbJndi or homeDirectory, so a row with those columns null leaves them
        // null, and tenantId keeps DEFAULT_TENANT_ID when tenant_id is null. date_limit must be a
        // Date and user_limit an Integer, or the casts throw ClassCastException.
        if (fieldValues.get("tenant_id") != null) {
            setTenantId(fieldValues.get("tenant_id").toString());
        }
        if (fieldValues.get("tenant_name") != null) {
            setTenantName(fieldValues.get("tenant_name").toString());
        }
        if (fieldValues.get("dbjndi") != null) {
            setDbJndi(fieldValues.get("dbjndi").toString());
        }
        if (fieldValues.get("home_directory") != null) {
            setHomeDirectory(fieldValues.get("home_directory").toString());
        }
        if (fieldValues.get("date_limit") != null) {
            setDateLimit((Date) fieldValues.get("date_limit"));
        }
        if (fieldValues.get("user_limit") != null) {
            setUserLimit(((Integer) fieldValues.get("user_limit")).intValue());
        }
        if (fieldValues.get("priority") != null) {
            setPriority(fieldValues.get("priority").toString());
        }
        if (fieldValues.get("redirect") != null) {
            setRedirect(fieldValues.get("redirect").toString());
        }
        if (fieldValues.get("server_id") != null) {
            setServerId(fieldValues.get("server_id").toString());
        }
    }

    public Date getDateLimit() {
        return dateLimit;
    }

    public String getDbJndi() {
        return dbJndi;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public String getPriority() {
        return priority;
    }

    public String getRedirect() {
        return redirect;
    }

    public String getServerId() {
        return serverId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public void setDateLimit(Date dateLimit) {
        this.dateLimit = dateLimit;
    }

    /**
     * After this setter the field is never null.
     */
    public void setDbJndi(String dbJndi) {
        if (dbJndi == null) {
            this.dbJndi = OAConstant.DATASOURCE_EXOA;
        } else {
            this.dbJndi = dbJndi;
        }
    }

    /**
     * The fallback is the OA path property, which may itself be null.
     */
    public void setHomeDirectory(String homeDirectory) {
        if (homeDirectory == null) {
            this.homeDirectory = System.getProperty(OAConstant.OA_PATH);
        } else {
            this.homeDirectory = homeDirectory;
        }
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Null becomes the empty string, not DEFAULT_TENANT_ID.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = (tenantId == null ? "" : tenantId);
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    /**
     * For example, -5 and -1 both store -1, while 0 and positive values are kept as given.
     */
    public void setUserLimit(int userLimit) {
        if (userLimit < 0) {
            userLimit = -1;
        }

        this.userLimit = userLimit;
    }

    /**
     * Uses the same keys the Map constructor reads; user_limit is boxed as an Integer to match
     * that constructor's cast.
     */
    public Map toMap() {
        Map fieldValues = new HashMap();

        fieldValues.put("tenant_id", getTenantId());
        fieldValues.put("tenant_name", getTenantName());
        fieldValues.put("dbjndi", getDbJndi());
        fieldValues.put("home_directory", getHomeDirectory());
        fieldValues.put("date_limit", getDateLimit());
        fieldValues.put("user_limit", new Integer(getUserLimit()));
        fieldValues.put("priority", getPriority());
        fieldValues.put("redirect", getRedirect());
        fieldValues.put("server_id", getServerId());

        return fieldValues;
    }
}
