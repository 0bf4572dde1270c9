/*
 * Holds one cache group's settings (a group key, an entry capacity that defaults to 50, and an
 * ordered list of clear strategies) and converts them to and from a "group:capacity:name1,name2"
 * string. parse builds an instance and resolves each strategy name through the CacheFactory
 * singleton. toString writes the same layout back and keeps the result until setCapacity resets
 * it.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.util.cache.clear.CacheClearStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CacheConfig {
	/**
	 * 缓存分类的业务代码
	 */
	private String groupKey = "";
	
	/**
	 * 缓存的容量，默认为50
	 */
	private int capacity = 50;
	
	/**
	 * May hold nulls, because parse adds whatever getClearStrategy returns, including null for an
	 * unknown name.
	 */
	private List clearStrategies = new Vector();
	
	/**
	 * 新建一个空的配置对象。
	 * @param groupKey
	 */
	public  CacheConfig(String groupKey){
		// A null key leaves the default "", so hashCode never sees null.
		if(groupKey!=null)
			this.groupKey = groupKey;
	}
	
	/**
	 * 返回本分类缓存的容量。
	 * @return
	 */
	public int getCapacity(){
		return capacity;
	}

	/**
	 * 返回本分类的所有清空策略集合。
	 * @return
	 * @see CacheClearStrategy
	 */
	public List getClearStrategies(){
		// Returns a copy, so callers cannot change the configured strategies through the returned
		// list.
		List list = new ArrayList();
		list.addAll(clearStrategies);
		return list;
	}
	
	public String getGroupKey() {
		return groupKey;
	}
	
	public int hashCode(){
		return groupKey.hashCode();
	}
	
	/**
	 * 将一个字符串的表达式解析成配置对象。
	 * @param str
	 * @return
	 */
	public static CacheConfig parse(String str){
		if(str==null)
			return null;
		try{
			// Example: "user:100:lru" gives group "user", capacity 100 and one strategy named
			// "lru"; "user" alone keeps capacity 50 and no strategies.
			String[] tmpStr = str.split(":");
			CacheConfig config = new CacheConfig(tmpStr[0]);
			if(tmpStr.length>1){
				try{
					// A capacity that is not a number is ignored and the default 50 stays.
					config.capacity = Integer.parseInt(tmpStr[1]);
				}catch(Exception ex){				
				}
				if(tmpStr.length>2){
					String[] tmpStrategy = tmpStr[2].split(",");
					for(int i=0;i<tmpStrategy.length;i++){
						CacheClearStrategy strategy = CacheFactory.getInstance().getClearStrategy(tmpStrategy[i]);
						config.clearStrategies.add(strategy);
					}
				}
			}
			return config;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 设置缓存容量
	 * @param capacity
	 */
	public void setCapacity(int capacity){
		cachedString = null;
		this.capacity = capacity;
	}
	
	private String cachedString = null;
	
	/**
	 * 将本分类缓存配置对象输出成字符串形式通过parse静态方法即可将其还原成本身。
	 * @return
	 * @see parse()
	 */
	public String toString(){
		if(cachedString==null){
			StringBuffer value = new StringBuffer();
			// The second ":" is always written, so a config without strategies prints as
			// "user:100:".
			value.append(groupKey).append(":").append(capacity).append(":");
			for(int i=0;i<clearStrategies.size();i++){
				CacheClearStrategy strategy = (CacheClearStrategy)clearStrategies.get(i);
				if(strategy!=null)
					value.append(strategy.getName()).append(",");
			}
			// Drops only the comma after the last strategy name, so "user:100:lru,fifo," becomes
			// "user:100:lru,fifo".
			if(",".equals(value.substring(value.length()-1)))
				value.deleteCharAt(value.length()-1);
			
			cachedString = value.toString();
		}
		
		return cachedString;
	}
	
}
