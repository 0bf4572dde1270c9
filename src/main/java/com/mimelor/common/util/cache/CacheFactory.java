/*
 * Loads a Spring context from the classpath resource /META-INF/cacheContext.xml once, through a
 * lazily created singleton, and serves cache clear strategies and statistics strategies from it.
 * The constructor indexes every CacheClearStrategy bean under the value of its getName().
 * getClearStrategy maps a strategy name to a bean name and then asks the context for that bean.
 * getStatStrategies scans all bean definitions for StatStrategy instances.
 */
package com.mimelor.common.util.cache;

import com.mimelor.common.util.cache.clear.CacheClearStrategy;
import com.mimelor.common.util.cache.stat.StatStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CacheFactory {
	
	private static CacheFactory instance = null;
	
	/**
	 * spring配置文件的环境
	 */
	private ApplicationContext context = null;
	
	/**
	 * Maps a strategy's getName() value to its Spring bean name; if two beans report the same
	 * name, the one iterated last wins.
	 */
	private Map beanNamesByStrategyName = new HashMap();
	
	protected CacheFactory(){
		context = new ClassPathXmlApplicationContext("/META-INF/cacheContext.xml");
		Map mapOfClearStrategies = context.getBeansOfType(CacheClearStrategy.class);
		
		for(Iterator iter = mapOfClearStrategies.entrySet().iterator();iter.hasNext();){
			Map.Entry entry = (Map.Entry)iter.next();
			CacheClearStrategy strategy = (CacheClearStrategy)entry.getValue();
			if(strategy!=null)
				beanNamesByStrategyName.put(strategy.getName(),entry.getKey());
		}
	}
	
	/**
	 * 通过类名，或得该类。
	 * @param className
	 * @return
	 */
	public CacheClearStrategy getClearStrategy(String name){
		if(name!=null){
			String beanName = (String)beanNamesByStrategyName.get(name);
			if(beanName!=null){
				Object obj = context.getBean(beanName);
				if(obj instanceof CacheClearStrategy){
					return (CacheClearStrategy)obj;
				}			
			}
		}
		// Null for a null name, an unindexed name, or a bean that is not a CacheClearStrategy.
		return null;
	}
	
	/**
	 * 得到本类实例
	 * @return
	 */
	public static CacheFactory getInstance(){
		if(instance==null){
			instance = new CacheFactory();
		}
		return instance;
	}
	
	/**
	 * 得到统计策略
	 * @return
	 */
	public List getStatStrategies(){
		List strategies = new ArrayList();
		String[] beanNames = context.getBeanDefinitionNames();
		for(int i=0;i<beanNames.length;i++){
			try{
				// Every bean definition is fetched; one that throws is printed and skipped so the
				// rest are still scanned.
				Object obj = context.getBean(beanNames[i]);
				if(obj instanceof StatStrategy){
					strategies.add(obj);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return strategies;
	}

}
