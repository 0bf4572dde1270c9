/*
 * Process-wide singleton that caches Table objects per data source key and lower-cased table name.
 * Each Table is built on first request with the caller's connection. All access is synchronized on
 * the instance, and entries stay until a refresh drops every source or a single one.
 */
package com.mimelor.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 按数据源和表名缓存表结构，直到被刷新。
 */
public class TableInfo {
	private static TableInfo instance = new TableInfo();

	/**
	 * 数据源键到（小写表名到Table）的映射
	 */
	private Map tables = new HashMap();

	private TableInfo() {
	}

	public static TableInfo getInstance() {
		return instance;
	}

	public synchronized Table getTable(String dataSourceKey, Connection conn, String tableName) throws SQLException {
		Map dsTables = (Map) tables.get(dataSourceKey);
		if (dsTables == null) {
			dsTables = new HashMap();
			tables.put(dataSourceKey, dsTables);
		}
		// Lower-casing makes USERS and users share one entry. The connection is used only on a
		// cache miss, and if the Table constructor throws, nothing is cached for that name.
		Table table = (Table) dsTables.get(tableName.toLowerCase());
		if (table == null) {
			table = new Table(conn, tableName);
			dsTables.put(tableName.toLowerCase(), table);
		}
		return table;
	}

	public synchronized void refreshTableInfo() {
		tables.clear();
	}

	public synchronized void refreshTableInfo(String dataSourceKey) {
		tables.remove(dataSourceKey);
	}
}
