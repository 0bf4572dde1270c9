/*
 * Lookups go through a static cache keyed by tenant id, so the file is read at most once per
 * tenant for the life of the class. getConfig and the short fastGetConfig forms resolve the
 * default tenant through SaasService, while the four-argument form takes any tenant. getProperty
 * does not use the XML: it prefers a JVM system property and falls back to Properties.
 */
package com.mimelor.common.config;

import com.mimelor.common.Properties;
import com.mimelor.common.saas.SaasService;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.sax.SAXHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 读取租户主目录下的exoa-config.xml。每个租户的文件只解析一次，根元素下的节点以Map保存。
 */
public class ConfigHelper {

	private static final String CONFIG_FILE = "exoa-config.xml";

	/**
	 * 租户ID到其exoa-config.xml根元素Map的缓存
	 */
	private static Map configs = new Hashtable();

	/**
	 * Synchronized so that two first calls for the same tenant do not both parse the file. On a
	 * missing or unparsable file the error is printed and an empty map is cached. Nothing in this
	 * class ever removes an entry, so that tenant's file is not read again and every lookup
	 * answers null or the default.
	 */
	private static synchronized Map getRootConfig(Tenant tenant) {
		Map root = (Map) configs.get(tenant.getTenantId());
		if (root == null) {
			root = new HashMap();
			File file = new File(tenant.getHomeDirectory(), CONFIG_FILE);
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				// The document map holds the root element's name mapped to the map of its children.
				for (Iterator it = new SAXHandler().parse(in).values().iterator(); it.hasNext();) {
					Object value = it.next();
					// Only map values are taken. If the root element held only text, root stays
					// the empty map created above.
					if (value instanceof Map) {
						root = (Map) value;
					}
				}
			} catch (Exception e) {
				System.out.println("读取配置文件出错：" + file.getPath());
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			configs.put(tenant.getTenantId(), root);
		}
		return root;
	}

	/**
	 * 取默认租户配置中根元素下指定名称的节点：有子节点时为Map，否则为文本
	 */
	public static Object getConfig(String key) {
		return getRootConfig(SaasService.getDefaultTenant()).get(key);
	}

	public static String fastGetConfig(String node, String key) {
		return fastGetConfig(node, key, null);
	}

	public static String fastGetConfig(String node, String key, String defaultValue) {
		return fastGetConfig(SaasService.getDefaultTenant(), node, key, defaultValue);
	}

	/**
	 * 取租户配置中&lt;node&gt;&lt;key&gt;的文本，不存在时返回defaultValue
	 */
	public static String fastGetConfig(Tenant tenant, String node, String key, String defaultValue) {
		// Returns defaultValue when the node is absent, when the node is text rather than a map,
		// or when key holds a nested map instead of text.
		Object nodeValue = getRootConfig(tenant).get(node);
		if (nodeValue instanceof Map) {
			Object value = ((Map) nodeValue).get(key);
			if (value instanceof String) {
				return (String) value;
			}
		}
		return defaultValue;
	}

	/**
	 * 先取JVM系统属性，没有时取系统属性文件中的值
	 */
	public static String getProperty(String name) {
		// A -D setting overrides the properties file. If Properties throws, the trace is printed
		// and null is returned.
		String value = System.getProperty(name);
		if (value == null) {
			try {
				value = Properties.getProperty(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
