/*
 * Task whose only work is incrementing a shared static counter.
 */
package com.mimelor.common.service;

public class Cat implements TaskFace {
	private static int count = 0;
	public void taskDo() throws Exception {
		count++;
	}

}
