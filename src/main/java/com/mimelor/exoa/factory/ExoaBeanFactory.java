/*
 * Lazily builds one Spring XmlBeanFactory from /META-INF/bean.xml on the classpath and hands the
 * same instance to every later caller.
 */
package com.mimelor.exoa.factory;

import java.io.IOException;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class ExoaBeanFactory {

	private static XmlBeanFactory beanFactory = null;
	
	public static XmlBeanFactory getBeanFactory(){
	    ClassPathResource resource;
	    
		if(beanFactory == null){
			resource = new ClassPathResource("/META-INF/bean.xml");
			try {
				// Failing to resolve the URL only prints the stack trace; the factory is still
				// created from the resource.
				System.out.println("ExoaBeanFactory初始化。配置文件路径："+resource.getURL().toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
			beanFactory = new XmlBeanFactory(resource);
		}
		return beanFactory;
	}
	
}
