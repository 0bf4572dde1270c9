/*
 * Hands out JDBC connections by delegating to SQLUtil, and offers static close helpers for
 * connections, result sets and statements that accept null. getPool returns a single instance,
 * created eagerly, and the connection getters are called on it. The tenant overload first looks up
 * the tenant through SaasService, then opens the connection from the SQLUtil instance obtained for
 * that tenant's JNDI name. syncConnection is synchronized but has an empty body.
 */
package com.mimelor.common.db;

import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.SQLUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 连接池管理器
 */
public class ConnectionPoolMgr {
	
	/**
	 * Private, so the only instance is the one held in instance and returned by getPool.
	 */
	private ConnectionPoolMgr() {
		
	}

	private static ConnectionPoolMgr instance = new ConnectionPoolMgr();

	/**
	 * 关闭连接
	 * @param conn 连接
	 * @throws SQLException
	 */
	public static void closeConnection(Connection conn) throws SQLException {
		// Skips null and already-closed connections, so closing the same connection twice does not
		// call close again.
		if (conn != null && !conn.isClosed()) {
			conn.close();
		}
	}

	/**
	 * 关闭记录集
	 * @param result 记录集
	 * @throws SQLException
	 */
	public static void closeResultSet(ResultSet result) throws SQLException {
		if (result != null) {
			result.close();
		}
	}

	/**
	 * 关闭语句
	 * @param state 语句
	 * @throws SQLException
	 */
	public static void closeStatement(Statement state) throws SQLException {
		if (state != null) {
			state.close();
		}
	}

	/**
	 * 得到连接
	 * @return 连接
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return SQLUtil.getInstance().getConnection();
	}
	
	/**
	 * 得到连接
	 * @param type 连接类型
	 * @return 连接
	 * @throws SQLException
	 */
	public Connection getConnection(int type) throws SQLException {
		return SQLUtil.getInstance().getConnection(type);
	}

	/**
	 * 得到SaaS服务中的连接
	 * @param tenantId 租用户ID
	 * @param type 连接类型
	 * @return 连接
	 * @throws SQLException
	 */
	public Connection getConnection(String tenantId, int type) throws SQLException {
		Tenant tenant = SaasService.getInstance().getTenant(tenantId);
		// The SQLUtil instance is looked up by the tenant's JNDI name rather than taken from the
		// default getInstance().
		SQLUtil sqlUtil = SQLUtil.getInstance(tenant.getDbJndi());
		return sqlUtil.getConnection(type);
	}
	
	/**
	 * 得到指定自动提交设置的连接
	 * @param dynamic 是否自动提交
	 * @return 连接
	 * @throws SQLException
	 */
	public Connection getConnection(boolean dynamic) throws SQLException {
		Connection cnnDB = SQLUtil.getInstance().getConnection();
		// The autocommit mode is set before the connection is returned, and the caller must close
		// it.
		cnnDB.setAutoCommit(dynamic);
		return cnnDB;
	}

	/**
	 * 得到连接池
	 * @return 连接池
	 */
	public static ConnectionPoolMgr getPool() {
		return instance;
	}
	
	/**
	 * 同步连接
	 * @throws SQLException
	 */
	public synchronized void syncConnection() throws SQLException {
	}
}
