/*
 * Wraps one cached key-value pair for a tenant and records when it was created, when it was last
 * read and how often it was read. A value that is Cloneable but not a Collection or Map is copied
 * through a public clone() found by reflection. This happens when it is stored and again each time
 * getCacheValue returns it, so callers and the cache do not share that object. Collections and
 * maps are held and returned by reference.
 */
package com.mimelor.common.util.cache;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class CacheWrapper {
	
	/**
	 * 缓存所有者的租户主标识，即缓存所有者的租户ID
	 */
	private String tenantId = null;
	
	private Object cacheKey = null;
	
	private Object cacheValue = null;
	
	private int usedCount = 0;
	
	private Date createTime = null;
	
	private Date lastUsedTime = null;
	
	/**
	 * 包装一个键值对为被统计的对象。
	 * @param cacheKey
	 * @param cacheValue
	 */
	public CacheWrapper(String tenantId,Object cacheKey,Object cacheValue){
		// Key and value must both be non-null, because hashCode and toString call methods on them
		// without checks.
		if(cacheKey==null||cacheValue==null)
			throw new RuntimeException("缓存的键或值为空。");
		
		this.tenantId = tenantId;
		
		this.cacheKey = cacheKey;
		this.cacheValue = cacheValue;
		
		if(this.cacheValue!=null&&this.cacheValue instanceof Cloneable&&!(this.cacheValue instanceof Collection)&&!(this.cacheValue instanceof Map)){
			try {
				// getMethod finds only a public clone, so a Cloneable class that does not override
				// clone publicly fails here; the error is printed and the original reference is
				// kept.
				Method cloneMethod = this.cacheValue.getClass().getMethod("clone",null);
				this.cacheValue = cloneMethod.invoke(this.cacheValue,null);
			} catch (Exception e) {
				System.out.println(new StringBuffer("对租户 ").append(getTenantId()).append(" 的缓存 ").append(getCacheKey().toString()).append(" 进行克隆时发生错误。"));
				e.printStackTrace();
			} 
		}
		createTime = new Date();
		this.lastUsedTime = this.createTime;
	}
	
	/**
	 * 返回缓存的键。
	 * @return
	 */
	public Object getCacheKey(){
		return cacheKey;
	}

	/**
	 * 返回缓冲的值，每读取一次，自动将使用次数增加 1 次，并刷新使用时间。
	 * @return 
	 */
	public Object getCacheValue(){
		usedCount++;
		lastUsedTime = new Date();
		
		Object value = peekCacheValue();
		// Unlike peekCacheValue, which returns the stored reference, this clones again, so each
		// read of a cloneable value gets its own copy.
		if(value!=null&&value instanceof Cloneable&&!(value instanceof Collection)&&!(value instanceof Map)){
			try {
				Method cloneMethod = value.getClass().getMethod("clone",null);
				value = cloneMethod.invoke(value,null);
			} catch (Exception e) {
				System.out.println(new StringBuffer("对租户 ").append(getTenantId()).append(" 的缓存 ").append(getCacheKey().toString()).append(" 进行克隆时发生错误。"));
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * 返回缓存被创建的时间。
	 * @return
	 */
	public Date getCreateTime(){
		return createTime;
	}
	
	/**
	 * 返回缓存上次使用的时间。
	 * @return
	 */
	public Date getLastUsedTime(){
		return lastUsedTime;
	}

	/**
	 * 返回缓存所有者的租户的主标识
	 * @return
	 */
	public String getTenantId() {
		return tenantId;
	}
	
	/**
	 * 返回缓存的使用计数记录。
	 * @return
	 */
	public int getUsedCount(){
		return usedCount;
	}

	/**
	 * Depends only on the key, so two wrappers with equal keys hash alike whatever their values.
	 */
	public int hashCode(){
		return cacheKey.hashCode();
	}
	
	/**
	 * 查阅缓存的值，不会增加缓存的使用次数和使用时间。
	 * @return
	 */
	public Object peekCacheValue(){
		return cacheValue;
	}
	
	/**
	 * 将缓存统计对象表述成字符串形式。
	 * @return
	 */
	public String toString(){
		return new StringBuffer(cacheKey.toString()).append(" : ").append(cacheValue.toString()).toString();
	}

}
