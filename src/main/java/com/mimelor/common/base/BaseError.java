package com.mimelor.common.base;

public class BaseError {
	
	/**
	 * Starts as an empty string until setMessage is called.
	 */
	private String message = "";
	
	
	/**
	 * 取得错误消息
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * 设置错误消息
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
