/*
 * Keeps, per tenant, the last sync_version this node has applied for each cache key, and handles
 * incoming sync messages by clearing the local entry and recording the database's current version.
 * Version maps live in a static Hashtable of per-tenant Hashtables created on first use; a key is
 * the bare cache name, or "group_-_name" when a non-empty group is given. needRefresh compares a
 * table version against this record, and markSynchronizeVersion stores one.
 * removeSynchronizeVersion and clearSynchronizeVersion forget one key or all of them, which makes
 * needRefresh report true again. Overloads without a tenant id use the current tenant, except
 * needRefresh(String,int), which uses the default tenant.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.OAConstant;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.CommonCache;
import com.mimelor.common.util.SQLUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 数据库中存储的缓存版本同步处理类
 */
public class DBVersionSynchronizeHandler implements SynchronizeHandler {
	
	private static final boolean DEBUG = System.getProperty(OAConstant.DEBUG)!=null&&System.getProperty(OAConstant.DEBUG).equals("true");

	/**
	 * 租户的缓存版本
	 */
	private static Hashtable tenantVersions = new Hashtable();
	
	/**
	 * 是否是默认的同步处理器
	 */
	private boolean defaultHandler = false;
	
	/**
	 * Matches any string, so this handler listens to every cache key; getListenGroup gives no
	 * group pattern.
	 */
	private Pattern listenKeyPattern = Pattern.compile("(\\D|\\d)*");
	
	private static Map getTenantVersionMap(String tenantId){
		// A null tenant id falls back to the default tenant, since a Hashtable cannot take a null
		// key.
		if(tenantId==null){
			tenantId = SaasService.getDefaultTenantId();
		}
		
		Hashtable versionMap = (Hashtable)tenantVersions.get(tenantId);
		if(versionMap==null){
			versionMap = new Hashtable();
			tenantVersions.put(tenantId,versionMap);
		}
		return versionMap;
	}
	
	/**
	 * 清空缓存版本记录。
	 */
	public static void clearSynchronizeVersion(){
		clearSynchronizeVersion(SaasService.getCurrentTenant().getTenantId());
	}

	/**
	 * 清空所有缓存版本的记录
	 */
	public static void clearSynchronizeVersion(String tenantId){
		Map versionMap = getTenantVersionMap(tenantId);
		versionMap.clear();
	}
	
	/**
	 * 获取监听的缓存同步组的表达式
	 */
	public Pattern getListenGroup() {
		return null;
	}
	
	/**
	 * 获取监听的缓存同步键的表达式
	 */
	public Pattern getListenKey() {
		return listenKeyPattern;
	}
	
	/**
	 * 本同步处理器是否是默认的同步处理器，如果事件同步相应的最终将交由默认的处理器进行处理，否则将由相关的处理器进行处理。
	 */
	public boolean isDefault() {
		return defaultHandler;
	}
	
	/**
	 * 记录创建或者更新缓存
	 * @param cacheName
	 * @param version
	 */
	public static void markSynchronizeVersion(String cacheName,int version){
		markSynchronizeVersion(SaasService.getCurrentTenant().getTenantId(),null,cacheName, version);
	}
	
	/**
	 * 记录创建或者更新同步分组的缓存
	 * @param groupKey 
	 * @param cacheName
	 * @param version 版本号
	 */
	public static void markSynchronizeVersion(String groupKey,String cacheName,int version){
		markSynchronizeVersion(SaasService.getCurrentTenant().getTenantId(),groupKey,cacheName, version);
	}
	
	/**
	 * 记录创建或者更新缓存
	 * @param tenantId 所属租户的标识
	 * @param cacheName 缓存名称
	 * @param version 版本号
	 */
	public static void markSynchronizeVersion(String tenantId,String groupKey,String cacheName,int version){
		if(cacheName==null){
			return;
		}
		Map versionMap = getTenantVersionMap(tenantId);
		
		// Builds the same composed key that DBVersionSynchronizer writes to the sync table; group
		// "dept" and name "list" give "dept_-_list", and an empty group counts as none.
		if(groupKey!=null&&!"".equals(groupKey)){
			versionMap.put(new StringBuffer(groupKey).append("_-_").append(cacheName).toString(),new Integer(version));
		}else{
			versionMap.put(cacheName,new Integer(version));
		}
	}
	
	/**
	 * 检测默认租户的缓存更新版本是否要进行更新
	 * @param cacheName
	 * @param syncVersion
	 * @return
	 */
	public static boolean needRefresh(String cacheName,int syncVersion){
		return needRefresh(SaasService.getDefaultTenantId(),cacheName,syncVersion);
	}
	
	/**
	 * 检测缓存更新版本是否要进行更新
	 * @param tenantId 
	 * @param cacheName 缓存的名称
	 * @param syncVersion 同步的缓存版本
	 * @return true表示需要更新，false表示不需要更新。
	 */
	public static boolean needRefresh(String tenantId,String cacheName,int syncVersion){
		
		Map versionMap = getTenantVersionMap(tenantId);
		// cacheName must already be in composed form here, because no group is applied. Example:
		// record 3 with table 3 gives false, table 4 gives true, and no record gives true for any
		// version.
		Integer currentVersion = (Integer)versionMap.get(cacheName);
		if(currentVersion!=null&&currentVersion.intValue()>=syncVersion){
			return false;
		}
		
		return true;
	}
	
	/**
	 * 移除某个缓存键的缓存版本号记录
	 * @param cacheName
	 */
	public static void removeSynchronizeVersion(String cacheName){
		removeSynchronizeVersion(SaasService.getCurrentTenant().getTenantId(),null,cacheName);
	}
	
	/**
	 * 移除某个缓存键的缓存版本号记录
	 * @param groupKey 
	 * @param cacheName
	 */
	public static void removeSynchronizeVersion(String groupKey,String cacheName){
		removeSynchronizeVersion(SaasService.getCurrentTenant().getTenantId(),groupKey,cacheName);
	}
	
	/**
	 * 移除某个缓存键的缓存版本号记录
	 * @param tenantId
	 * @param cacheName
	 */
	public static void removeSynchronizeVersion(String tenantId,String groupKey,String cacheName){
		if(cacheName==null){
			return;
		}
		Map versionMap = getTenantVersionMap(tenantId);
		// Uses the same key rule as markSynchronizeVersion, so the entry that method wrote is the
		// one removed.
		if(groupKey!=null&&!"".equals(groupKey)){
			versionMap.remove(new StringBuffer(groupKey).append("_-_").append(cacheName).toString());
		}else{
			versionMap.remove(cacheName);
		}
	}
	
	/**
	 * 设置本同步处理器是否是默认的同步处理器，如果事件同步相应的最终将交由默认的处理器进行处理，否则将由相关的处理器进行处理。
	 * @param isDefault
	 */
	public void setDefault(boolean isDefault){
		this.defaultHandler = isDefault;
	}
		
	public void synchronize(SynchronizeMessage msg) {
		if(msg==null){
			return;
		}
		
		if(msg.getCacheKey()==null){
			return;
		}
		// 更新或移除事件
		if(msg.getEventType()==1||msg.getEventType()==2){
			Tenant tenant = SaasService.getInstance().getTenant(msg.getTenantId());
			
			// Clears the local entry by storing null for the tenant, group and key through
			// setCacheWithoutEvent.
			CommonCache.getInstance().setCacheWithoutEvent(tenant.getTenantId(),msg.getGroupKey(),msg.getCacheKey(),null);
			
			ArrayList parameters = new ArrayList();
			
			if(msg.getGroupKey()!=null&&!"".equals(msg.getGroupKey())){
				parameters.add(new StringBuffer(msg.getGroupKey()).append("_-_").append(msg.getCacheKey()).toString());
			}else{
				parameters.add(msg.getCacheKey());
			}
			
			try {
				// Reads the version now in the table for the composed key and records it, so
				// needRefresh returns false for that version and the next poll does not raise the
				// key again.
				List versions = SQLUtil.getInstance(tenant.getDbJndi()).query("select * from cache_sync where cache_key = ?",parameters);
				if(versions!=null&&versions.size()>0){
					Map vsMap = (Map)versions.get(0);
					// If no row exists, nothing is recorded and needRefresh keeps returning true
					// for this key.
					markSynchronizeVersion(tenant.getTenantId(),msg.getGroupKey(),msg.getCacheKey(),((Integer)vsMap.get("sync_version")).intValue());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(DEBUG){
				System.out.println(new StringBuffer("租户").append(msg.getTenantId()).append("的").append(msg.getGroupKey()).append("缓存 ").append(msg.getCacheKey()).append(" 被更新。"));
			}
		}
	}
}
