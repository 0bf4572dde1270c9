/*
 * Builds delete, insert, update and select SQL text for one table from a map of column values.
 * Insert and update read the table's columns through DBOperate.getTableInfo and include only
 * columns present in the parameter map, matched by lower-cased key. They emit ? placeholders and
 * add the matching values, in placeholder order, to the caller's list. Failures are caught and
 * printed, so a caller may receive partial or empty SQL text instead of an exception. The string
 * constants are map keys shared with DBOperate and PDao.
 */
package com.mimelor.common.db;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 映射到SQL类
 */
public class Map2Sql {
	/**
	 * TABLE_NAME and KEY_NAME are keys in the caller's map naming the table and key column;
	 * COLUMN_NAMES and COLUMN_TYPE hold the arrays built by getTableInfo.
	 */
	public static final String TABLE_NAME = "tableName";
	public static final String KEY_NAME = "keyName";
	public static final String COLUMN_NAMES = "columnNames";
	public static final String COLUMN_TYPE = "columnType";

	/**
	 * 构造函数
	 */
	public Map2Sql() {
		super();
	}

	/**
	 * 得到分隔符
	 * @param intType 类型
	 * @return 分隔符
	 */
	private String getQuote(int intType) {
		String szQuote = "";
		if ((intType == Types.CHAR) || (intType == Types.VARCHAR) || (intType == Types.TIMESTAMP) || (intType == Types.DATE)
				|| (intType == Types.TIME) || (intType == Types.LONGVARCHAR)) {
			// Character and date/time types get a single quote; other types, such as numbers, get
			// none.
			szQuote = "'";
		}
		return szQuote;
	}

	/**
	 * 得到表信息，出错时返回null
	 * @param szTableName 表名
	 * @return 表信息
	 * @throws Exception
	 */
	private Map getTableInfo(String szTableName) throws Exception {
		Map map = null;
		DBOperate db = new DBOperate();
		try {
			// Any failure is swallowed and null returned. Callers that then read from the map
			// throw, and that exception is caught by the callers' own handlers.
			map = db.getTableInfo(szTableName);
			map.put(szTableName, szTableName);
		} catch (Throwable t) {
		}
		return map;
	}

	/**
	 * 转换为字符串
	 * @param s 源字符串
	 * @return 转换后的字符串
	 * @throws UnsupportedEncodingException
	 */
	private String escapeString(String s) throws UnsupportedEncodingException {
		if (s == null) {
			s = "";
		}
		// Backslashes and single quotes are doubled for SQL literals. The resulting bytes are then
		// reread from ISO-8859-1 as GB2312.
		String s2 = StringUtils.replace(s, "\\", "\\\\");
		s2 = StringUtils.replace(s2, "'", "''");
		byte b[] = s2.getBytes("iso-8859-1");
		s2 = new String(b, "gb2312");
		return s2;
	}
	/**
	 * 得到删除语句
	 * @param szTableName 表名
	 * @param inParams 删除数据
	 * @return 删除语句
	 */
	public String getDeleteSQL(String szTableName, Map inParams) {
		StringBuffer strbSQL = new StringBuffer();
		try {
			// Only the table part is built; the WHERE clause is appended by the caller, as
			// PDao.delete and deleteGroup do.
			strbSQL.append("delete from ").append(szTableName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (strbSQL.toString());
	}

	/**
	 * 得到插入语句
	 * @param szTableName 表名
	 * @param param 插入数据
	 * @param values 按语句中?的顺序收到插入的值
	 * @return 插入语句
	 */
	public String getInsertSQL(String szTableName, Map param, List values) {
		StringBuffer strbSQL = new StringBuffer();
		try {
			Map map = null;
			StringBuffer strbSQLValue = new StringBuffer();
			map = this.getTableInfo(szTableName);
			String[] szColumnNames = (String[]) map.get(COLUMN_NAMES);
			int intNum = szColumnNames.length;
			boolean firstSet = true;
			String strValue = null;
			strbSQL.append("insert into ").append(szTableName).append(" ( ");
			strbSQLValue.append(" values (");
			for (int i = 0; i < intNum; ++i) {
				// Columns are matched by lower-cased name, and the value is cast to String, so the
				// map must hold strings for table columns.
				strValue = (String) param.get(szColumnNames[i].toLowerCase());
				// Null or absent values leave the column out. For columns id, name, age and param
				// {id:"1", age:"30"} the result is insert into t ( id, age ) values (?, ? ), with
				// values [1, 30].
				if (strValue != null) {
					if (firstSet) {
						firstSet = false;
					} else {
						strbSQL.append(", ");
						strbSQLValue.append(", ");
					}
					strbSQL.append(szColumnNames[i]);
					strbSQLValue.append("?");
					values.add(strValue);
				}
			}
			strbSQL.append(" )");
			strbSQLValue.append(" )");
			strbSQL.append(strbSQLValue.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return (strbSQL.toString());
	}

	/**
	 * 得到记录信息
	 * @param szTableName 表名
	 * @return 表信息
	 * @throws Exception
	 */
	public String getRecordInfo(String szTableName) throws Exception {
		StringBuffer strbSQL = new StringBuffer("select * from ");
		Map map = this.getTableInfo(szTableName);
		strbSQL.append(szTableName).append(" where ").append(map.get(KEY_NAME)).append(" = ");
		strbSQL.append(map.get(map.get(KEY_NAME)));
		return (strbSQL.toString());
	}

	/**
	 * 得到更新语句
	 * @param szTableName 表名
	 * @param param 信息
	 * @param values 按语句中?的顺序收到更新的值
	 * @return 更新语句
	 */
	public String getUpdateSQL(String szTableName, Map param, List values) {
		StringBuffer strbSQL = new StringBuffer();
		try {
			Map map = null;
			map = this.getTableInfo(szTableName);
			String[] szColumnNames = (String[]) map.get(COLUMN_NAMES);
			int intNum = szColumnNames.length;
			boolean firstSet = true;
			strbSQL.append("update ").append(szTableName).append(" set ");
			for (int i = 0; i < intNum; ++i) {
				// Only columns whose lower-cased name is a key in param appear, and the column
				// named by KEY_NAME is left out of the SET list.
				if (!param.containsKey(szColumnNames[i].toLowerCase())) {
					continue;
				}
				String strValue = (String) param.get(szColumnNames[i].toLowerCase());
				if (szColumnNames[i].toLowerCase().equals(param.get(KEY_NAME))) {
					continue;
				}
				if (firstSet) {
					firstSet = false;
				} else {
					strbSQL.append(", ");
				}
				strbSQL.append(szColumnNames[i]).append(" = ");
				// A null or empty value is written as the literal null, not a placeholder. For
				// param {keyName:"id", id:"5", name:"", age:"30"} the result is update t set name
				// = null, age = ? with values [30].
				if (strValue != null && !(strValue.equals(""))) {
					strbSQL.append("?");
					values.add(strValue);
				} else {
					strbSQL.append("null");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return (strbSQL.toString());
	}
}
