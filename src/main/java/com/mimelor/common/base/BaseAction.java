/*
 * Serves as the Struts base action that turns each request's "action" parameter into either a
 * built-in create/read/update/delete step or a call to a same-named public method found by
 * reflection. execute checks authorization, builds the name-to-code table once, creates the DAO
 * through initDao on every request, then either switches in doAction or invokes a method through
 * executeAction and interprets what it returns. The DAO, the paging session key, the shared
 * BaseError and the method cache are instance state, so subclasses override initDao,
 * initOptionList and the hook methods rather than execute. Failures on either path become a
 * forward to an error page, with the exception or its message stored in the request.
 */
package com.mimelor.common.base;

import com.mimelor.common.OAConstant;
import com.mimelor.common.UserInfo;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.log.Logger;
import com.mimelor.common.util.Item;
import com.mimelor.common.util.Request2Map;
import com.mimelor.common.util.SQLUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.util.MessageResources;

/**
 * Subclasses add operations by declaring public methods with the four Struts arguments; such a
 * method may return null, a forward name String, an ActionForward or an ActionMethodResult, and
 * execute handles each differently.
 */
public class BaseAction extends Action {

	/**
	 * 当前Action类
	 */
	protected Class actioncl = this.getClass();

	/**
	 * action方法的参数类
	 */
	protected Class[] actionParamCls;

	/**
	 * action名称和actionId对照表
	 */
	protected HashMap actionCodeMap;

	/**
	 * 存放已经调用过的方法
	 */
	protected HashMap methods;

	/***************************************************************************
	 * 当前DAO对象的分页管理器名
	 */
	protected String pageManagerName;

	/***************************************************************************
	 * 当前异常
	 */
	protected BaseError error;

	/**
	 * 存放数据库操作类Dao的变量
	 */
	protected BaseDao dao;

	/**
	 * 当前模块的日志服务变量
	 */
	protected Logger logService;

	/**
	 * 当前模块的ID
	 */
	protected int moduleId;

	/**
	 * 传递当前显示页请求参数名
	 */
	public static final String REQUEST_PARAMNAME_PAGESIZE = "cur_page";

	/**
	 * 传递显示分页大小名
	 */
	public static final String REQUEST_PARAMNAME_CURRPAGE = "page_size";
	
	/**
	 * 操作名称
	 */
	public static final String REQUEST_PARAMNAME_ACTIONNAME = "action";

	/**
	 * 排序用，标识要排序的列名
	 */
	public static final String REQUEST_PARAMNAME_SORTFIELDS = "sortFields";

	/**
	 * 排序用，标识要排序的方向
	 */
	public static final String REQUEST_PARAMNAME_SORTTYPES = "sortTypes";
	
	


	// -----------------------------------------------------------------------------------------------
	// 消息无按钮的时候执行的命令

	/**
	 * 无消息则做退出消息提示页面的处理
	 */
	public static final int MSG_OPTION_CLOSE = 1;

	/**
	 * 无消息则做刷新父窗口动作
	 */
	public static final int MSG_OPTION_REFRESH_PARENT = 2;

	/**
	 * 消息为显示定向页面
	 */
	public static final int MSG_OPTION_DISPLAY = 4;

	/**
	 * 消息为显示定向页面并退出消息提示框
	 */
	public static final int MSG_OPTION_FORWARD = 8;

	/**
	 * MSG_OPTION_DISPLAY/MSG_OPTION_FORWARD的定向URL，做params key用
	 */
	public static final String MSG_OPTION_PARAM_FORWRAD_URL = "url";
	
	/**
	 * 动作执行所返回的信息
	 */
	public static final String MSG_OPTION_PARAM_MSG = "strMsg";
	
	/**
	 * 动作执行所返回的信息的标题
	 */
	public static final String MSG_OPTION_PARAM_CAPTION = "strCaption";
	
	/**
	 * 动作执行所返回的命令为选项值
	 */
	public static final String MSG_OPTION_PARAM_OPTION = "option";
	
	/**
	 * 当前动作的参数
	 */
	public static final String MSG_OPTION_PARAM_PARAM = "param";

	/**
	 * actionId静态变量 -1000--对象列表显示
	 */
	protected static final int ACTION_LIST_PAGE = -1000;

	/**
	 * actionId静态变量 -1001--添加对象
	 */
	protected static final int ACTION_ADD = -1001;

	/**
	 * actionId静态变量 -1002--添加对象页面
	 */
	protected static final int ACTION_ADD_PAGE = -1002;

	/**
	 * actionId静态变量 -1003--删除对象
	 */
	protected static final int ACTION_DELETE = -1003;

	/**
	 * actionId静态变量 -1004--更新对象
	 */
	protected static final int ACTION_EDIT = -1004;

	/**
	 * actionId静态变量 -1005--对象编辑页面
	 */
	protected static final int ACTION_EDIT_PAGE = -1005;

	/**
	 * actionId静态变量 -1006--搜索对象
	 */
	protected static final int ACTION_SEARCH = -1006;

	/**
	 * actionId静态变量 -1007--搜索页面
	 */
	protected static final int ACTION_SEARCH_PAGE = -1007;

	/**
	 * actionId静态变量 -1008--对象查看页面
	 */
	protected static final int ACTION_VIEW_PAGE = -1008;

	/**
	 * 跳转页面--对象列表显示
	 */
	protected static final String FORWARD_LIST_PAGE = "list_page";

	/**
	 * 跳转页面--添加对象页面
	 */
	protected static final String FORWARD_ADD_PAGE = "add_page";

	/**
	 * 跳转页面--编辑对象页面
	 */
	protected static final String FORWARD_EDIT_PAGE = "edit_page";

	/**
	 * 跳转页面--查看对象页面
	 */
	protected static final String FORWARD_VIEW_PAGE = "view_page";

	/**
	 * 跳转页面--搜索页面
	 */
	protected static final String FORWARD_SEARCH_PAGE = "search_page";

	/**
	 * 跳转页面--关闭消息框
	 */
	protected static final String FORWARD_CLOSEWIN_PAGE = "close_win";

	/**
	 * 跳转页面--关闭消息框2
	 */
	protected static final String FORWARD_CLOSEWIN2_PAGE = "close_win2";

	/**
	 * 跳转页面--错误页面
	 */
	protected static final String FORWARD_ERROR_PAGE = "error_page";

	/**
	 * 跳转页面--BaseException错误页面
	 */
	protected static final String FORWARD_BASE_ERROR_PAGE = "base_error_page";

	/**
	 * 跳转页面--消息提示页面
	 */
	protected static final String FORWARD_MSG_TIP_PAGE = "msg_tip_page";

	/**
	 * Sets every field to its starting state; dao stays null until execute calls initDao, so add,
	 * edit, delete, viewPage, editPage and browsePage rely on being reached through execute.
	 */
	public BaseAction() {
		super();
		// These are the exact parameter types getActionMethod looks up, so only public methods
		// taking (ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse) count as
		// action methods.
		this.actionParamCls = new Class[] { ActionMapping.class, ActionForm.class,
				HttpServletRequest.class, HttpServletResponse.class };
		// Filled by initActionMap on the first authorized request; keys are action parameter
		// values and values are Integer codes.
		this.actionCodeMap = new HashMap();
		// Caches action name to resolved Method; a Struts action instance serves all requests for
		// its mapping, hence the synchronized block in getActionMethod.
		this.methods = new HashMap();
		// Session attribute name for this action's PageManager; a subclass can assign another name
		// to keep its paging state apart from other actions in the same session.
		pageManagerName = "PageManager";
		// One BaseError reused by setError for every failure on this instance.
		error = new BaseError();
		dao = null;
		logService = new Logger();
		// -1 means no module id has been set; writeLog passes whatever getModuleId returns.
		moduleId = -1;
		this.actionMapInitialized = false;
	}

	/**
	 * 执行Action类的方法入口,根据传入的参数调用不同的操作（打开列表页面、添加页面等）
	 * 
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Kept when authorizationCheck returns false: no action runs and the request goes to the
		// "list" forward.
		String forwardName = "list";
		// (1)读取Action Id,检查操作权限
		String actionName = getActionName(request);
		// Null by default, so authorizationCheck receives a null resource unless a subclass maps
		// action names to resource ids.
		String actionResourceId = this
				.getResourceIdByActionName(actionName);
		try {
			if (authorizationCheck(request, actionResourceId, actionName)) {
				// 权限判定通过
				if (!this.actionMapInitialized) {
					// 只初始化一次
					initActionMap();
					// Set only after initActionMap returns, so a failure there leaves the flag
					// false and the table is rebuilt on the next request.
					actionMapInitialized = true;
				}
				// (2)初始化操作列表
				initDao(); // DAO初始化
				// (3)初始化查询条件列表
				initOptionList(request);
				// (4)执行Action
				int actionCode = fetchActionCode(actionName);
				// -5000 is what fetchActionCode gives names missing from actionCodeMap, including
				// a null action. For example, action=delete maps to -1003, so doAction calls
				// delete, which ends in browsePage and the "list_page" forward.
				if (actionCode != -5000) {
					// 系统自带的动作
					forwardName = doAction(mapping, form, request, response);
				} else {
					// 判定其他方法
					if (isExistActionMethod(actionName)) {
						// Reached for names such as browsePageNoCount that are public
						// four-argument methods but have no entry in the table.
						Object result = executeAction(actionName, mapping,
								form, request, response);
						// Null means the method produced no forward (or was void), so no forward
						// is resolved.
						if (result == null) {
							// 直接返回
							return null;
						}
						if (result instanceof ActionMethodResult) {
							// 抛回ActionMethodResult
							ActionMethodResult amr = (ActionMethodResult) result;
							// An ActionMethodResult carrying a BaseException is rethrown so the
							// catch below sends the user to the base error page.
							if (amr.getException() != null) {
								throw amr.getException();
							} else {
								forwardName = amr.getForward();
							}
						} else if (result instanceof ActionForward) {
							ActionForward actionForward = (ActionForward) result;
							// An ActionForward is returned as is, skipping mapping.findForward.
							return actionForward;
						} else {
							// 返回一个字符串
							forwardName = (String) result;
						}
					} else {
						// 系统自带的动作
						forwardName = doAction(mapping, form, request, response);
					}
				}
			}
		} catch (BaseException e) {
			e.printStackTrace();
			// 设置当前错误异常在request中
			request.setAttribute("baseError", e);
			// The exception object itself is placed under "baseError" for the base error page to
			// render.
			forwardName = FORWARD_BASE_ERROR_PAGE;
		} catch (Exception e) {
			e.printStackTrace();
			log("Action error: " + e.getMessage());
			// String.valueOf turns a null message into the text "null" instead of failing;
			// setError exposes it under "Error".
			setError(request, String.valueOf(e.getMessage()));
			forwardName = FORWARD_ERROR_PAGE;
		}
		// findForward returns null for a name not configured in this mapping.
		return mapping.findForward(forwardName);
	}

	/**
	 * 由Action名称得到相关联的权限凭证ID,如无关联权限，则返回null
	 * 
	 * @param actionName
	 * @return
	 */
	public String getResourceIdByActionName(String actionName) {
		// Default hook: no action is tied to a resource id.
		return null;
	}

	/**
	 * 实体添加
	 * 
	 * 
	 */
	public String add(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Request parameters are converted by Request2Map.Request2Sql and passed whole to
		// dao.insert.
		Map objectInfoMap = Request2Map.Request2Sql(req);
		dao.insert(objectInfoMap);
		// A completed save selects close_win rather than a list page; edit does the same.
		return FORWARD_CLOSEWIN_PAGE;
	}

	/**
	 * 实体添加页面
	 * 
	 * 
	 */
	public String addPage(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// 返回
		return FORWARD_ADD_PAGE;
	}

	/**
	 * 实体查看页面
	 * 
	 * 
	 */
	public String viewPage(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The cast requires the mapping's form bean to be a DynaActionForm; any other form type
		// raises ClassCastException, which execute turns into the error page.
		DynaActionForm objectForm = (DynaActionForm) form;
		// 取得要修改的数据
		Map objectInfoMap = Request2Map.Request2Sql(req);
		// The request parameters serve as the lookup criteria for the single record to show.
		Map objectModifyInfoMap = dao.getRecordInfo(objectInfoMap);
		// 将修改数据填入Form中
		objectForm = fillFormData(objectForm, objectModifyInfoMap);
		// 定义回传参数
		req.setAttribute(mapping.getAttribute(), objectForm);
		// 返回
		return FORWARD_VIEW_PAGE;
	}

	/**
	 * 实体编辑页面
	 * 
	 * 
	 */
	public String editPage(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Same lookup as viewPage with only the forward differing, so a change to one usually
		// belongs in the other too.
		DynaActionForm objectForm = (DynaActionForm) form;
		// 取得要修改的数据
		Map objectInfoMap = Request2Map.Request2Sql(req);
		Map objectModifyInfoMap = dao.getRecordInfo(objectInfoMap);
		// 将修改数据填入Form中
		objectForm = fillFormData(objectForm, objectModifyInfoMap);
		// 定义回传参数
		req.setAttribute(mapping.getAttribute(), objectForm);
		// 返回
		return FORWARD_EDIT_PAGE;
	}

	/**
	 * 实体编辑动作
	 * 
	 * 
	 */
	public String edit(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map objectInfoMap = Request2Map.Request2Sql(req);
		dao.update(objectInfoMap);
		return FORWARD_CLOSEWIN_PAGE;
	}

	/**
	 * 实体删除操作
	 * 
	 * 
	 */
	public String delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map objectInfoMap = Request2Map.Request2Sql(req);
		dao.delete(objectInfoMap);
		// After deleting, the list is rebuilt through browsePage so the response shows the
		// remaining records under "list_page".
		return browsePage(mapping, form, req, res);
	}

	/**
	 * Guards initActionMap in execute; nothing resets it, so the table is built once per instance.
	 */
	private boolean actionMapInitialized;

	/**
	 * 开始时进行实例化actionMap的调用inner类name,action,actionCode三项
	 * 
	 * 
	 */
	public void initActionMap() {
		// The page entries reuse the forward names as action names, so action=list_page, add_page,
		// edit_page, view_page or search_page selects them.
		actionCodeMap.put(FORWARD_LIST_PAGE, new Integer(ACTION_LIST_PAGE));
		actionCodeMap.put("add", new Integer(ACTION_ADD));
		actionCodeMap.put(FORWARD_ADD_PAGE, new Integer(ACTION_ADD_PAGE));
		actionCodeMap.put("delete", new Integer(ACTION_DELETE));
		actionCodeMap.put("edit", new Integer(ACTION_EDIT));
		actionCodeMap.put(FORWARD_EDIT_PAGE, new Integer(ACTION_EDIT_PAGE));
		actionCodeMap.put(FORWARD_VIEW_PAGE, new Integer(ACTION_VIEW_PAGE));
		actionCodeMap.put("search", new Integer(ACTION_SEARCH));
		// list_page and search_page have codes but no case in doAction, so both fall to its
		// default browsePage branch.
		actionCodeMap.put("search_page", new Integer(ACTION_SEARCH_PAGE));
	}

	/**
	 * 初始化当前Action使用的DAO对象，子类可重载
	 * 
	 * 
	 */
	public void initDao() throws Exception {
		// Default DAO built from "base" and "id"; execute calls this on every request, so each
		// request gets a new DAO, and subclasses override this to supply their own.
		dao = new BaseDao("base", "id");
	}

	/**
	 * 初始化页面所需的选择项列表，默认为空，子类可重载
	 * 
	 * 
	 */
	public void initOptionList(HttpServletRequest request) throws Exception {
	}

	/**
	 * 由utilDao中得到的Map（已将相关资料读出） 填入ActionForm,并返回ActionForm数据
	 * 
	 * 
	 */
	public DynaActionForm fillFormData(DynaActionForm form, Map dataMap)
			throws Exception {
		// Every key of dataMap is written into the form; DynaActionForm.set rejects names not
		// declared for the form, so the map must carry only declared properties.
		Set keys = dataMap.keySet();
		Iterator it = null;
		Object obj = null;
		for (it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			obj = dataMap.get(key);
			// Null values become empty strings and all others their toString text, so numeric or
			// date columns reach the form as strings.
			String value = obj == null ? "" : obj.toString();
			form.set(key, value);
		}
		return form;
	}

	/**
	 * 由Map列表生成选项列表，并以指定名称存入request
	 * 
	 * @param req
	 * @param list
	 * @param attrName
	 * @param valueKey
	 * @param titleKey
	 * @return
	 * @throws BaseException
	 */
	public ArrayList genOptionList(HttpServletRequest req, ArrayList list,
			String attrName, String valueKey, String titleKey)
			throws BaseException {
		// With a null list, an empty list is still stored in the request and returned.
		ArrayList optionList = new ArrayList();
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map) it.next();
				// Missing or null value and title entries become empty strings; the row is kept,
				// not skipped.
				Object value = map.get(valueKey);
				if (value == null) {
					value = "";
				}
				Object title = map.get(titleKey);
				if (title == null) {
					title = "";
				}
				optionList.add(new Item(value.toString(), title.toString()));
			}
		}
		req.setAttribute(attrName, optionList);
		return optionList;
	}

	/**
	 * 由Map列表生成选项列表，值等于selectedValue的选项另放在列表首位（无则为null）， 并以指定名称存入request
	 * 
	 * @param req
	 * @param list
	 * @param attrName
	 * @param valueKey
	 * @param titleKey
	 * @param selectedValue
	 * @return
	 * @throws BaseException
	 */
	public ArrayList genOptionList(HttpServletRequest req, ArrayList list,
			String attrName, String valueKey, String titleKey,
			String selectedValue) throws BaseException {
		ArrayList optionList = new ArrayList();
		Item selectedItem = null;
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map) it.next();
				Object value = map.get(valueKey);
				if (value == null) {
					value = "";
				}
				Object title = map.get(titleKey);
				if (title == null) {
					title = "";
				}
				Item item = new Item(value.toString(), title.toString());
				// When several rows match, the last one becomes selectedItem.
				if (value.toString().equals(selectedValue)) {
					selectedItem = item;
				}
				optionList.add(item);
			}
		}
		// The selected item is inserted at index 0 in addition to its normal place, so it appears
		// twice: values "1","2" with selectedValue "2" give [2, 1, 2]. With no match, index 0
		// holds null and readers must allow for that first entry.
		optionList.add(0, selectedItem);
		req.setAttribute(attrName, optionList);
		return optionList;
	}

	/**
	 * 从请求中取action参数
	 * 
	 * 
	 * 
	 */
	public static String getActionName(HttpServletRequest req) {
		// Null when the parameter is absent; fetchActionCode maps that to -5000 and
		// isExistActionMethod to false, so execute ends in browsePage.
		return req.getParameter(REQUEST_PARAMNAME_ACTIONNAME);
	}

	/**
	 * 取指定名称配置信息数据
	 * 
	 * @param key
	 * @return
	 */
	public static Object getConfig(String key) {
		return ConfigHelper.getConfig(key);
	}

	/**
	 * 取指定名称配置信息数据(快速)
	 * 
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static String fastGetConfig(String key, String defValue) {
		return ConfigHelper.fastGetConfig(key, defValue);
	}

	/**
	 * 获取一个待分页显示的当前页面信息
	 * 1.pageManager重新生成
	 * 2.取得总记录数
	 * 3.使用PageAction方法
	 * 
	 * 
	 */
	public String browsePage(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// req.getSession() creates a session when none exists, so the paging state always has a
		// place to live.
		HttpSession session = req.getSession();
		Object obj = session.getAttribute(pageManagerName);
		PageManager pm = null;
		if (obj != null) {
			pm = (PageManager) obj;
		} else {
			pm = new PageManager();
		}
		// A missing pageAction means a fresh visit: any saved PageManager is discarded and
		// replaced.
		String pageAction = req.getParameter("pageAction");
		if (pageAction == null) {
			pageAction = PageManager.firstEnter;
			pm = new PageManager(); // 重置pageManager
		}
		// Only first entry or an explicit refresh counts the table; other page moves reuse the
		// stored total.
		if (pageAction.equals(PageManager.firstEnter) || pageAction.equals(PageManager.reflashPage)) {
			// 首次进入和刷新页面后，需要取得总记录数
			pm.setTotalRecord(this.countRecords());
		}
		pm.activePageAction(pageAction, req);
		// A start record of 0 or less leaves pageList unset, so the list page gets no rows.
		if (pm.getStartRecord() > 0) {
			// 如果获得正确的起始记录值，则开始从dao获取记录
			ArrayList list = dao.getPageList(pm.getStartRecord(), pm
					.getEndRecord());
			req.setAttribute("pageList", list);
		}
		// Written back each time so the next request's pageAction continues from this position.
		session.setAttribute(pageManagerName, pm);
		return FORWARD_LIST_PAGE;
	}

	/**
	 * 获取一个待分页显示的当前页面信息，总记录数由dao.getPageInfo一并返回
	 * 1.pageManager重新生成
	 * 2.使用PageAction方法
	 * 
	 * 
	 */
	public ActionForward browsePageNoCount(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		HttpSession session = req.getSession();
		Object obj = session.getAttribute(pageManagerName);
		PageManager pm = null;
		if (obj != null) {
			pm = (PageManager) obj;
		} else {
			pm = new PageManager();
		}
		String pageAction = req.getParameter("pageAction");
		if (pageAction == null) {
			pageAction = PageManager.firstEnter;
			pm = new PageManager(); // 重置pageManager
		}
		// With no separate count query, the page size serves as the total so activePageAction can
		// work out a first page before the DAO reports the real number.
		if (pageAction.equals(PageManager.firstEnter)) {
			// 首次进入时以页大小作为记录数
			pm.setTotalRecord(pm.getPageSize());
		}
		pm.activePageAction(pageAction, req);
		int oldTotal = pm.getTotalRecord();
		// A zero start is moved to 1 so the range below is valid; with start 1 and page size 10
		// the DAO is asked for records 1 to 10.
		if (pm.getStartRecord() == 0) {
			pm.setStartRecord(1);
		}
		// getPageInfo must return an Integer under "pageTotal" and an ArrayList under "pageList";
		// a missing total throws NullPointerException at the unboxing below.
		Map pageInfo = dao.getPageInfo(pm.getStartRecord(), pm.getStartRecord()
				+ pm.getPageSize() - 1);
		int total = ((Integer) pageInfo.get("pageTotal")).intValue();
		ArrayList list = (ArrayList) pageInfo.get("pageList");
		// When the real total differs from the assumed one, the stored total is corrected and
		// reflashPage rerun so page counts match; the rows already fetched are kept.
		if (total != oldTotal) {
			pm.setTotalRecord(total);
			pm.activePageAction(PageManager.reflashPage, req);
		}
		if (list != null && list.size() > 0) {
			req.setAttribute("pageList", list);
		}
		session.setAttribute(pageManagerName, pm);
		return mapping.findForward(FORWARD_LIST_PAGE);
	}

	/**
	 * 统计对象
	 * 
	 * 
	 */
	private int countRecords() {
		int ret = 0;
		try {
			// Counts all rows of the DAO's table with an empty condition and no parameters; any
			// failure becomes a RuntimeException, which execute reports through the error page.
			ret = SQLUtil.getInstance().getRecordCount(dao.getTable().getTableName(),
					"", null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error occurs when get the number of "
					+ "task scheme ");
		}
		return ret;
	}

	public boolean powerChk(HttpServletRequest req, int objId, int objType,
			String operation) throws Exception {
		// Always false here; subclasses override it to grant access.
		return false;
	}

	/**
	 * 检查当前用户是否可执行指定权限凭证的指定操作
	 * 
	 * @return
	 */
	public boolean authorizationCheck(HttpServletRequest req, String resource,
			String actionName) throws BaseException {
		// Allows every request unless overridden; a false result skips all work and leads to the
		// "list" forward.
		return true;
	}

	/**
	 * 输出调试信息
	 * 
	 * 
	 */
	public void bug(HttpServletRequest req, String sInfo) {
		// Writes to standard output whatever req is; executeAction uses it to trace each
		// reflective call.
		System.out.println("bug:" + sInfo);
	}

	/**
	 * 产生错误信息javabean存入request
	 * 
	 * @param req
	 * @param sMsg
	 */
	public void setError(HttpServletRequest req, String sMsg) {
		// Overwrites the message on the shared error object, then exposes that object under
		// "Error".
		error.setMessage(sMsg);
		req.setAttribute("Error", error);
	}

	/**
	 * 返回默认空方法
	 * 
	 * 
	 */
	public void log(String msg) {
	}

	protected int fetchActionCode(String actionName) {
		Object acObj = actionCodeMap.get(actionName);
		// Unknown names, and a null name, give -5000; known entries convert their Integer through
		// its text.
		if (acObj == null) {
			acObj = "-5000";
		}
		return Integer.parseInt(acObj.toString());
	}

	protected int fetchActionCode(HttpServletRequest request) {
		// Re-reads the action parameter so doAction can be called without being passed the name.
		String actionName = getActionName(request);
		return fetchActionCode(actionName);
	}

	/**
	 * 除缺省动作外的其他动作扩展
	 * 
	 * @param actionName
	 * @return
	 * @throws BaseException 
	 */
	public Object executeAction(String actionName, ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws BaseException {
		Object obj = null;
		Method method = null;
		try {
			// Lookup failures become BaseException, which execute sends to the base error page.
			method = getActionMethod(actionName);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new BaseException(null,
					"因为安全问题，不能调用" + actionName);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new BaseException(null, "不存在方法:" + actionName);
		}
		if (method != null) {
			Object[] params = new Object[] { mapping, form, req, res };
			try {
				this.bug(req, "执行方法：" + actionName);
				// Invoked on this, so the runtime subclass's override is the one that runs.
				obj = method.invoke(this, params);
				if (obj != null) {
					return obj;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new BaseException(null, "参数非法:action方法（action="
						+ actionName + "）");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new BaseException(null, "非法调用:action方法（action="
						+ actionName + "）");
			} catch (InvocationTargetException e) {
				// Any exception thrown inside the action method arrives wrapped here and is
				// replaced by a generic BaseException; the original cause is only printed.
				e.printStackTrace();
				throw new BaseException(null, "action方法（action="
						+ actionName + "）没有catch异常");
			}
		}
		// Null here means the method returned null or was void, which execute treats as a response
		// already written.
		return obj;
	}

	/**
	 * 转向相关动作ACTION.
	 * 
	 * 
	 */
	public String doAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		String forwardAction = FORWARD_LIST_PAGE;
		try {
			// Recomputes the code from the request instead of taking execute's value; both come
			// from the same parameter.
			int actionCode = fetchActionCode(req);
			switch (actionCode) {
				case ACTION_ADD:
					// 添加
					forwardAction = add(mapping, form, req, res);
					break;
				case ACTION_ADD_PAGE:
					// 添加页面
					forwardAction = addPage(mapping, form, req, res);
					break;
				case ACTION_DELETE:
					// 删除对像
					forwardAction = delete(mapping, form, req, res);
					break;
				case ACTION_EDIT_PAGE:
					// 编辑对像页
					forwardAction = editPage(mapping, form, req, res);
					break;
				case ACTION_EDIT:
					// 编辑对像
					forwardAction = edit(mapping, form, req, res);
					break;
				case ACTION_VIEW_PAGE:
					// 查看对像页
					forwardAction = viewPage(mapping, form, req, res);
					break;
				// Search runs no query here; it only selects the "list" forward.
				case ACTION_SEARCH:
					// 执行搜索
					forwardAction = "list";
					break;
				// Every other code, including -5000, list_page and search_page, runs browsePage.
				default:
					// 有可能是浏览页面
					forwardAction = browsePage(mapping, form, req, res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Printed and rethrown unchanged, leaving execute to choose the error page.
			throw e;
		}
		return forwardAction;
	}

	/**
	 * 返回action名称对应的Method，已取得的Method缓存在methods中
	 * 
	 * 
	 */
	protected Method getActionMethod(String actionName)
			throws NoSuchMethodException {
		// Blocks the Struts entry points so action=execute or action=perform cannot re-enter
		// request dispatch through reflection.
		if ("execute".equals(actionName) || "perform".equals(actionName)) {
			throw new NoSuchMethodException(actionName);
		}
		Method method = null;
		// One action instance serves concurrent requests and HashMap has no locking of its own, so
		// lookups and inserts are done under this lock.
		synchronized (this.methods) {
			if ((method = (Method) this.methods.get(actionName)) == null) {
				// getMethod finds public methods only, inherited ones included; a failed lookup
				// throws before caching, so missing names are looked up again on each request.
				method = this.actioncl.getMethod(actionName, this.actionParamCls);
				this.methods.put(actionName, method);
			}
		}
		return method;
	}

	/**
	 * 是否存在方法
	 * 
	 * @param actionName
	 * @return
	 */
	public boolean isExistActionMethod(String actionName) {
		// 为空白，返回FALSE
		if (actionName == null) {
			return false;
		}
		Method method = null;
		try {
			// Lookup exceptions are swallowed; an unresolvable name only means doAction's built-in
			// dispatch is used.
			method = getActionMethod(actionName);
			if (method != null) {
				return true;
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return false;
	}

	// REQUEST(HTTPSERVLETREQUEST)区

	/**
	 * 请求中取当前用信息，用户已登陆返回CurrUserInfo对象，无则返回NULL
	 * 
	 * @param req
	 * @return
	 */
	public UserInfo getCurrUserInfo(HttpServletRequest req) {
		if (req == null)
			return null;
		// getSession() creates an empty session when none exists, so an anonymous request yields
		// null rather than failing.
		HttpSession session = req.getSession();
		return (UserInfo) session.getAttribute(OAConstant.SESSION_USER_KEY);
	}

	/**
	 * 当前用户是否已登录
	 * 
	 * @param req
	 * @return
	 */
	public boolean isLogon(HttpServletRequest req) {
		return getCurrUserInfo(req) != null;
	}

	/**
	 * 取当前用户名称
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrUserName(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		String userName = null;
		if (userInfo != null) {
			userName = userInfo.getUsername();
		}
		return userName;
	}

	/**
	 * 取当前用户ID
	 * 
	 * @param req
	 * @return
	 */
	public int getCurrUserId(HttpServletRequest req) {
		// -1 when no user is logged in; a non-numeric id throws NumberFormatException, unlike
		// getCurrOrgId.
		int ID = -1;
		UserInfo userInfo = getCurrUserInfo(req);
		if (userInfo != null) {
			ID = Integer.parseInt(userInfo.getId());
		}
		return ID;
	}

	/**
	 * 取当前用户所属组织ID
	 * 
	 * @param req
	 * @return
	 */
	public int getCurrOrgId(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		int orgId = -1;
		if (userInfo != null) {
			try {
				orgId = Integer.parseInt(userInfo.getOrg());
			} catch (Exception e) {
				// A non-numeric org yields 0, keeping -1 for the case of no logged-in user.
				orgId = 0;
			}
		}
		return orgId;
	}

	/**
	 * 取当前用户所属组织Name
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrOrgName(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		String orgName = null;
		if (userInfo != null) {
			orgName = userInfo.getOrgName();
			// Logged-in users get "" for a missing name; null is kept for no user, and
			// getCurrUnitName follows the same rule.
			if (orgName == null) {
				orgName = "";
			}
		}
		return orgName;
	}

	/**
	 * 取当前用户所属单位ID
	 * 
	 * @param req
	 * @return
	 */
	public int getCurrUnitId(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		int unitId = -1;
		if (userInfo != null) {
			unitId = userInfo.getUnitId();
		}
		return unitId;
	}

	/**
	 * 取当前用户所属单位Name
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrUnitName(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		String unitName = null;
		if (userInfo != null) {
			unitName = userInfo.getUnitName();
			if (unitName == null) {
				unitName = "";
			}
		}
		return unitName;
	}

	/**
	 * 取当前用户的职务
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrUserPosition(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		String position = null;
		if (userInfo != null) {
			position = userInfo.getPosition();
		}
		return position;
	}

	/**
	 * 取当前用户的账号(Login)
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrUserAccount(HttpServletRequest req) {
		UserInfo userInfo = getCurrUserInfo(req);
		String account = null;
		if (userInfo != null) {
			account = userInfo.getAccount();
		}
		return account;
	}

	/**
	 * 取当前用户的IP
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrIP(HttpServletRequest req) {
		return req.getRemoteAddr();
	}

	/**
	 * 取当前用户主机名
	 * 
	 * @param req
	 * @return
	 */
	public String getCurrHostName(HttpServletRequest req) {
		return req.getRemoteHost();
	}

	/**
	 * set request parameter to javabean
	 * 
	 * @param req
	 * @param cl
	 * @return
	 * @throws Exception
	 */
	// REQUEST_2_OBJECT Section
	public static BaseObject requestToBaseObject(HttpServletRequest req,
			Class cl) throws Exception {
		// Converts the parameters with Request2Map.Request2Sql, then builds an instance of cl
		// through BaseObject.mapToBaseObject.
		Map tMap = requestToMap(req);
		return mapToBaseObject(tMap, cl);
	}

	public static Map requestToMap(HttpServletRequest req) {
		return Request2Map.Request2Sql(req);
	}

	// LOG SECTION
	public void setModuleId(int moduleId) {
		// The value set here is what writeLog records as the module.
		this.moduleId = moduleId;
	}

	public int getModuleId() {
		return moduleId;
	}

	/**
	 * 取当前日志服务对象
	 * 
	 * @return
	 */
	public Logger getLogServer() {
		return logService;
	}

	/**
	 * 写日志
	 * 
	 * @param req
	 * @param logType
	 * @param logSubject
	 * @param logDetail
	 * @param logRemark
	 * @return
	 * @throws BaseException
	 */
	public int writeLog(HttpServletRequest req, int logType, String logSubject,
			String logDetail, String logRemark) throws BaseException {
		int resultValue = -1;
		// Null for a request with no logged-in user, and passed on to Logger.addLog as is.
		UserInfo userInfo = getCurrUserInfo(req);
		try {
			resultValue = Logger.addLog(userInfo, logType, getModuleId(),
					logSubject, logDetail, logRemark);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure of Logger.addLog is replaced by this BaseException; the original is only
			// printed.
			throw new BaseException(null, "写日志出错！");
		}
		return resultValue;
	}

	/**
	 * 从默认资源文件取资源
	 * 
	 * @param token
	 * @param def
	 * @return
	 * @throws BaseException
	 */
	public String getResource(String token, String def) throws BaseException {
		return getResource("com.mimelor.ApplicationResources_CN", token, def);
	}

	/**
	 * 从指定资源文件取资源
	 * 
	 * @param module
	 * @param token
	 * @param def
	 * @return
	 * @throws BaseException
	 */
	public String getResource(String module, String token, String def)
			throws BaseException {
		MessageResources messageResources = MessageResources
				.getMessageResources(module);
		// def is the text for a missing key, not an argument of the message.
		return messageResources.isPresent(token) ? messageResources.getMessage(token) : def;
	}

	/**
	 * Returns one Date per day starting at the start time, then the exact end time: start 08:00 on
	 * day D and end 10:00 on day D+2 give D 08:00, D+1 08:00 and D+2 10:00. Start and end on the
	 * same day give only the end time; a start after the end gives null. Both strings must match
	 * yyyy-MM-dd HH:mm:ss or ParseException is thrown.
	 */
	public static List getIntervalDate(String starttime, String endtime)
			throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long start = sdf.parse(starttime).getTime();
		// The range is checked against the full end time; end itself is the end's day.
		Date endTime = sdf.parse(endtime);
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		// parse(String) stops after the date part and ignores the trailing time, giving midnight
		// of the end day.
		long end = sdf.parse(endtime).getTime();
		List dlist = new ArrayList();
		if (start > endTime.getTime()) {
			return null;
		} else {
			while (end > start) {
				dlist.add(new Date(start));
				// 86400000 ms is one day, so every entry keeps the start's time of day.
				start += 86400000L;
			}
			dlist.add(endTime);
		}
		return dlist;
	}

	/**
	 * map转化为baseobject
	 * 
	 * @param tMap
	 * @param cl
	 * @return
	 */
	public static BaseObject mapToBaseObject(Map tMap, Class cl)
			throws Exception {
		return BaseObject.mapToBaseObject(tMap, cl);
	}

	/***************************************************************************
	 * 显示提示消息
	 * 
	 * @param req
	 * @param msg
	 *            String: 提示消息
	 * @param caption
	 *            String: 信息提示框标题文字
	 * @param option
	 *            int msgForm 的按钮控制选项
	 * @param param
	 *            Map msgForm的参数列表
	 * @return
	 */
	protected ActionMethodResult showTipMessage(HttpServletRequest req,
			String msg, String caption, int option, Map param) {
		// The option is stored as its decimal text and param as the map itself, under the names
		// the message page reads.
		req.setAttribute(MSG_OPTION_PARAM_CAPTION, caption);
		req.setAttribute(MSG_OPTION_PARAM_MSG, msg);
		req.setAttribute(MSG_OPTION_PARAM_OPTION, String.valueOf(option));
		req.setAttribute(MSG_OPTION_PARAM_PARAM, param);
		// Returned through execute, this selects msg_tip_page because its exception part is null.
		return new ActionMethodResult(FORWARD_MSG_TIP_PAGE, null);
	}

	// Method作为Action区
	/***************************************************************************
	 * 生成返回结果Object --给相关扩展Action方法使用
	 * 
	 * @param result
	 * @param e
	 * @return
	 */
	public ActionMethodResult createActionMethodResult(String result,
			BaseException e) {
		// A non-null e makes execute rethrow it and show the base error page instead of the result
		// forward.
		return new ActionMethodResult(result, e);
	}
}
