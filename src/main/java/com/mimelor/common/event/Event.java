/*
 * Carries a named event, its untyped parameter map and a synchronize flag, and records the tenant
 * current at construction so listeners that run later on another thread can read it. The
 * constructors and setTenant wrap the tenant in a new Tenant instead of keeping the reference they
 * were given.
 */
package com.mimelor.common.event;

import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;

import java.util.Map;

public class Event { 
	private Map params;
	private String name;
	private boolean synchronize;
	private Tenant tenant;

	public Event(String name, Map params) {
		this.name = name;
		this.params = params;
		this.synchronize = false;
		this.tenant = new Tenant(SaasService.getCurrentTenant());
	}

	public Event(String name, Map params, boolean synchronize) {
		this.name = name;
		this.params = params;
		this.synchronize = synchronize;
		this.tenant = new Tenant(SaasService.getCurrentTenant());
	}

	public String getName() {
		return name;
	}

	public Map getParams() {
		return params;
	}
	
	public Tenant getTenant() {
		return tenant;
	}

	public boolean isSynchronize() {
		return synchronize;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}
	
	/**
	 * A null argument falls back to the tenant current on the calling thread, so the field is not
	 * left null.
	 */
	public void setTenant(Tenant tenant) {
		if(tenant == null) {
			this.tenant = new Tenant(SaasService.getCurrentTenant());
			return;
		}
		
		this.tenant = new Tenant(tenant);
	}
}
