/*
 * Event-name constants. A listener returns one from getName, and EventRepository keys its lists by
 * that exact string.
 */
package com.mimelor.common.event;

public interface EventNames {
	public static final String 	USER_DELETEUSER 			= "用户_删除用户";			
	public static final String 	USER_CHANGEORGNAME			= "用户_修改机构名称";
	public static final String 	CALENDAR_NEEDADDCALENDAR	= "日程_需要添加日程";
	public static final String 	MESSAGE_ADD					= "消息_增加";
	public static final String 	LOG_ADDLOG					= "日志_添加日志";
}
