/*
 * Records local cache changes in the database so other nodes can pick them up. startSynchronize
 * queues each changed or removed key with a second-precision timestamp in a per-tenant table and
 * starts a SynchronizeThread if none is alive. The thread drains the queue one key at a time: it
 * either increments sync_version and sets sync_time on the key's existing row, or inserts a row
 * with version 1. Clear events only reset the local version records in
 * DBVersionSynchronizeHandler. getDefaultSynchronizeHandler returns a DBVersionSynchronizeHandler
 * marked as default.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.OAConstant;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.SQLUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 基于数据库的版本缓存同步处理器
 */
public class DBVersionSynchronizer implements Synchronizer{
	private static final boolean DEBUG = System.getProperty(OAConstant.DEBUG)!=null&&System.getProperty(OAConstant.DEBUG).equals("true");
	
	/**
	 * 待同步的缓存任务
	 */
	private Hashtable pendingChanges = null;
	
	/**
	 * 缓存同步线程作业器
	 */
	private SynchronizeThread synchronizeThread = null;
	
	/**
	 * 默认的同步处理器
	 */
	private DBVersionSynchronizeHandler defaultHandler = null;
	
	public DBVersionSynchronizer(){
		pendingChanges = new Hashtable();
		defaultHandler = new DBVersionSynchronizeHandler();
		defaultHandler.setDefault(true);
	}

	/**
	 * 获取指定租户相关的待同步项
	 * @param tenantId 所属租户的标识
	 * @return 待同步任务
	 */
	private Hashtable getTenantChanges(String tenantId){
		// Callers must hold this object's lock, because the worker swaps pendingChanges under the
		// same lock; that way the table fetched here belongs to the batch the worker takes next.
		Hashtable changes = (Hashtable)pendingChanges.get(tenantId);
		if(changes==null){
			changes = new Hashtable(200);
			pendingChanges.put(tenantId,changes);
		}
		
		return changes;
	}
	
	/**
	 * 本同步服务所提供的默认的缓存同步处理器
	 */
	public SynchronizeHandler getDefaultSynchronizeHandler() {
		return defaultHandler;
	}

	public synchronized void startSynchronize(SynchronizeMessage msg) {
		if(msg==null||msg.getCacheKey()==null){
			return;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and re-parsing drops the milliseconds, so 10:15:30.789 becomes 10:15:30.0.
		Timestamp syncTime = Timestamp.valueOf(df.format(new Date()));
		
		Hashtable changes = getTenantChanges(msg.getTenantId());
		// A key queued twice before the worker runs keeps one entry with the later time, so it is
		// written once in that batch.
		switch(msg.getEventType()){
		case 1: // 更新
			if(msg.getGroupKey()!=null&&!"".equals(msg.getGroupKey())){
				changes.put(new StringBuffer(msg.getGroupKey()).append("_-_").append(msg.getCacheKey()).toString(),syncTime);
			}else{
				changes.put(msg.getCacheKey(),syncTime);
			}
			if(!(synchronizeThread!=null&&synchronizeThread.isAlive())){
				synchronizeThread = new SynchronizeThread(this);
				synchronizeThread.start();
			}
			return;
		case 2: // 移除
			// Forgetting the local version makes needRefresh return true for this key on this node
			// until a version is recorded again.
			DBVersionSynchronizeHandler.removeSynchronizeVersion(msg.getTenantId(),msg.getGroupKey(),msg.getCacheKey());
			if(msg.getGroupKey()!=null&&!"".equals(msg.getGroupKey())){
				changes.put(new StringBuffer(msg.getGroupKey()).append("_-_").append(msg.getCacheKey()).toString(),syncTime);
			}else{
				changes.put(msg.getCacheKey(),syncTime);
			}
			if(!(synchronizeThread!=null&&synchronizeThread.isAlive())){
				synchronizeThread = new SynchronizeThread(this);
				synchronizeThread.start();
			}
			return;
		// Only local version records are cleared; nothing is queued or written to the table.
		case 3: // 清空
			DBVersionSynchronizeHandler.clearSynchronizeVersion(msg.getTenantId());
			return;
		}
	}
	
	/**
	 * 缓存同步线程类
	 */
	private static class SynchronizeThread extends Thread{
		
		/**
		 * 执行缓存同步操作的同步服务类
		 */
		private final DBVersionSynchronizer synchronizer;
	
		/**
		 * 自定义的缓存同步线程类的唯一构造函数
		 * @param synchronizer 执行缓存同步操作的同步服务类
		 */
		SynchronizeThread(DBVersionSynchronizer synchronizer){
			this.synchronizer = synchronizer;
		}
		
		/**
		 * 同步处理
		 */
		public void run(){
			// Swaps in a fresh table and processes the old one. It loops until no new changes
			// arrived during a pass. The check and the swap hold the lock startSynchronize holds,
			// so a queued change is either in a batch or finds no thread and starts one.
			while(true){
				Hashtable processing;
				synchronized(synchronizer){
					if(synchronizer.pendingChanges.isEmpty()){
						synchronizer.synchronizeThread = null;
						return;
					}
					processing = synchronizer.pendingChanges;
					synchronizer.pendingChanges = new Hashtable();
				}
				ArrayList tenants = new ArrayList();
				try {
					tenants.addAll(SaasService.getInstance().getLocalTenants().values());
				} catch (Exception e) {
					e.printStackTrace();
				}
				for(int i=0;i<tenants.size();i++){
					Tenant tenant = (Tenant)tenants.get(i);
					// Changes queued under a tenant id that getLocalTenants does not return are
					// not written, and they are dropped with the batch.
					Hashtable tasks = (Hashtable)processing.get(tenant.getTenantId());
					if(tasks!=null){
						// One failure stops the remaining keys of this tenant in this batch; the
						// other tenants still run.
						try {
							for(Iterator iter = tasks.entrySet().iterator();iter.hasNext();){
								Map.Entry task = (Map.Entry)iter.next();
								String cacheName = (String)task.getKey();
								Timestamp syncTime = (Timestamp)task.getValue();
								SQLUtil sqlUtil = SQLUtil.getInstance(tenant.getDbJndi());
								if(syncTime!=null){
									StringBuffer selectSql = new StringBuffer();
									selectSql.append("select * from ").append(OAConstant.SYNC_TBL).append(" where cache_key=?");
									
									ArrayList parameters = new ArrayList();
									parameters.add(cacheName);
									ArrayList versions = sqlUtil.query(selectSql.toString(),parameters);
									
									StringBuffer updateSql = new StringBuffer();
									parameters.clear();
									parameters.add(syncTime);parameters.add(cacheName);
									// An existing row is bumped by one (a row at 4 becomes 5), so
									// any node whose recorded version is lower sees the key as
									// stale.
									if(versions.size()>0){
										updateSql.append("update ").append(OAConstant.SYNC_TBL).append(" set sync_time = ?,sync_version=sync_version+1 where cache_key = ?");
									}else{
										updateSql.append("insert into ").append(OAConstant.SYNC_TBL).append("(sync_time, cache_key,sync_version) values(?,?,1)");
									}
									sqlUtil.execute(updateSql.toString(),parameters);
								}
							}
						}catch (SQLException e) {
							e.printStackTrace();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}					
				}				
			}
		}
	}

}
