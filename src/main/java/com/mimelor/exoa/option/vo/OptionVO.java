/*
 * Holds one option entry: an integer id plus type, name and content strings, each read and written
 * through its own getter and setter with no checks or defaults.
 */
package com.mimelor.exoa.option.vo;

/**
 * Option内容类
 */
public class OptionVO {
	/**唯一标识*/
	private int id;
	/**option配置属性类型*/
	private String type;
	/**option配置属性key*/
	private String name;
	/**option配置属性value*/
	private String content;
	
	public String getContent() {
		return content;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
}
