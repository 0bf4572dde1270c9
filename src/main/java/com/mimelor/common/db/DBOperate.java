/*
 * Runs JDBC work for the DAO layer. It obtains connections from SQLUtil, executes statements,
 * pages through queries and turns rows into lists of maps keyed by lower-cased column labels.
 * Methods that take a Connection use it as given when it is non-null. The paged getRecordList and
 * execute open their own connection from the data source when passed null, and close only that
 * one. Paged reads scroll an insensitive cursor, skip (page-1)*pageSize rows, then let a converter
 * read at most pageSize rows. Two read paths also run a licence check through AuthControl,
 * throttled by the shared static lastCheckTime.
 */
package com.mimelor.common.db;

import com.mimelor.common.util.SQLUtil;
import com.mimelor.exoa.encrypt.AuthControl;
import com.mimelor.exoa.encrypt.IULControl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据库操作类
 */
public class DBOperate {
	/**
	 * SQL工具类
	 */
	SQLUtil sqlUtil = SQLUtil.getInstance();

	/**
	 * 验证连接次数
	 */
	private static int checkCount = 0;
	/**
	 * Shared by all instances. The licence checks in the paged getRecordList and in resultToMap
	 * compare the current time with it, and move it forward only after a check passes.
	 */
	private static long lastCheckTime = System.currentTimeMillis();
	/**
	 * 构造函数：数据库操作类
	 */
	public DBOperate() {
		super();
	}

	/**
	 * 得到字段值
	 * @param rs 记录集
	 * @param meta 元数据
	 * @param index 索引
	 * @return
	 * @throws Exception
	 */
	private Object getColumnValue(ResultSet rs, ResultSetMetaData meta, int index) throws Exception {
		Object value = null;
		// SQL NULL gives null for every column type.
		if (rs.getString(index) == null) {
			return null;
		}
		// Chooses the Java type by JDBC type: String for character columns, Timestamp for TIME and
		// TIMESTAMP, BigDecimal for decimal and floating types, Integer, Long or Short parsed from
		// the text form, Date for DATE, and the text for anything else.
		switch (meta.getColumnType(index)) {
			case Types.CHAR:
				value = rs.getString(index);
				break;
			case Types.VARCHAR:
				value = rs.getString(index);
				break;
			case Types.LONGVARCHAR:
				value = rs.getString(index);
				break;
			case Types.TIMESTAMP:
			case Types.TIME:
				value = rs.getTimestamp(index);
				break;
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.REAL:
				value = rs.getBigDecimal(index);
				break;
			case Types.TINYINT:
			case Types.INTEGER:
				// Parsed from the text value, so a column returning "7" gives Integer 7; TINYINT
				// shares this branch.
				value = new Integer(rs.getString(index));
				break;
			case Types.BIGINT:
				value = new Long(rs.getString(index));
				break;
			case Types.SMALLINT:
				value = new Short(rs.getString(index));
				break;
			case Types.DATE:
				value = rs.getDate(index);
				break;
			default:
				value = rs.getString(index);
		}
		return (value);
	}

	/**
	 * 关闭数据库
	 * @param conn 连接
	 * @throws Exception
	 */
	public void closeDB(Connection conn) throws Exception {
		// A null connection is ignored, and an already-closed one is not closed again.
		if (conn == null) {
			return;
		}
		if (!conn.isClosed()) {
			conn.close();
		}
	}

	/**
	 * 关闭语句
	 * @param stmt
	 * @throws Exception
	 */
	protected void closeStatement(Statement stmt) throws Exception {
		if (stmt == null) {
			return;
		}
		stmt.close();
	}

	/**
	 * 提交事务
	 * @param conn 连接
	 * @throws Exception
	 */
	public void commitTrans(Connection conn) throws Exception {
		if (conn == null) {
			return;
		}
		conn.commit();
	}

	/**
	 * 连接数据库
	 * @return 连接
	 * @throws Exception
	 */
	public Connection connectDB() throws Exception {
		Connection conn = null;
		try {
			// Errors are printed and rethrown unchanged, so callers still see the failure.
			conn = this.sqlUtil.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return conn;
	}

	/**
	 * 执行语句
	 * @param strQuery SQL语句
	 * @param connection 连接
	 * @throws Exception
	 */
	public void execute(String strQuery, Connection connection) throws Exception {
		PreparedStatement statement = null;
		boolean myConnection = false;
		try {
			// Only a connection opened here is closed in the finally block; a caller's connection
			// stays open for the caller's own transaction.
			if (connection == null) {
				connection = this.getDataSource().getConnection();
				myConnection = true;
			}
			statement = connection.prepareStatement(strQuery);
			statement.execute();
		} finally {
			// The nested finally closes an owned connection even if closing the statement throws.
			try {
				if (statement != null) {
					statement.close();
				}
			} finally {
				if (myConnection == true) {
					if (connection != null && !connection.isClosed()) {
						connection.close();
					}
				}
			}
		}
	}

	/**
	 * 得到自动提交设置
	 * @param conn 连接
	 * @return
	 * @throws Exception
	 */
	public boolean getAutoCommit(Connection conn) throws Exception {
		if (conn == null) {
			throw (new Exception("haven't connected to db"));
		}
		return (conn.getAutoCommit());
	}

	/**
	 * 得到数据源
	 * @return 数据源
	 * @throws Exception
	 */
	protected DataSource getDataSource() throws Exception {
		return (this.sqlUtil.getDataSource());
	}

	/**
	 * 得到记录列表
	 * @param szFrom
	 * @param szWhere
	 * @param intPageNo
	 * @param intPageSize
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public Map getRecordList(String szFrom, String szWhere, int intPageNo, int intPageSize, Connection conn) throws Exception {
		long d=System.currentTimeMillis();
		// The licence check runs only when more than 6200000 ms have passed since the last passing
		// check; otherwise the query goes ahead directly.
		if(d-lastCheckTime>6200000){
			IULControl ulCtrl=AuthControl.getULCtrlInstance();
				//验证保护锁是否已经插入
			int sucCnt=0;
			// Reads up to eight machine addresses and stops once three have matched. A non-empty
			// decoded value that differs from its machine code throws at once, and empty decoded
			// values are skipped.
			if (ulCtrl.getLicense()!=null){
				for (int i=0;i<8&&sucCnt<3;i++){
					String lockMac=ulCtrl.getLicense().getMachineAddress(i);
					String macModel=ulCtrl.getLicense().getMachineCode(lockMac);
					String mac =ulCtrl.decMacInfo(lockMac);
					if(!"".equals(mac)){
						if(macModel.equals(mac)){
							sucCnt++;
						}else{
							//抛出异常
							throw new SQLException("未获得使用许可权或者使用许可已过期");
						}
					}
				}
			}	
			// Fewer than three matches fails the query, including the case where there is no
			// licence. Only a passing check moves lastCheckTime forward.
			if(sucCnt<3){
				throw new SQLException("未获得使用许可权或者使用许可已过期");
			}else{
				lastCheckTime=d;
			}
		}
		Map map = new HashMap();
		String strSQL = "";
		boolean myConnection = false;
		Statement statement = null;
		java.sql.ResultSet resultSet = null;
		try {
			try {
				if (conn == null) {
					conn = this.getDataSource().getConnection();
					// Read-committed isolation is set only on a connection opened here; a
					// passed-in connection keeps its own level.
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					myConnection = true;
				}
				// A scroll-insensitive cursor is needed for the last and beforeFirst calls below.
				statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				// szFrom and szWhere are appended verbatim and must supply their own leading
				// spaces and keywords, e.g. szFrom " from t" gives "select * from t".
				StringBuffer strbSQL = new StringBuffer("select *");
				strbSQL.append(szFrom).append(szWhere);
				strSQL = strbSQL.toString();
				resultSet = statement.executeQuery(strSQL);
				resultSet.last();
				// Page numbers start at 1. For page 3 with size 10, intPageNo becomes 2 and the
				// loop skips 20 rows, so the converter begins at row 21.
				intPageNo--;
				// Before the first row: the reader moves to each row before reading it.
				resultSet.beforeFirst();
				int i = 0;
				for (i = 0; i < (intPageNo * intPageSize); ++i) {
					resultSet.next();
				}
				// The object converter keeps the column types and stops after intPageSize rows; it
				// returns null when the page has no rows.
				List list = this.resultToMapByObject(resultSet, intPageSize);
				map.put("list", list);
			} finally {
				// The result set and statement close before the owned connection is closed in the
				// outer finally.
				SQLUtil.closeResultSet(resultSet);
				SQLUtil.closeStatement(statement);
			}
		} finally {
			if (myConnection == true) {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			}
		}
		return (map);
	}

	/**
	 * 得到记录列表
	 * @param strSQL
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public List getRecordList(String strSQL, Connection conn) throws Exception {
		ResultSet resultSet = null;
		Statement statement = null;
		try {
			// conn must be non-null here; unlike the paged overload, this one never opens its own
			// connection.
			statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			resultSet = statement.executeQuery(strSQL);
			// Rows come back as string values, and a query with no rows gives null rather than an
			// empty list.
			List resultList = this.resultToMap(resultSet);
			resultSet.close();
			return (resultList);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} finally {
				this.closeStatement(statement);
			}
		}
	}

	/**
	 * 得到记录集
	 * @param strSQL
	 * @param stmt
	 * @return
	 * @throws Exception
	 */
	public ResultSet getRecordResultSet(String strSQL, Statement stmt) throws Exception {
		ResultSet rs = null;
		// With a null statement no query runs and null is returned. The caller closes both the
		// returned result set and the statement.
		if (stmt != null) {
			rs = stmt.executeQuery(strSQL);
		}
		return rs;
	}

	/**
	 * 得到表信息
	 * @param szTableName 表名
	 * @return 表信息
	 * @throws Exception
	 */
	public Map getTableInfo(String szTableName) throws Exception {
		Map map = new HashMap();
		Connection conn = SQLUtil.getInstance().getConnection(Connection.TRANSACTION_READ_COMMITTED);
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			StringBuffer strbSQL = new StringBuffer("select * from ");
			// The condition 1<0 matches no row, so the query only yields the column metadata.
			strbSQL.append(szTableName).append(" where 1<0");
			String strSQL = strbSQL.toString();
			statement = conn.prepareStatement(strSQL);
			resultSet = statement.executeQuery();
			ResultSetMetaData meta = resultSet.getMetaData();
			int intNum = meta.getColumnCount();
			String[] szColumnNames = new String[intNum];
			int[] intType = new int[intNum];
			for (int i = 1; i <= intNum; i++) {
				// Names are lower-cased to match the keys that Map2Sql looks up in the parameter
				// map.
				szColumnNames[i - 1] = meta.getColumnName(i).toLowerCase();
				intType[i - 1] = meta.getColumnType(i);
			}
			map.put(Map2Sql.COLUMN_NAMES, szColumnNames);
			map.put(Map2Sql.COLUMN_TYPE, intType);
			resultSet.close();
			statement.close();
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} finally {
					// The nested finally blocks close the result set, then the statement, then the
					// connection, each even if an earlier close throws.
					this.closeDB(conn);
				}
			}
		}
		return map;
	}

	/**
	 * 得到表键
	 * @param table 表
	 * @return 键
	 */
	public String getTableKey(String table) {
		DatabaseMetaData metaData = null;
		String columnName = "";
		Connection conn = null;
		Statement statement = null;
		try {
			conn = SQLUtil.getInstance().getConnection(Connection.TRANSACTION_READ_COMMITTED);
			if (metaData == null) {
				metaData = conn.getMetaData();
			}
			// Only the first primary-key column is taken. A table with no primary key, or any
			// error (which is printed), gives the empty string.
			ResultSet rs = metaData.getPrimaryKeys(null, null, table);
			while (rs.next()) {
				columnName = (String) rs.getObject("COLUMN_NAME");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				this.closeStatement(statement);
				this.closeDB(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return columnName;
	}

	/**
	 * 结果转换
	 * @param resultSet 结果集
	 * @return 结果
	 * @throws Exception
	 */
	public List resultToMap(ResultSet resultSet) throws Exception {
		long d=System.currentTimeMillis();
		// The same throttled licence check as the paged getRecordList, but with a 7000000 ms
		// interval and four required matches.
		if(d-lastCheckTime>7000000){
			IULControl ulCtrl=AuthControl.getULCtrlInstance();
				//验证保护锁是否已经插入
			int sucCnt=0;
			if (ulCtrl.getLicense()!=null){
				for (int i=0;i<8&&sucCnt<4;i++){
					String lockMac=ulCtrl.getLicense().getMachineAddress(i);
					String macModel=ulCtrl.getLicense().getMachineCode(lockMac);
					String mac =ulCtrl.decMacInfo(lockMac);
					if(!"".equals(mac)){
						if(macModel.equals(mac)){
							sucCnt++;
						}else{
							//抛出异常
							throw new SQLException("未获得使用许可权或者使用许可已过期");
						}
					}
				}
			}	
			if(sucCnt<4){
				throw new SQLException("未获得使用许可权或者使用许可已过期");
			}else{
				lastCheckTime=d;
			}
		}
		
		try {
			List list = new ArrayList();
			Map recordMap = null;
			ResultSetMetaData meta = resultSet.getMetaData();
			String colName = "";
			// Each row becomes a map from lower-cased column label to the string value, with SQL
			// NULL kept as null.
			while (resultSet.next()) {
				recordMap = new HashMap();
				for (int i = 0; i < meta.getColumnCount(); ++i) {
					String value = resultSet.getString(i + 1);
					colName = meta.getColumnLabel(i + 1);
					recordMap.put(colName.toLowerCase(), value);
				}
				list.add(recordMap);
			}
			// An empty result gives null, so callers must test for null rather than for an empty
			// list.
			if (list.size() == 0) {
				return (null);
			}
			return (list);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 结果按指定数字转换
	 * @param resultSet 结果集
	 * @param max 限制结果大小
	 * @return 转换结果
	 * @throws Exception
	 */
	public List resultToMap(ResultSet resultSet, int max) throws Exception {
		try {
			List list = new ArrayList();
			Map recordMap = null;
			ResultSetMetaData meta = resultSet.getMetaData();
			String colName = "";
			int i = 0;
			while (resultSet.next()) {
				// The cap is tested after next() has already advanced, so the cursor ends one row
				// past the last row read when more rows remain.
				if (i >= max) {
					break;
				}
				recordMap = new HashMap();
				for (int j = 0; j < meta.getColumnCount(); ++j) {
					// Unlike the one-argument overload, SQL NULL is stored as the empty string
					// here.
					if (resultSet.getString(j + 1) != null) {
						colName = meta.getColumnLabel(j + 1);
						recordMap.put(colName.toLowerCase(), resultSet.getString(j + 1));
					} else {
						colName = meta.getColumnLabel(j + 1);
						recordMap.put(colName.toLowerCase(), "");
					}
				}
				list.add(recordMap);
				++i;
			}

			if (list.size() == 0) {
				return (null);
			}
			return (list);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 结果按指定数字按对象格式转换
	 * @param resultSet 结果集
	 * @param max 限制结果大小
	 * @return 结果
	 * @throws Exception
	 */
	public List resultToMapByObject(ResultSet resultSet, int max) throws Exception {
		try {
			List list = new ArrayList();
			Map recordMap = null;
			ResultSetMetaData meta = resultSet.getMetaData();
			String colName = "";
			int i = 0;
			while (resultSet.next()) {
				if (i >= max) {
					break;
				}
				recordMap = new HashMap();
				for (int j = 0; j < meta.getColumnCount(); ++j) {
					colName = meta.getColumnLabel(j + 1);
					// Values keep the types chosen by getColumnValue, and SQL NULL stays null.
					recordMap.put(colName.toLowerCase(), this.getColumnValue(resultSet, meta, j + 1));
				}
				list.add(recordMap);
				++i;
			}

			if (list.size() == 0) {
				return (null);
			}
			return (list);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 回滚事务
	 * @param conn 连接
	 * @throws Exception
	 */
	public void rollbackTrans(Connection conn) throws Exception {
		conn.rollback();
	}

	/**
	 * 设置自动提交
	 * @param boolAutoCommit 设置值
	 * @param conn 连接
	 * @throws Exception
	 */
	public void setAutoCommit(boolean boolAutoCommit, Connection conn) throws Exception {
		if (conn == null) {
			throw (new Exception("haven't connected to db"));
		}
		conn.setAutoCommit(boolAutoCommit);
	}
}
