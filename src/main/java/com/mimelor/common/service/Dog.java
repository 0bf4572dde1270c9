/*
 * Task that prints its static run count, then increments it.
 */
package com.mimelor.common.service;

public class Dog implements TaskFace {
	private static int count = 0;
	public void taskDo() throws Exception {
		System.out.println("----Dog start: "+count);
		count++;
	}

}
