/*
 * Gives access to tenants and servers in SaaS mode through a lazily created singleton. The
 * constructor probes the SaaS data source once; if that fails, writes do nothing and reads return
 * empty lists, null or the default tenant. Single tenants and the map of tenants on this server
 * are cached in the SAAS_TENANT group of CommonCache, and each tenant write goes to the DAO first
 * and then refreshes those entries. The local server id comes from a serverid file under the OA
 * path and selects which tenants this server hosts.
 */
package com.mimelor.common.saas;

import com.mimelor.common.OAConstant;
import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.SQLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaasService {
  public static final String TENANT_CACHE_GROUP = "SAAS_TENANT";
  
  /**
   * Key for the cached map of tenant id to Tenant for this server, kept in the same group as the
   * per-tenant entries.
   */
  public static final String LOCAL_TENANT_CACHE_KEY = "__LOCAL_TENANT";
    
  private static SaasService instance = null;

  /**
   * Stays null until it is loaded from the serverid file or set through setLocalServerId.
   */
  private String localServerId = null;

  private TenantDao tenantDao = null;
  
  private ServerDao serverDao = null;
  
  /**
   * Set only in the constructor and never changed afterwards.
   */
  private boolean saasEnabled = false;

  /**
   * Opening and at once closing one connection is the whole test; any exception, including a
   * missing data source, leaves SaaS mode off.
   */
  protected SaasService() {
    tenantDao = new TenantDao();
    serverDao = new ServerDao();
    
    //测试saas数据源是否存在，以此判断saas模式是否打开
    Connection conn = null;
    try {
      conn = SQLUtil.getInstance(OAConstant.DATASOURCE_EXSAAS).getConnection();
      saasEnabled = true;
    } catch (Exception e) {
      System.out.println("SaaS模式关闭。");
      if (System.getProperty(OAConstant.DEBUG,"false").equals("true")) {
        e.printStackTrace();
      }
    }
    finally {
      try {
        if (conn != null) {conn.close();}
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Refreshes the whole tenant group, because any cached tenant may now carry a new server_id and
   * redirect.
   */
  public void changeServer(Server oldServer,Server newServer) throws SQLException {
    if (!saasEnabled) {return;}

    tenantDao.changeServer(oldServer,newServer);
    CommonCache.getInstance().refreshGroup("",TENANT_CACHE_GROUP);
  }

  public void deleteServer(String serverId) throws Exception {
    if (!saasEnabled || serverId == null) {return;}
    
    serverDao.delete(serverId);
  }

  public void deleteTenant(String tenantId) throws Exception {
    if (!saasEnabled || tenantId == null) {return;}

    tenantDao.delete(tenantId);

    // Stores null under the tenant's id, then clears the local map so the next read rebuilds it
    // without this tenant.
    CommonCache.getInstance().setCache("",TENANT_CACHE_GROUP,tenantId,null,null);
    refreshLocalTenants();
  }

  public List getAllServers() throws Exception {
    if (!saasEnabled) {return new ArrayList();}

    return serverDao.getAllServers();
  }

  /**
   * Never returns an empty list: SaaS mode being off, a SQL error or an empty table each give a
   * one-element list holding the default tenant.
   */
  public List getAllTenants() {
    List results = new ArrayList();
    
    try {
      if (saasEnabled) {
        results = tenantDao.getAllTenants();
      }
    }
    catch (SQLException e) {
      if ("true".equals(System.getProperty(OAConstant.DEBUG))) {
        e.printStackTrace();
      }
    }
    
    if (results.size() == 0) {
      results.add(SaasService.getDefaultTenant());
    }

    return results;
  }
  
  public static Tenant getCurrentTenant() {
    Tenant tenant = TenantTokenHolder.getTenant();
    
    if (tenant == null) {
    	tenant = getDefaultTenant();
    }
    
    return tenant;
  }

   /**
    * Builds a new object on each call, so callers may change it freely.
    */
   public static Tenant getDefaultTenant() {
     Tenant defaultTenant = new Tenant();

     defaultTenant.setTenantId(SaasService.getDefaultTenantId());
     defaultTenant.setTenantName("默认");
     defaultTenant.setHomeDirectory(System.getProperty(OAConstant.OA_PATH));
     defaultTenant.setDbJndi("jdbc/exoa");

     return defaultTenant;
   }

   /**
    * The system property named by OAConstant.CUSTOMER wins; otherwise Tenant.DEFAULT_TENANT_ID is
    * used.
    */
   public static String getDefaultTenantId() {
     String defaultTenantId = System.getProperty(OAConstant.CUSTOMER);
     if (defaultTenantId == null) {
       defaultTenantId = Tenant.DEFAULT_TENANT_ID;
     }

     return defaultTenantId;
   }

   public static synchronized SaasService getInstance() {
     if (instance == null) {
       instance = new SaasService();
     }

     return instance;
   }

   /**
    * Loads from the file lazily and only in SaaS mode; with SaaS off the id stays null unless
    * setLocalServerId has been called.
    */
   public String getLocalServerId() {
     if (saasEnabled && localServerId == null) {
       reloadLocalServerId();
     }

     return localServerId;
   }
   
   /**
    * Builds the map once and caches it. A null server id selects tenants whose server_id is null.
    * When SaaS is off, or the query fails or finds nothing, the map holds only the default tenant.
    */
   public Map getLocalTenants() {
     Map localTenants = (Map) CommonCache.getInstance().getCache("",TENANT_CACHE_GROUP,LOCAL_TENANT_CACHE_KEY);
     if (localTenants == null) {
       localTenants = new HashMap();
       
       List tempTenants = new ArrayList();
       try {
         if (saasEnabled) {
           tempTenants = tenantDao.getTenantsByServer(getLocalServerId());
         }
       } catch (Exception e) {
         if ("true".equals(System.getProperty(OAConstant.DEBUG))) {
           e.printStackTrace();
         }
       }
       if (tempTenants.size() == 0) {
         Tenant defaultTenant = SaasService.getDefaultTenant();
         tempTenants.add(defaultTenant);
         localTenants.put(defaultTenant.getTenantId(),defaultTenant);
       }
       else {
         for (int i = 0;i < tempTenants.size();i++) {
           Tenant localTenant = (Tenant) tempTenants.get(i);
           localTenants.put(localTenant.getTenantId(),localTenant);
         }
       }
       
       // Cached with setCacheWithoutEvent; refreshLocalTenants clears the same key the same way,
       // which forces a rebuild on the next call.
       CommonCache.getInstance().setCacheWithoutEvent("",TENANT_CACHE_GROUP,LOCAL_TENANT_CACHE_KEY,localTenants);
     }
     
     return localTenants;
   }

  public Server getServer(String serverId) throws Exception {
    if (!saasEnabled || serverId == null) {return null;}
    
    return serverDao.getServer(serverId);
  }

  /**
   * Looks in the cache first and then the database. A SQL error returns the default tenant
   * uncached, and a missing row caches the default under this id.
   */
  public Tenant getTenant(String tenantId) {
    if (!saasEnabled || tenantId == null) {return SaasService.getDefaultTenant();}

    Tenant tenant =
      (Tenant) CommonCache.getInstance().getCache("",TENANT_CACHE_GROUP,tenantId);
    if (tenant == null) {
      try {
        tenant = tenantDao.getTenant(tenantId);
      }
      catch (SQLException e) {
        if (System.getProperty(OAConstant.DEBUG,"false").equals("true")) {
          e.printStackTrace();
        }
        // A failed lookup is not cached, so the next call asks the database again.
        return SaasService.getDefaultTenant();
      }
      // A missing tenant caches the default tenant under this id, so later calls skip the
      // database until the entry is replaced.
      if (tenant == null) {
        tenant = SaasService.getDefaultTenant();
      }

      CommonCache.getInstance().setCache("",TENANT_CACHE_GROUP,tenantId,tenant,tenant);
    }

    // Copies field by field, so calling setters on the returned tenant leaves the cached instance
    // unchanged.
    if (tenant != null) {
      tenant = new Tenant(tenant);
    }

    return tenant;
  }

  public Server insertServer(Server server) throws Exception {
    if (!saasEnabled || server == null) {return null;}

    return serverDao.insert(server);
  }

  /**
   * After the insert, a copy goes into the cache so later edits to the returned object do not
   * change the cached entry; then the local map is cleared.
   */
  public Tenant insertTenant(Tenant tenant) throws Exception {
    if (!saasEnabled || tenant == null || tenant.getTenantId() == null) {return null;}

    tenant = tenantDao.insert(tenant);

    Tenant clonedTenant = new Tenant(tenant);
    CommonCache.getInstance().setCache("",TENANT_CACHE_GROUP,clonedTenant.getTenantId(),
        clonedTenant,clonedTenant);

    refreshLocalTenants();

    return tenant;
  }

  public boolean isSaasEnabled() {
    return saasEnabled;
  }
  
  public void refreshLocalTenants() {
    CommonCache.getInstance().setCacheWithoutEvent("",TENANT_CACHE_GROUP,
        LOCAL_TENANT_CACHE_KEY,null);
  }

  /**
   * Reads only the first line, trimmed. A missing file keeps the previous id. In an empty file
   * readLine returns null, which is stored before trim throws, so the id becomes null.
   */
  public synchronized void reloadLocalServerId() {
    // The path is <oapath>/serverid. If oapath is unset, it is "null/serverid".
    String serverIdFilePath = System.getProperty(OAConstant.OA_PATH) + File.separator + "serverid";
    File serverIdFile = new File(serverIdFilePath);
    BufferedReader in = null;

    try {
      in = new BufferedReader(new FileReader(serverIdFile));

      localServerId = in.readLine();
      localServerId = localServerId.trim();
    }
    catch (FileNotFoundException e) {
      if (System.getProperty(OAConstant.DEBUG,"false").equals("true")) {
        System.out.println("找不到服务器Id文件。路径是：" + serverIdFilePath);
        e.printStackTrace();
      }
    }
    catch (NullPointerException e) {
      if (System.getProperty(OAConstant.DEBUG,"false").equals("true")) {
        System.out.println("服务器Id文件内容有错误。路径是：" + serverIdFilePath);
        e.printStackTrace();
      }
    }
    catch (IOException e1) {
      e1.printStackTrace();
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Rejects a null or blank id with false. The serverid file is overwritten with the trimmed id,
   * and the in-memory id changes only after the write call returns; an I/O error gives false.
   */
  public synchronized boolean setLocalServerId(String localServerId) {
    if (localServerId == null || "".equals(localServerId.trim())) {
      return false;
    }

    String serverIdFilePath = System.getProperty(OAConstant.OA_PATH) + File.separator + "serverid";
    File serverIdFile = new File(serverIdFilePath);
    FileWriter out = null;

    try {
      out = new FileWriter(serverIdFile,false);

      out.write(localServerId.trim());
      
      this.localServerId = localServerId.trim();

      return true;
    }
    catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Updates only SAAS_SERVER; tenant redirect values, which changeServer builds from a server's ip
   * and port, stay as stored.
   */
  public void updateServer(Server server) throws Exception {
    if (!saasEnabled || server == null) {return;}
    
    serverDao.update(server);
  }

  /**
   * Handles the cache the same way as insertTenant; the local map is cleared because the tenant's
   * server_id may have changed.
   */
  public void updateTenant(Tenant tenant) throws Exception {
    if (!saasEnabled || tenant == null || tenant.getTenantId() == null) {return;}

    tenantDao.update(tenant);

    Tenant clonedTenant = new Tenant(tenant);
    CommonCache.getInstance().setCache("",TENANT_CACHE_GROUP,clonedTenant.getTenantId(),
        clonedTenant,clonedTenant);

    refreshLocalTenants();
  }
}
