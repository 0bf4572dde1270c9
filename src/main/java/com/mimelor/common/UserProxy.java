package com.mimelor.common;

import java.io.Serializable;

/**
 * 将UserInfo中的用户信息代理出来
 * 
 *
 */
public class UserProxy extends UserInfo implements Serializable {

	private String pwd;

	/**
	 * @return Returns the pwd.
	 */
	public String getPwd() {
		return pwd;
	}

	/**
	 * @param pwd
	 *            The pwd to set.
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Gives "id,username,account" with "null" for unset fields; the password is never included.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.getId()).append(",").append(this.getUsername()).append(
				",").append(this.getAccount());
		return buf.toString();
	}
}
