/*
 * Gathers the application's shared constants: JNDI names for two data sources and an EJB, session
 * and cookie key names, numeric module and relation codes, display names indexed by module code,
 * file-icon extensions, and class ids with version strings for browser controls. Every field of an
 * interface is implicitly public, static and final, so code reads these values directly or by
 * implementing the interface.
 */
package com.mimelor.common;

public interface OAConstant {

	// JNDI lookup path for data source.
	public static final String DATASOURCE_EXOA = "java:comp/env/jdbc/exoa";
	public static final String DATASOURCE_EXSAAS = "java:comp/env/jdbc/exsaas";
	/**
	 * This one names an EJB, not a data source, though it sits under the same java:comp/env
	 * prefix.
	 */
	public static final String UIDGEN_SESSION = "java:comp/env/ejb/uidgen/UniqueIdGenerator";

	public static final String DATA = "";
	// Path to oa files.
	public static final String OA_PATH = "oapath";
	public static final String CUSTOMER = "CUSTOMER";
	// Property for turning on the debug mode.
	public static final String DEBUG = "excellence.oa.debug";

	/**
	 * MIME content types in the standard type/subtype form.
	 */
	public static final String MSWORD = "application/msword";
	public static final String TIFF = "image/tiff";
	// Modules
	public static final short DOCUMENT = 0;
	/**
	 * Module codes run from 0 to 17 without gaps, then jump to 20, 99, 120, 199, 1001 and 1002.
	 * All of them fit in a short.
	 */
	public static final short LOG = 1;
	public static final short REPOSITORY = 2;
	public static final short TASK = 3;
	public static final short MESSAGE = 4;
	public static final short DOSSIER = 5;
	public static final short UM = 6;
	public static final short ROLE = 7;
	public static final short FRAMEWORK = 8;
	public static final short LEADERCALENDAR = 9;
	public static final short PERSONALCALENDAR = 10;
	public static final short REPORT = 11;
	public static final short MEETINGROOM = 12;
	public static final short PHONEBOOK = 13;
	public static final short REIMBURSEMENT = 14;
	public static final short MESSAGEBOARD = 15;
	public static final short MISSIVE_EXCHANGE = 16;
	public static final short HONOR_RES=17;
	public static final short WATCH_CARD=20;
	public static final short FLOW = 99;
	public static final short XFORMS = 199;
	public static final short INFO_UPLOAD = 120;
	public static final short OFFICE_ASSISTANT = 1001;
	public static final short CONFIDENT_BUREAU_AFFAIR = 1002;

	/**
	 * Names are indexed by module code, so MODULE_NAME[TASK] is the entry at position 3. The array
	 * has 18 entries, covering only codes 0 through 17, so a larger code such as WATCH_CARD (20)
	 * or FLOW (99) used as an index throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] MODULE_NAME = { "公文处理", "系统日志", "知识库", "任务管理",
			"留言板", "档案管理", "用户管理", "权限管理", "主框架", "领导日程", "个人日程", "报表中心",
			"会议室管理", "电话本", "报销" ,"留言板","公文交换","荣誉物品" };

	// Relations
	public static final short DOCUMENT_DOCUMENT_RELATION = 11;
	/**
	 * Relation codes use two digits: the tens digit is the first-named kind and the units digit
	 * the second, with document 1, task 2 and meeting 3. For example, TASK_MEETING_RELATION is
	 * 2*10+3 = 23.
	 */
	public static final short DOCUMENT_TASK_RELATION = 12;
	public static final short DOCUMENT_MEETING_RELATION = 13;
	public static final short TASK_TASK_RELATION = 22;
	public static final short TASK_DOCUMENT_RELATION = 21;
	public static final short TASK_MEETING_RELATION = 23;
	public static final short MEETING_MEETING_RELATION = 33;
	public static final short MEETING_DOCUMENT_RELATION = 31;
	public static final short MEETING_TASK_RELATION = 32;

	// Session 中 User 的key.
	public static final String SESSION_USER_KEY = "EXOAUSER";
	/**
	 * UserInfo.getUserInfoFromRequest casts whatever is stored under SESSION_USER_KEY to UserInfo,
	 * so only a UserInfo may be stored there.
	 */
	public static final String SESSION_USER_TOKEN_KEY = "USER_TOKEN";

	// Cookie中用户key值
	public static final String COOKIE_USER_KEY = "USER_INFO";
	public static final String COOKIE_TENANT_KEY = "TENANT_ID";

	public static final String COOKIE_USER_KEY_SESSION = "USER_INFO_SESSION";
	
	public static final String OA_FILE_PATH = "oa_file_path";
	public static final String TORNADO_PATH = "tornado_path";

	/**
	 * Sixteen lowercase extensions without dots, listed in alphabetical order.
	 */
	public static final String[] FILEICON = { "bmp", "doc", "dot", "gif", "htm",
		"html", "jpeg", "mp3", "pdf", "ppt", "rar", "rtf", "tif", "txt",
		"xls", "zip" };
	
	//控件ClassID信息
	// 文件下载控件
	public static final String EXFILEACCESS_CLSID = "FDC65D71-83A0-11D2-9075-0020AF05A5B1";
	//  普通文件控件 
	public static final String EXJAVABODY_CLSID = "3C376DBF-1B4D-47BF-BAD2-7389C70650F0";
	// 签章控件
	public static final String EXJAVADATASIGN_CLSID = "9E553400-70BE-4467-A673-46D0694D6A91";
	// OCR控件
	public static final String EXOCR_CLSID = "313F97D7-37D7-42E3-9509-827435B7F885";
	// OCR极速版
	public static final String EXOCRMIN_CLSID = "876533A4-6537-4E37-B596-E402B242C82D";
	// 格式转换(pdf)控件
	public static final String WORDTOPDF_CLSID = "17E11B41-4AED-472E-AF31-EE7C6E9FE723";
	
	/**
	 * Each version string pairs with the class id of the same prefix above and is written as four
	 * comma-separated numbers.
	 */
	public static final String EXFILEACCESS_VERSION = "6,8,0,15";
	public static final String EXJAVABODY_VERSION = "1,0,0,2";
	public static final String EXJAVADATASIGN_VERSION = "7,0,1,1";
	public static final String EXOCR_VERSION = "2,0,0,9";
	public static final String EXOCRMIN_VERSION = "1,1,0,0";
	public static final String WORDTOPDF_VERSION = "1,0,0,0";
	
	public static final String CURRPOSITION = "currentposition";
	
	public static final String SYNC_TBL = "cache_sync";
	public static final String SYNC_CHANNEL_NAME = "cache_sync_channel";
	public static final String SENT_LIST_KEY = "sentWorkItemList";
	public static final int SENT_LIST_MAXAGE = 300;
}
