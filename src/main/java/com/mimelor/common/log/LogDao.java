/*
 * Reads, counts and deletes rows of the log_message table, and reads the log_category table,
 * through SQLUtil. Every query binds its values as ? parameters, added in the same order as their
 * placeholders. The condition-based page, count and delete methods build the same optional
 * filters, so for the same arguments a count matches the rows a page or delete covers. Keep the
 * three in step when a filter changes.
 */
package com.mimelor.common.log;

import com.mimelor.common.OAConstant;
import com.mimelor.common.util.SQLUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogDao {

	public static final String LOG_LOG_TABLE      = "log_message";
	public static final String LOG_CATEGORY_TABLE = "log_category";

	private SQLUtil sqlUtil;
	/**
	 * Read once when the class loads; debug output goes to standard out.
	 */
	private static  boolean debug= System.getProperty(OAConstant.DEBUG)!=null&&System.getProperty(OAConstant.DEBUG).equals("true");
	
	public LogDao() {
		sqlUtil = SQLUtil.getInstance();
	}


	/** 获取所有分类日志 */
	public List findAllCategorys() throws SQLException {
		StringBuffer sql = new StringBuffer();

		sql.append("select * from ").append(LOG_CATEGORY_TABLE);
		ArrayList result = sqlUtil.query(sql.toString());

		return result;
	}

	/** 根据Id获取分类日志 */
	public List findCategoryById(int id) throws SQLException {
		ArrayList params = null;
		StringBuffer sql = new StringBuffer();
		sql.append("Select * From ").append(LOG_CATEGORY_TABLE);
		sql.append(" Where id = ?");
		params = new ArrayList();
		params.add(new Integer(id));

		ArrayList result = sqlUtil.query(sql.toString(), params);
		return result;
	}

	/** 按分类(类型)Id列出所有日志 */
	public List findLogsByCategory(int categoryId, int pageNo, int pageSize) throws SQLException {
		StringBuffer sql = new StringBuffer();
		ArrayList params = new ArrayList();
		List list = null;

		// Rows are limited to those after a cutoff computed below. The cutoff's Timestamp must be
		// the first parameter because its placeholder comes first.
		sql.append("select * from ").append(LOG_LOG_TABLE).append(" where logtime > ? ");
		Calendar cal=Calendar.getInstance();
	
		// With a lenient Calendar, day 0 rolls back to the last day of the previous month. Hour 0
		// zeroes the hour, while minutes, seconds and milliseconds keep their current values. The
		// query therefore covers the current month plus the rest of the previous month's last day.
		cal.set(Calendar.DAY_OF_MONTH,0);
		cal.set(Calendar.HOUR_OF_DAY,0);
		params.add(new Timestamp(cal.getTimeInMillis()));
		
		// A categoryId of -1 drops the category filter and lists every category. The ordering
		// clause is appended in both branches, after any filter.
		if(categoryId!=-1){
			sql.append(" and  category_id = ? order by logtime desc");
			params.add(new Integer(categoryId));
		}else{
			sql.append(" order by logtime desc");
		}
	
		list = sqlUtil.getPage(sql.toString(), params, pageNo, pageSize).getList();

		return list;
	}
	
	
	/** 列出所有满足条件的日志 */
	public List findLogsByCondition(
		int    categoryId,
		String description,
		String userName,
		String clientIP,
		String machineName,
		String source,
		String event,
		int    pageNo,
		int    pageSize) throws SQLException {
		StringBuffer sql = new StringBuffer();
		ArrayList params = null;
		List list = null;
		sql.append(" select * from ").append(LOG_LOG_TABLE);
		params = null;
		if (debug) {
			System.out.print("logDao类findLogsByCondition()的形参：");
			System.out.print("Category_id=" + categoryId +
				";description=" + description);
			System.out.print(";userName=" + userName + ";clientIP=" + clientIP +
				";machineName=" + machineName);
			System.out.println(";source=" + source + ";event=" + event);
		}
		// Unlike findLogsByCategory, this query has no logtime cutoff and always filters on
		// categoryId, even when it is -1.
		sql.append(" where category_id = ? ");
		params = new ArrayList();
		params.add(new Integer(categoryId));
		// Each text filter is added only when it is non-null and non-empty. Wrapping the value in
		// % makes the like a substring match, while the IP filter is an exact match.
		if (description != null && !"".equals(description)) {
			sql.append(" and description like ?");
			params.add("%" + description + "%");
		}
		if (userName != null && !"".equals(userName)) {
			sql.append(" and username like ?");
			params.add("%" + userName + "%");
		}
		if (clientIP != null && !"".equals(clientIP)) {
			sql.append(" and ip = ?");
			params.add(clientIP);
		}
		if (machineName != null && !"".equals(machineName)) {
			sql.append(" and machine like ?");
			params.add("%" + machineName + "%");
		}
		if (source != null && !"".equals(source)) {
			sql.append(" and source like ?");
			params.add("%" + source + "%");
		}
		if (event != null && !"".equals(event)) {
			sql.append(" and event like ?");
			params.add("%" + event + "%");
		}
		sql.append(" order by logtime desc");
		if (debug)
			System.out.println("logDao类findLogsByCondition()方法中的SQL:" + sql.toString());
		list = sqlUtil.getPage(sql.toString(), params, pageNo, pageSize).getList();

		return list;
	}
	
	/** 分类日志总数 */
	public int getLogCount(int id) throws Exception {
		int recorderNumber = 0;
		ArrayList params = new ArrayList();
		// Parameters are added category first, then the cutoff, matching the placeholder order in
		// the SQL built below.
		params.add(new Integer(id));
		// Same cutoff as findLogsByCategory: the last day of the previous month with the hour
		// zeroed.
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH,0);
		cal.set(Calendar.HOUR_OF_DAY,0);
		params.add(new Timestamp(cal.getTimeInMillis()));
		StringBuffer sql = new StringBuffer();
		sql.append(" select count(*)  from ").append(LOG_LOG_TABLE).append(" where category_id = ? and logtime > ? ");

		recorderNumber = sqlUtil.queryRecordCount(sql.toString(), params);

		return recorderNumber;
	}
	
	/** 用指定条件查询分类日志总数*/
	public int getLogCountByCondition(
		int    categoryId,
		String description,
		String userName,
		String clientIP,
		String machineName,
		String source,
		String event) throws SQLException {

		int recorderNumber = 0;
		StringBuffer sql = new StringBuffer();
		// Filters must stay identical to findLogsByCondition so this count matches the pages it
		// returns. The ordering clause is left out because it does not change a count.
		sql.append(" select count(*) from ").append(LOG_LOG_TABLE).append(" where category_id = ? ");
		ArrayList params = new ArrayList();
		params.add(new Integer(categoryId));
		if (description != null && !"".equals(description)) {
			sql.append(" and description like ?");
			params.add("%" + description + "%");
		}
		if (userName != null && !"".equals(userName)) {
			sql.append(" and username like ?");
			params.add("%" + userName + "%");
		}
		if (clientIP != null && !"".equals(clientIP)) {
			sql.append(" and ip = ?");
			params.add(clientIP);
		}
		if (machineName != null && !"".equals(machineName)) {
			sql.append(" and machine like ?");
			params.add("%" + machineName + "%");
		}
		if (source != null && !"".equals(source)) {
			sql.append(" and source like ?");
			params.add("%" + source + "%");
		}
		if (event != null && !"".equals(event)) {
			sql.append(" and event like ?");
			params.add("%" + event + "%");
		}

		recorderNumber = sqlUtil.queryRecordCount(sql.toString(), params);
		return recorderNumber;
	}

	/** 删除指定分类的所有日志 */
	public void removeLogsByCategory(int categoryId) throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Deletes every row for the category, without the time cutoff that the listing and count
		// by category apply.
		sql.append("delete from ").append(LOG_LOG_TABLE);
		sql.append(" where category_id = ?");
		ArrayList params = new ArrayList();
		params.add(new Integer(categoryId));
		sqlUtil.execute(sql.toString(), params);
	}
	
	/** 删除指定条件日志 */
	public int removeLogsByCondition(
		int    categoryId,
		String description,
		String userName,
		String clientIP,
		String machineName,
		String source,
		String event) throws SQLException {
		StringBuffer sql = new StringBuffer();
		sql.append("delete from ").append(LOG_LOG_TABLE);
		sql.append(" where category_id = ? ");
		ArrayList params = new ArrayList();
		params.add(new Integer(categoryId));
		// Same filters as findLogsByCondition. With every text argument null or empty, all rows of
		// the category are deleted.
		if (description != null && !"".equals(description)) {
			sql.append(" and description like ?");
			params.add("%" + description + "%");
		}
		if (userName != null && !"".equals(userName)) {
			sql.append(" and username like ?");
			params.add("%" + userName + "%");
		}
		if (clientIP != null && !"".equals(clientIP)) {
			sql.append(" and ip = ?");
			params.add(clientIP);
		}
		if (machineName != null && !"".equals(machineName)) {
			sql.append(" and machine like ?");
			params.add("%" + machineName + "%");
		}
		if (source != null && !"".equals(source)) {
			sql.append(" and source like ?");
			params.add("%" + source + "%");
		}
		if (event != null && !"".equals(event)) {
			sql.append(" and event like ?");
			params.add("%" + event + "%");
		}
		if (debug) {
			System.out.print("logDao类removeLogsByCondition()的形参：");
			System.out.print("Category_id=" + categoryId +
				";description=" + description);
			System.out.print(";userName=" + userName + ";clientIP=" + clientIP +
				";machineName=" + machineName);
			System.out.println(";source=" + source + ";event=" + event);
		}

		// Returns whatever SQLUtil.execute reports for the statement.
		return sqlUtil.execute(sql.toString(), params);
	}

}
