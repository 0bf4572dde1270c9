package com.mimelor.common.config;

import org.w3c.dom.Element;

/**
 * 分析XML文档节点的接口
 */
public interface ConfigInterface {
	/**
	 * 分析XML文档节点的方法
	 * @param node XML文档节点
	 */
	public void parse(Element node);
}
