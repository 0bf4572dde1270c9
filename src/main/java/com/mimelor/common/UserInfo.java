/*
 * Holds the signed-in user's identity, organization, unit, tenant and login details as a
 * serializable bean kept in the HTTP session under OAConstant.SESSION_USER_KEY. The two static
 * helpers read it back from a request's session. Serializing it also serializes the tenant and
 * actualUser objects, so their runtime types must be serializable too.
 */
package com.mimelor.common;

import com.mimelor.common.saas.Tenant;

import java.io.Serializable;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserInfo implements Serializable {

	private String id;

	private String account;

	private String username;

	private String org;

	private String orgName;

	private boolean sysAdmin;

	/**
	 * This field is protected rather than private, so subclasses such as UserProxy can reach it
	 * directly. It holds an untyped object.
	 */
	protected Object actualUser;

	private String position;

	private String ip;
	
	private String machine;
	
	private Date logintime;
	
	private Tenant tenant = null;
	
	/**
	 * unitId stays 0 until setUnitId is called, and tenant stays null until setTenant is called.
	 */
	private int unitId;
	
	private String unitName;

	public String getAccount() {
		return account;
	}

	public Object getActualUser() {
		return actualUser;
	}

	public String getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}
	
	public Date getLogintime() {
		return logintime;
	}

	public String getMachine() {
		return machine;
	}

	public String getOrg() {
		return org;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getPosition() {
		return position;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public int getUnitId() {
		return unitId;
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * getSession() creates a session if none exists. If no user is stored, u is null and getId
	 * throws NullPointerException, whereas getUserInfoFromRequest returns null in that case. A
	 * stored value of another type throws ClassCastException in both helpers.
	 */
	public static String getUserIdFromRequest(HttpServletRequest request) {
		HttpSession session = request.getSession();
		UserInfo u = (UserInfo) session.getAttribute(OAConstant.SESSION_USER_KEY);
		return u.getId();
	}

	public static UserInfo getUserInfoFromRequest(HttpServletRequest request) {
		HttpSession session = request.getSession();
		return (UserInfo) session.getAttribute(OAConstant.SESSION_USER_KEY);
	}

	public String getUsername() {
		return username;
	}

	public boolean isSysAdmin() {
		return sysAdmin;
	}
	
	public void setAccount(String account) {
		this.account = account;
	}

	public void setActualUser(Object actualUser) {
		this.actualUser = actualUser;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setLogintime(Date logintime) {
		this.logintime = logintime;
	}
	
	public void setMachine(String machine) {
		this.machine = machine;
	}
	
	public void setOrg(String org) {
		this.org = org;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setSysAdmin(boolean sysAdmin) {
		this.sysAdmin = sysAdmin;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}


	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}


	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}


	public void setUsername(String username) {
		this.username = username;
	}
}
