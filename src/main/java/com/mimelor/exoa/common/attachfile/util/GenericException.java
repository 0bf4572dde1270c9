/*
 * Base checked exception whose constructors build a message text from the pieces they are given.
 */
package com.mimelor.exoa.common.attachfile.util;

public class GenericException extends Exception {

	public GenericException() {
		super();
	}

	public GenericException(String msg) {
		super(msg);
	}

	/**
	 * The cause's message is appended with no separator: "load" and "disk full" give "loaddisk
	 * full".
	 */
	public GenericException(String msg, Exception cause) {
		super(msg + cause.getMessage(), cause);
	}

	/**
	 * With className "A", methodName "m" and msg "x", the message is "Exception:[A.m]******x.".
	 */
	public GenericException(String className, String methodName, String msg) {
		super(new StringBuffer("Exception:[").append(className).append(".")
				.append(methodName).append("]").append("******").append(msg)
				.append(".").toString());
	}

	public GenericException(String className, String methodName, String msg,
			Exception cause) {
		super(new StringBuffer("Exception:[").append(className).append(".")
				.append(methodName).append("]").append("******").append(msg)
				.append(". 信息细节：").append(cause.getMessage()).toString(), cause);
	}
}
