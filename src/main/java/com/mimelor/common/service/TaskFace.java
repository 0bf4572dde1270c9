/*
 * Unit of work that Task instantiates by class name and runs.
 */
package com.mimelor.common.service;

public interface TaskFace {

	public void taskDo() throws Exception;
}
