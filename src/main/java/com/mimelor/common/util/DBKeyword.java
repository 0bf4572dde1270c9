/*
 * Decides whether a word is a reserved keyword for a database type and, when it is, wraps it in
 * that type's quote characters. Keyword lists come from /META-INF/DBKeyword.properties on the
 * classpath. Each key is a database type and each value is a comma-separated word list, and
 * loadKeywords parses them into a static table of lower-cased word sets per type. isKeyword and
 * getKeywords load first and fall back to the oracle list when the type has no entry. fixKeyword
 * joins isKeyword with getQuotePrefix and getQuoteSuffix.
 */
package com.mimelor.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * 数据库关键字工具类
 *
 */
public final class DBKeyword {
	
	/**
	 * oracle数据库类型
	 */
	public static final String DB_TYPE_ORACLE = "oracle";
	
	/**
	 * db2数据库类型
	 */
	public static final String DB_TYPE_DB2 = "db2";
	
	/**
	 * mysql数据库类型
	 */
	public static final String DB_TYPE_MYSQL = "mysql";
	
	/**
	 * sqlserver数据库类型
	 */
	public static final String DB_TYPE_SQLSERVER = "sqlserver";

	/**
	 * highgodb数据库类型
	 */
	public static final String DB_TYPE_HIGHGODB = "highgodb";

	/**
	 * 默认数据库类型
	 */
	public static final String DB_TYPE_DEFAULT = DB_TYPE_ORACLE;
	
	//关键字缓存
	private static Hashtable keywordCache = null;

	private DBKeyword() {}
	
	//读取配置文件内容
	private static void loadKeywords() {
		// After a successful parse, later calls return here and reuse the cached table.
		if (keywordCache != null) {
			return;
		}
		InputStream is = null;
		try {
			// Built in a local and assigned at the end, so keywordCache holds either nothing or a
			// fully parsed table.
			Hashtable keywordsByType = new Hashtable( );
		
			is = DBKeyword.class.getResource("/META-INF/DBKeyword.properties").openStream();
			Properties p = new Properties( );
			p.load(is);
			
			for (Map.Entry entry : p.entrySet()) {
				Hashtable typeKeywords = (Hashtable)keywordsByType.get(entry.getKey());
				if (typeKeywords == null) {
					typeKeywords = new Hashtable();
					keywordsByType.put(entry.getKey(), typeKeywords);
				}
				// Splits on commas without trimming: "select,from" gives "select" and "from", but
				// "select, from" keeps " from" with its leading space.
				String[] keys = ((String)entry.getValue()).split(",");
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i].toLowerCase();
					typeKeywords.put(key, key);
				}
			}
			
			keywordCache = keywordsByType;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public static String fixKeyword(String dbType, String keyword) {
		if (isKeyword(dbType, keyword)) {
			StringBuffer sb = new StringBuffer();
			sb.append(getQuotePrefix(dbType));
			
			if (dbType == null) {
				sb.append(keyword);
			} else if (DB_TYPE_MYSQL.equalsIgnoreCase(dbType)) {
				sb.append(keyword);
			} else if (DB_TYPE_SQLSERVER.equalsIgnoreCase(dbType)) {
				sb.append(keyword);
			} else if (DB_TYPE_DB2.equalsIgnoreCase(dbType)) {
				sb.append(keyword);
			} else if(DB_TYPE_HIGHGODB.equalsIgnoreCase(dbType)) {
				sb.append(keyword);
			} else {
				// Oracle and unrecognised types get the word upper-cased in double quotes, e.g. a
				// listed "level" becomes "LEVEL" quoted, while mysql gives `level`.
				sb.append(keyword.toUpperCase());
			}
			sb.append(getQuoteSuffix(dbType));
			return sb.toString();
		} else {
			return keyword;
		}
	}
	
	/**
	 *	获取某一数据库类型的关键字
	 * @param dbType 数据库类型
	 * @return 关键字列表 
	 */
	public static Map getKeywords(String dbType) {
		loadKeywords();
		
		// The type key is matched with its exact case, unlike the case-insensitive quote choice,
		// so "MySQL" falls back to the oracle words unless the file has that exact key.
		Hashtable keywords = (Hashtable)keywordCache.get(dbType);
		if (keywords == null) {
			keywords = (Hashtable)keywordCache.get(DB_TYPE_DEFAULT);
		}
		// Copied into a new map so callers that change the result leave the cache untouched.
		HashMap result = new HashMap();
		result.putAll(keywords);
		return result;
	}
	
	/**
	 * 从数据库类型取关键字转义头
	 * @details <li>db2没有特殊转义</li>
	 * @param dbType 数据库类型
	 * @return 关键字转义头
	 *
	 */
	public static String getQuotePrefix(String dbType) {
		String qp;
		if (dbType == null) {
			qp = "";
		} else if (DB_TYPE_MYSQL.equalsIgnoreCase(dbType)) {
			qp = "`";
		} else if (DB_TYPE_SQLSERVER.equalsIgnoreCase(dbType)) {
			qp = "[";
		} else if (DB_TYPE_DB2.equalsIgnoreCase(dbType)) {
			qp = "";
		} else if (DB_TYPE_HIGHGODB.equalsIgnoreCase(dbType)) {
			qp = "\"";
		} else {
			qp = "\"";
		}
		return qp;
	}

	/**
	 * 从数据库类型取关键字转义尾
	 * @details <li>db2没有特殊转义</li>
	 * @param dbType 数据库类型
	 * @return 关键字转义尾
	 *
	 */
	public static String getQuoteSuffix(String dbType) {
		String qs;
		if (dbType == null) {
			qs = "";
		} else if (DB_TYPE_MYSQL.equalsIgnoreCase(dbType)) {
			qs = "`";
		} else if (DB_TYPE_SQLSERVER.equalsIgnoreCase(dbType)) {
			qs = "]";
		} else if (DB_TYPE_DB2.equalsIgnoreCase(dbType)) {
			qs = "";
		} else if (DB_TYPE_HIGHGODB.equalsIgnoreCase(dbType)) {
			qs = "\"";
		} else {
			qs = "\"";
		}
		return qs;
	}

	/**
	 * 判定是不是数据库关键字
				 * @details <li>未传关键字返回false</li>
	 * @param dbType 数据库类型
	 * @param keyword 待判定关键字
	 * @return 是否关键字
	 *
	 */

	public static boolean isKeyword(String dbType, String keyword) {
		if (keyword == null) {
			return false;
		}
		
		loadKeywords();

		Hashtable keywords = (Hashtable)keywordCache.get(dbType);
		if (keywords == null) {
			keywords = (Hashtable)keywordCache.get(DB_TYPE_DEFAULT);
		}
		// Lower-casing here matches the lower-case stored words, so "Select" and "SELECT" both
		// match.
		return keywords.containsKey(keyword.toLowerCase());
	}

}
