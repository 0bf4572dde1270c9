/*
 * Tasks implementing this get the tenant id before Task.run calls taskDo.
 */
package com.mimelor.common.service;

public interface SaasSupportedTask {
	public void setTenantId(String tenantId);
	public String getTenantId();
}
