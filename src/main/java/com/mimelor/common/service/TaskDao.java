/*
 * Data access for the timer_service table, keyed by id, which also keeps TaskManager's pool in
 * step with the table. allStart gathers start_flag=1 rows from every local tenant's database into
 * Tasks tagged with that tenant and hands them to TaskManager in one call. allStop stops the pool
 * and then marks the rows stopped in each tenant database. taskStart and taskStop act on single
 * ids for the current tenant.
 */
package com.mimelor.common.service;

import com.mimelor.common.base.BaseDao;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.KeyGenerator;
import com.mimelor.common.util.SQLUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskDao extends BaseDao{
	public TaskDao() {
		this.setTableName("timer_service");
		this.setKeyName("id");
	}

	/***
	 * 根据任务名称查询该任务是否存在
	 * */
	public boolean IsExist(int id,String taskName) {
		boolean isTaskExist = false;
		// Rows with this id are excluded, so a task keeping its own name is not a clash. A
		// SQLException is printed and reported as false.
		String sql = "select id from " + this.tableName +
			  " where id <>? and name =?";
		ArrayList param = new ArrayList();
		param.add(0,new Integer(id));
		param.add(1,taskName);
		try {
			SQLUtil util = SQLUtil.getInstance();
			int count = util.query(sql, param).size();
			if(count != 0){
				isTaskExist = true;
			}
			else{
				isTaskExist = false;
			}
		} catch (SQLException ex) {
			System.out.println("根据任务名称查询该任务是否存在出错");
			ex.printStackTrace();
		}
		return isTaskExist;
	}

	public boolean IsExist(String taskName) {
		boolean isTaskExist = false;
		// Same check over all rows; a database error also reads as no match.
		String sql = "select id from " + this.tableName + " where name=? ";
		ArrayList param = new ArrayList();
		param.add(0,taskName);
		try {
			SQLUtil util = SQLUtil.getInstance();
			int count = util.query(sql, param).size();
			if(count != 0){
				isTaskExist = true;
			}
			else{
				isTaskExist = false;
			}
		} catch (SQLException ex) {
			System.out.println("根据任务名称查询该任务是否存在出错");
			ex.printStackTrace();
		}
		return isTaskExist;
	}

	public void allStart() throws Exception {
		Map allTenantMap = SaasService.getInstance().getLocalTenants();
		Iterator iter = allTenantMap.values().iterator();
		ArrayList taskList = new ArrayList();
		while(iter.hasNext()){
			Tenant tenant = (Tenant)iter.next();
			try{
				// Each tenant has its own try, so a failing tenant is skipped. Tasks built before
				// the failure stay in taskList, but that tenant's status update does not run.
				SQLUtil util = SQLUtil.getInstance(tenant.getDbJndi());
				List list = util.getRecordList(this.tableName, "start_flag=1", null, null);
				Iterator iter1 = list.iterator();
				while (iter1.hasNext()) {
					Task task = new Task((Map)iter1.next());
					task.setTenantId(tenant.getTenantId());
					taskList.add(task);
				}
				// Only the rows started here are marked running.
				util.execute("update " + this.tableName +" set status=1 where start_flag=1");
			}
			catch(Exception ex){
				System.out.println("初始化租户"+tenant.getTenantId()+"的定时服务发生错误：");
				ex.printStackTrace();
			}
		}
		// Called once with the combined list, even when the list is empty.
		TaskManager.getInstance(taskList);
	}

	public void allStop() throws Exception {
		// The pool is stopped before any database is touched; a tenant whose update fails keeps
		// its old status values.
		TaskManager.getInstance().stopAll();
		Map allTenantMap = SaasService.getInstance().getLocalTenants();
		Iterator iter = allTenantMap.values().iterator();
		while(iter.hasNext()){
			Tenant tenant = (Tenant)iter.next();
			try{
				SQLUtil util = SQLUtil.getInstance(tenant.getDbJndi());
				util.execute("update " + this.tableName +" set status=" + Task.TASK_STATUS_STOPPED);
			}
			catch(Exception ex){
				System.out.println("停止租户"+tenant.getTenantId()+"的定时服务发生错误：");
				ex.printStackTrace();
			}
		}
	}
	public int getCount() {
		// Defaults to 1, which is also returned when the query fails or yields a number of rows
		// other than one.
		int count = 1;
		String sql = "select count(*) fc from " + this.tableName;
		ArrayList param = new ArrayList();
		try {
			SQLUtil util = SQLUtil.getInstance();
			List rows = util.query(sql, param);
			if (rows.size() == 1) {
				HashMap row = (HashMap) rows.iterator().next();
				String databaseType = ConfigHelper.fastGetConfig("common", "databaseType");
				if(databaseType == null) {
		    	      databaseType = "";
		    	}
		    	// The MySQL branch expects fc as a Long. Other databases go through toString, so a
		    	// numeric 5 becomes "5" and then 5; a missing databaseType takes this second
		    	// branch.
		    	if("mysql".equals(databaseType.toLowerCase())) {
				    Long longcount = (Long) row.get("fc");
				    count = longcount.intValue();
		    	}
		    	else{
		    		count = Integer.parseInt(row.get("fc").toString());
				}
			}
		} catch (SQLException ex) {
			count = 1;
			System.out.println("取得所有任务数量出错");
			ex.printStackTrace();
		}
		return count;
	}

	public int insert(Map parameter) throws Exception {
		// The generated key is written into the caller's map under keyName before the insert.
		int nextKey = KeyGenerator.getInstance().getNextKey(this.tableName);
		parameter.put(this.keyName, new Integer(nextKey));
		return SQLUtil.getInstance().insert(this.tableName, parameter);
	}

	public void taskStart(int id) throws Exception {
		Tenant currentTenant = SaasService.getCurrentTenant();
		Task task = null;
		Map map = SQLUtil.getInstance().getRecordInfo(this.tableName, "id="+id, null);
		task = new Task(map);
		// The tag with the current tenant is what lets taskStop find this task in the pool later.
		task.setTenantId(currentTenant.getTenantId());
		// 要添加的定时任务状态为停止状态才可执行添加动作!
		if (task.getStatus() == Task.TASK_STATUS_STOPPED) {
			TaskManager tm = TaskManager.getInstance();
			tm.start(task);
			// The row is rewritten from task.getMap(), saving the task's fields as they stand
			// after tm.start.
			SQLUtil.getInstance().update(tableName, task.getMap(),
										 "id=" + id,null);
		}
	}

	public void taskStop(int id) throws Exception {
		boolean isExist = false;
		Task ownTask = null;
		TaskManager tm = TaskManager.getInstance();
		List list = tm.getTaskPool();
		Iterator iter = list.iterator();
		Tenant currentTenant = SaasService.getCurrentTenant();
		while(iter.hasNext()){
			Task task = (Task)iter.next();
			// Both id and tenant must match, since allStart hands tasks from every tenant to
			// TaskManager in a single list.
			if(task.getId() == id && currentTenant.getTenantId().equals(task.getTenantId())){
				ownTask = task;
				isExist = true;
				break;
			}
		}
		if (isExist) {
			tm.stop(ownTask);
			SQLUtil.getInstance().update(tableName, ownTask.getMap(),
										 "id=" + id,null);
		} else {
			// A task that is not in the pool still gets its row marked stopped, so a row left with
			// status 1 is reset.
			SQLUtil.getInstance().execute("update " + tableName +
										" set status=" + Task.TASK_STATUS_STOPPED +
										" where id=" + id);
		}
	}

}
