/*
 * Offers map-based CRUD and query methods over DBOperate and Map2Sql. Writes take a map holding
 * the table name, the key column name and the column values. Map2Sql turns that map into SQL with
 * ? placeholders, and the bound values go to SQLUtil.execute. Reads either run SQL text through
 * DBOperate or bind values on a prepared statement. They return rows as maps keyed by lower-cased
 * column labels, and each call opens and closes its own connection. Empty results come back as
 * null lists.
 */
package com.mimelor.common.db;

import com.mimelor.common.util.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局DAO服务
 */
public class PDao {
	private Map2Sql map2Sql;
	/**
	 * 数据库访问类
	 */
	protected DBOperate db = new DBOperate();

	/**
	 * 构造函数
	 */
	public PDao() {
		this.map2Sql = new Map2Sql();
	}
	
	/**
	 * 删除记录
	 * @param map 信息
	 * @throws Exception
	 */
	public void delete(Map map) throws Exception {
		// The key value is read from the map under the key column's own name. For example,
		// {tableName:"t", keyName:"id", id:"5"} gives delete from t where id = ? bound to 5.
		String szTableName = (String)map.get(Map2Sql.TABLE_NAME);
		String sql = this.map2Sql.getDeleteSQL(szTableName, map);
		String szKeyName = (String)map.get(Map2Sql.KEY_NAME);
		sql += (" where " + szKeyName + " = ?");
		ArrayList values = new ArrayList();
		values.add(map.get(szKeyName));
		this.execute(sql, values);
	}
	
	/**
	 * 删除记录
	 * @param map 信息
	 * @throws Exception
	 */
	public void deleteGroup(Map map) throws Exception {
		String szTableName = (String)map.get(Map2Sql.TABLE_NAME);
		String sql = this.map2Sql.getDeleteSQL(szTableName, map);
		String szKeyName = (String)map.get(Map2Sql.KEY_NAME);
		// 键值以逗号分隔，每个值对应一个?
		String[] keys = String.valueOf(map.get(szKeyName)).split(",");
		ArrayList values = new ArrayList();
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			marks.append(i == 0 ? "?" : ", ?");
			values.add(keys[i].trim());
		}
		sql += (" where " + szKeyName + " in (" + marks + ")");
		this.execute(sql, values);
	}

	/**
	 * 执行SQL
	 * @param strSQL:SQL查询语句
	 * @throws Exception 
	 */
	public void execute(String strSQL) throws Exception{
		Connection conn = null;			
		try {
			// The connection from connectDB is passed in, so db.execute leaves it open and this
			// finally closes it; close failures are printed, not thrown.
			conn = this.db.connectDB();
			this.db.execute(strSQL, conn);
		}finally{
			try {
				db.closeDB(conn);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * 执行带参数的SQL
	 * @param strSQL SQL语句
	 * @param values 按?的顺序绑定的值
	 * @throws Exception
	 */
	public void execute(String strSQL, ArrayList values) throws Exception {
		SQLUtil.getInstance().execute(strSQL, values);
	}

	/**
	 * 取单个对象表的记录列表
	 * @param szFrom FROM子句
	 * @param szWhere WHERE子句
	 * @param pageNo 页数
	 * @param pageSize 页大小
	 * @return
	 * @throws Exception
	 */
	public Map getRecordList(String szFrom, String szWhere, int pageNo, int pageSize) throws Exception {
		Map map = null;
		SQLUtil sqlUtil = SQLUtil.getInstance();
		// Because the connection is passed in, DBOperate uses it as is and this method closes it.
		Connection conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
		try {
			map = this.db.getRecordList(szFrom, szWhere, pageNo, pageSize, conn);
		} finally {
			this.db.closeDB(conn);
		}
		return map;
	}
	
	/**
	 * 取单个对象表的记录列表
	 * @param tableInfoMap
	 * @return
	 * @throws Exception
	 */
	public List getRecordList(Map tableInfoMap) throws Exception {
		String szTableName = (String)tableInfoMap.get(Map2Sql.TABLE_NAME);
		StringBuffer strbSQL = new StringBuffer("select * from ");
		strbSQL.append(szTableName);
		List list = null;
		String szKeyName = (String)tableInfoMap.get(Map2Sql.KEY_NAME);
		strbSQL.append(" where ").append(szKeyName).append(" = ?");
		ArrayList values = new ArrayList();
		// Binds the value stored in the map under the column named by KEY_NAME.
		values.add(tableInfoMap.get(szKeyName));
		list = this.query(strbSQL.toString(), values);
		return list;
	}

	/**
	 * 取单个对象表分页记录列表，以对象方式返回单个分页数据
	 * @param szFrom FROM子句
	 * @param szWhere WHERE子句
	 * @param pageNo 页数
	 * @param pageSize 页大小
	 * @return
	 * @throws Exception
	 */
	public Map getRecordListInObject(String szFrom, String szWhere, int pageNo, int pageSize) throws Exception {
		Map map = new HashMap();
		String strSQL = "";
		SQLUtil sqlUtil = SQLUtil.getInstance();
		Connection conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
		try {			
			StringBuffer strbSQL = new StringBuffer("select * ");
			strbSQL.append(szFrom).append(szWhere);
			strSQL = strbSQL.toString();
			// A scrollable cursor lets the page be reached by skipping (pageNo-1)*pageSize rows;
			// for example, page 2 with size 15 starts at row 16.
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = this.db.getRecordResultSet(strSQL, stmt);
			rs.last();
			pageNo--;
			// Before the first row: the reader moves to each row before reading it.
			rs.beforeFirst();
			for (int i = 0; i < pageNo * pageSize; i++) {
				rs.next();
			}
			List l = this.db.resultToMapByObject(rs, pageSize);
			map.put("list", l);
			rs.close();
			stmt.close();
		} finally {
			this.db.closeDB(conn);
		}
		return map;
	}

	/**
	 * 取单个对象表的记录
	 * @param tableInfoMap 存放记录信息
	 * @return 记录信息
	 * @throws Exception
	 */
	public Map getSingleRecord(Map tableInfoMap) throws Exception {
		Map recordMap = null;
		List recordList = getRecordList(tableInfoMap);
		if (recordList != null && recordList.size() > 0) {
			recordMap = (Map)recordList.get(0);
		}
		return recordMap;
	}
	/**
	 * 得到总数目
	 * @param szWhere
	 * @return 总数目
	 * @throws Exception
	 */
	public int getTotalNum(String szWhere) throws Exception{
		SQLUtil sqlUtil = SQLUtil.getInstance();
		Connection conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
		int num = 0;
		Map temp = null;
		try {
			StringBuffer strbSQL = new StringBuffer("select count(*) as total ");
			strbSQL.append(szWhere);
			temp = this.singleQuery(strbSQL.toString());
			// The count is read through the string converter, so it arrives as text and is parsed.
			// Any failure, including an empty result, leaves num at 0.
			String totalNum = (String)temp.get("total");
			num = Integer.parseInt(totalNum);
		}catch (Exception e) {
			
		}finally{
			conn.close();
		}
		return num;
	}

	/**
	 * 插入记录
	 * @param tableInfoMap 存放记录信息
	 * @throws Exception
	 */
	public void insert(Map tableInfoMap) throws Exception {
		String szTableName = (String)tableInfoMap.get(Map2Sql.TABLE_NAME);
		ArrayList values = new ArrayList();
		// getInsertSQL fills values in placeholder order before they are bound.
		String sql = this.map2Sql.getInsertSQL(szTableName, tableInfoMap, values);
		this.execute(sql, values);
	}

	/**
	 * 执行查询
	 * @param strSQL:SQL查询语句
	 * @return 存放返回结果的链表
	 * @throws Exception 
	 */
	public List query(String strSQL) throws Exception{			
		List result = null;
		Connection conn = null;			
		try {			
			SQLUtil sqlUtil = SQLUtil.getInstance();
			conn = sqlUtil.getConnection(Connection.TRANSACTION_READ_COMMITTED);
			// Plain SQL text with no binding, and rows come back with string values.
			result = this.db.getRecordList(strSQL, conn);
		}finally{
			this.db.closeDB(conn);
		}
		return result;
	}

	/**
	 * 执行带参数的查询
	 * @param strSQL SQL查询语句
	 * @param values 按?的顺序绑定的值
	 * @return 存放返回结果的链表
	 * @throws Exception
	 */
	public List query(String strSQL, ArrayList values) throws Exception {
		Connection conn = SQLUtil.getInstance().getConnection(Connection.TRANSACTION_READ_COMMITTED);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(strSQL);
			for (int i = 0; i < values.size(); i++) {
				// JDBC parameters are 1-based, so list index i binds to placeholder i+1.
				stmt.setObject(i + 1, values.get(i));
			}
			return this.db.resultToMap(stmt.executeQuery());
		} finally {
			// The statement closes before the connection, even if the query fails.
			SQLUtil.closeStatement(stmt);
			this.db.closeDB(conn);
		}
	}

	/**
	 * 执行单一查询
	 * @param strSQL 查询语句
	 * @return 查询结果
	 * @throws Exception
	 */
	public Map singleQuery(String strSQL) throws Exception {
		List list = this.query(strSQL);
		Map result = null;
		// Returns the first row, or null when the query has no rows.
		if (list == null || list.size() == 0) {
			result = null;
		} else {
			result = (Map)list.get(0);
		}
		return result;
	}

	/**
	 * 更新记录
	 * @param map 要更新的信息
	 * @throws Exception
	 */
	public void update(Map map) throws Exception {
		String szTableName = (String)map.get(Map2Sql.TABLE_NAME);
		ArrayList values = new ArrayList();
		String sql = this.map2Sql.getUpdateSQL(szTableName, map, values);
		// The WHERE placeholder is appended last, so its value must follow the SET values in the
		// list.
		sql += (" where " + map.get(Map2Sql.KEY_NAME) + " = ?");
		values.add(map.get(map.get(Map2Sql.KEY_NAME)));
		this.execute(sql, values);
	}
}
