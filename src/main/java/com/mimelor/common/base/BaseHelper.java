package com.mimelor.common.base;

import com.mimelor.common.UserInfo;

public class BaseHelper {
	protected UserInfo userInfo = null;
	/**
	 * The base constructer of all subclass of BaseHelper
	 * 
	 * @param userInfo the user info
	 */
	public BaseHelper(UserInfo userInfo) {
		// The reference is kept exactly as passed; null is not rejected.
		this.userInfo = userInfo;
	}

}
