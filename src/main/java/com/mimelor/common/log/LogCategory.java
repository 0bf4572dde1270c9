/*
 * Short constants numbering log categories 0 through 7, each a fixed code with its label in the
 * comment above it.
 */
package com.mimelor.common.log;

public class LogCategory {

	// ================ 日志分类 ========================

	/**  文档 */
	public static final short DOCUMENT = 0;

	/** 系统 */
	public static final short SYSTEM = 1;

	/** 信息仓库 */
	public static final short REPOSITORY = 2;

	/** 任务、计划 */
	public static final short TASK = 3;

	/** 消息 */
	public static final short  MESSAGE = 4;

	/** 卷宗 */
	public static final short DOSSIER = 5;

	/** 用户管理 */
	public static final short UM = 6;
	
	/** 角色管理 */
	public static final short role=7;
	// =================End==============================
}
