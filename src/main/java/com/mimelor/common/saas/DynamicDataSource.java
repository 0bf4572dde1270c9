/*
 * Sends each JDBC call to a target data source chosen by the tenant bound to the current thread,
 * using the lookup key that Spring's AbstractRoutingDataSource resolves against its configured
 * targets.
 */
package com.mimelor.common.saas;

import com.mimelor.common.OAConstant;

import java.sql.SQLException;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

  /**
   * 根据租户选择目标数据源
   */
  protected Object determineCurrentLookupKey() {
    Tenant tenant = TenantTokenHolder.getTenant();
    // The main data source constant is used when no tenant is bound or the tenant's dbJndi is
    // null, which happens for a tenant built from a row with no dbjndi value.
    String dbJndi = OAConstant.DATASOURCE_EXOA;     
    if (tenant != null && tenant.getDbJndi() != null) {
      dbJndi = tenant.getDbJndi();
    }
    
    // Strips the first "java:comp/env/" prefix, so "java:comp/env/jdbc/x" becomes the key
    // "jdbc/x"; target keys must be registered without that prefix.
    dbJndi = dbJndi.replaceFirst("java:comp/env/","");
    
    return dbJndi;
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return false;
  }

  public Object unwrap(Class iface) throws SQLException {
    return null;
  }
}
