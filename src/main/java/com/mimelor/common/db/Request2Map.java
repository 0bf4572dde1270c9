/*
 * Copies every HTTP request parameter into a map from name to first value. PDao and Map2Sql can
 * then read that map as column values.
 */
package com.mimelor.common.db;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class Request2Map {
	/**
	 * HTTP请求信息转换为映射 
	 * @param req
	 * @return 映射
	 */
	public static Map Request2Sql(HttpServletRequest req ){
		Map map = new HashMap();
		Enumeration names = req.getParameterNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement().toString();
			map.put(name, req.getParameter(name));
		}
		return map;
	}
}
