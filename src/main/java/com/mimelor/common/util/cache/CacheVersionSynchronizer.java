/*
 * Runs as a per-tenant task that polls the tenant's sync table and turns version changes written
 * by other nodes into local cache events. For each row whose sync_version is newer than the
 * version DBVersionSynchronizeHandler holds for that key, it splits the stored key back into group
 * and cache key. It then sends a changed event through CommonCache.startSynchronize. setTenantId
 * must be called before taskDo, which looks the tenant up by that id.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.OAConstant;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.service.SaasSupportedTask;
import com.mimelor.common.service.TaskFace;
import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.SQLUtil;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Map;

public class CacheVersionSynchronizer implements TaskFace, SaasSupportedTask{
	private static final boolean DEBUG = System.getProperty(OAConstant.DEBUG)!=null&&System.getProperty(OAConstant.DEBUG).equals("true");

	private String tenantId = null;
	
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * 执行检测任务
	 */
	public void taskDo() throws Exception{
		
		if(DEBUG){
			System.out.println("基于数据库实现的缓存同步服务CacheSynchronizer工作中。");
		}
		
		Tenant tenant = SaasService.getInstance().getTenant(tenantId);
		
		StringBuffer selectSQL = new StringBuffer();
		selectSQL.append("select * from ").append(OAConstant.SYNC_TBL);
		
		AbstractList queryResult = SQLUtil.getInstance(tenant.getDbJndi()).query(selectSQL.toString());
		
		Synchronizer synchronizer = CommonCache.getInstance().getSynchronizer();
		
		// The table is read before this check, but its rows are only acted on when the configured
		// synchronizer is the database-version one.
		if(synchronizer==null||!(synchronizer instanceof DBVersionSynchronizer)){
			return;
		}

		for(Iterator iter = queryResult.iterator();iter.hasNext();){
			Map itemCache = (Map)iter.next();
			String cacheName = (String)itemCache.get("cache_key");
			int cacheVersion = Integer.parseInt(itemCache.get("sync_version").toString());
			// The row's cache_key is already in the composed "group_-_key" form, which matches the
			// keys markSynchronizeVersion stores.
			if(DBVersionSynchronizeHandler.needRefresh(tenant.getTenantId(),cacheName,cacheVersion)){
				SynchronizeMessage syncMsg = new SynchronizeMessage();
				// Example: "dept_-_list" gives group "dept" and key "list"; "list" alone is used
				// whole as the key with no group; anything after a second separator is dropped.
				String[] parsed = cacheName.split("_-_");
				if(parsed.length>1){
					syncMsg.setGroupKey(parsed[0]);
					syncMsg.setCacheKey(parsed[1]);
				}else{
					syncMsg.setCacheKey(cacheName);
				}
				// 更新事件
				syncMsg.setEventType(SynchronizeMessage.EVENT_TYPE_CHANGED);
				syncMsg.setTenantId(tenant.getTenantId());
				
				CommonCache.getInstance().startSynchronize(syncMsg);
			}
		}
	}

}
