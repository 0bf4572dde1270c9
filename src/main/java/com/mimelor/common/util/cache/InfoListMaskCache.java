/*
 * Keeps a per-tenant set of integer ids, stored as an id-to-id Hashtable in CommonCache under the
 * empty group and the name "InfoListMask", and acts as a sync handler to keep that set in step
 * across nodes. addId and removeId change the local set and then call CommonCache.setCache with
 * the id. synchronize receives update messages for this key and toggles the carried id, adding it
 * when absent and removing it when present. getInstance creates the singleton and registers it
 * with CommonCache as a sync handler.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.util.CommonCache;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 用于存储信息中心已读取信息的ID码缓存的缓存对象类。
 */
public class InfoListMaskCache implements SynchronizeHandler {
	
	private static final String CACHE_NAME = "InfoListMask";

	private static InfoListMaskCache instance = null;
	
	private Pattern listenKey = Pattern.compile(CACHE_NAME);
	/**
	 * Matches only an empty group, which is the group every call in this class uses.
	 */
	private Pattern listenGroup = Pattern.compile("^$");
	
	private InfoListMaskCache(){
	}
	
	private Map getMap(){
		return getMap(currentTenantId());
	}
	
	private Map getMap(String tenantId){
		// The first read for a tenant creates an empty table and stores it through
		// setCacheWithoutEvent, unlike the setCache calls in addId and removeId.
		Map maps = (Map)CommonCache.getInstance().getCache(tenantId,"",CACHE_NAME);
		if(maps==null){
			maps = new Hashtable();
			CommonCache.getInstance().setCacheWithoutEvent(tenantId,"",CACHE_NAME,maps);
		}
		return maps;
	}
	
	private String currentTenantId(){
		Tenant currentTenant = SaasService.getCurrentTenant();
		return currentTenant.getTenantId();
	}
	
	/**
	 * 在缓存中添加一个新的ID码项目。
	 * @param id
	 */
	public void addId(int id){
		Map maps = getMap();
		Integer integerId = new Integer(id);
		// Adding an id that is already present changes nothing and does not call setCache.
		if(maps.get(integerId)==null){
			maps.put(integerId,integerId);
			CommonCache.getInstance().setCache(currentTenantId(),"",CACHE_NAME,maps,integerId);
		}		
	}
	
	/**
	 * 从文件名cookies中移除已经被删除了的信息ID
	 * @param cookies
	 * @return
	 */
	public String fixCookie(String cookies){
		if(cookies==null){
			return "";
		}
		
		StringBuffer fixed = new StringBuffer();
		
		// One trailing "_" is stripped before splitting so it does not yield an empty token.
		if(cookies.endsWith("_")){
			cookies = cookies.substring(0,cookies.length()-1);
		}
		
		Map map = getMap();
		
		// Example: "3_7_" with 7 in the set returns "3_" and removes 7 from the set; tokens that
		// are not integers are left out of the result.
		String[] cookieIndexes = cookies.split("_");
		for(int i=0;i<cookieIndexes.length;i++){
			try{
				Integer cookieId = new Integer(cookieIndexes[i]);
				if(map.get(cookieId)!=null){
					this.removeId(cookieId);
				}else{
					fixed.append(cookieIndexes[i]).append("_");
				}
			}catch(Exception e){
			}
		}
		
		return fixed.toString();
	}
	
	/**
	 * 获取本缓存对象实例。
	 * @return
	 */
	public static InfoListMaskCache getInstance(){
		if(instance==null){
			instance = new InfoListMaskCache();
			CommonCache.getInstance().addSynchronizeHandler(instance);
		}
		return instance;
	}
	
	/**
	 * 本缓存对象支持的同步缓存分组
	 * @return
	 */
	public Pattern getListenGroup() {
		return listenGroup;
	}

	/**
	 * 本缓存对象支持的同步缓存的键的正则表达式
	 * @return
	 */
	public Pattern getListenKey() {
		return listenKey;
	}
	
	/**
	 * 测试缓存中是否存在制定ID码的项目。
	 * @param id
	 * @return
	 */
	public boolean hasId(int id){
		if(getMap().get(new Integer(id))==null)
			return false;
		return true;
	}
	
	/**
	 * 是否是默认的事件处理器。
	 * @return
	 */
	public boolean isDefault(){
		return false;
	}
	
	/**
	 * 移除缓存中的一个ID码。
	 * @param id
	 */
	public void removeId(int id){
		Map maps = getMap();
		Integer integerId = new Integer(id);
		if(maps.get(integerId)!=null){
			maps.remove(integerId);
			CommonCache.getInstance().setCache(currentTenantId(),"",CACHE_NAME,maps,integerId);
		}		
	}
	
	/**
	 * The flag is ignored; isDefault always returns false.
	 */
	public void setDefault(boolean isDefault) {
		// 本方法不起作用。
	}
	
	public void synchronize(SynchronizeMessage msg) {
		if(msg==null){
			return;
		}
		
		if(msg.getCacheKey()==null){
			return;
		}
		
		if(msg.getMessage()==null){
			return;
		}
		
		// 更新事件
		if(msg.getEventType()==1&&msg.getMessage() instanceof Integer){
			try {
				Map tenants = SaasService.getInstance().getLocalTenants();
				if(tenants.get(msg.getTenantId())==null){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				return;
			}
			Map readHinstory = getMap(msg.getTenantId());						
			Integer id = (Integer)msg.getMessage();					
			// Toggles rather than sets, since the message carries only the id and not whether it
			// was added or removed.
			if(readHinstory.get(id)==null){
				readHinstory.put(id,id);
			}else{
				readHinstory.remove(id);
			}
		}
	}
}
