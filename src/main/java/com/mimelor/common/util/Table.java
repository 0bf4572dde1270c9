/*
 * Reads a table's column layout and primary key once, in the constructor, using a caller-supplied
 * connection. Columns and their JDBC types come from the metadata of an empty query, and key
 * columns come from DatabaseMetaData. Every name is lower-cased so that names, typeInfo and keys
 * can be matched against one another. The getters hand out the live lists and map, not copies.
 */
package com.mimelor.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 表结构：小写的列名（按表中顺序）、列的java.sql.Types类型和主键列。连接由调用者管理。
 */
public class Table {
	private String tableName;
	private ArrayList names = new ArrayList();
	private HashMap typeInfo = new HashMap();
	private ArrayList keys = new ArrayList();

	public Table(Connection conn, String tableName) throws SQLException {
		this.tableName = tableName;
		// The condition 1<0 is always false, so the query returns no rows and only its metadata is
		// used.
		PreparedStatement pstmt = conn.prepareStatement("select * from " + tableName + " where 1<0");
		ResultSet rs = null;
		try {
			rs = pstmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			// ResultSetMetaData is 1-based. names keeps the columns in the order the query returns
			// them.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String name = meta.getColumnName(i).toLowerCase();
				names.add(name);
				// Stored as a java.sql.Types code boxed in an Integer, keyed by the lower-cased
				// column name.
				typeInfo.put(name, new Integer(meta.getColumnType(i)));
			}
			// Closed here because rs is reused for the key query below, and the finally block only
			// closes whichever result set rs holds last.
			rs.close();
			// The catalog keeps unquoted names in the database's own case, e.g. lower case on
			// PostgreSQL and upper case on Oracle.
			DatabaseMetaData dbMeta = conn.getMetaData();
			String storedName = tableName;
			if (dbMeta.storesLowerCaseIdentifiers()) {
				storedName = tableName.toLowerCase();
			} else if (dbMeta.storesUpperCaseIdentifiers()) {
				storedName = tableName.toUpperCase();
			}
			// Null catalog and schema do not narrow the search, so key columns of a same-named
			// table in any schema are collected as well.
			rs = dbMeta.getPrimaryKeys(null, null, storedName);
			while (rs.next()) {
				// Lower-cased to match the entries in names and typeInfo.
				keys.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			pstmt.close();
		}
	}

	public String getTableName() {
		return tableName;
	}

	public ArrayList getNames() {
		return names;
	}

	public HashMap getTypeInfo() {
		return typeInfo;
	}

	public ArrayList getKeys() {
		return keys;
	}

	public int getColumnSize() {
		return names.size();
	}
}
