/*
 * Struts action for the timer task pages, backed by TaskDao. doAction turns the action parameter
 * into a code through actionCodeMap, to which initActionMap adds task_start and task_stop. It then
 * dispatches to the inherited add, edit, delete and view handlers or to taskStart and taskStop;
 * any other code shows the list. The casts to TaskDao rely on initDao having set dao. Start and
 * stop take comma-separated ids and finish by rendering the list again.
 */
package com.mimelor.common.service;

import com.mimelor.common.base.BaseAction;
import com.mimelor.common.base.BaseError;
import com.mimelor.common.base.PageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class TaskAction extends BaseAction {

	protected final static int ACTION_TASK_START = -2000;
	protected final static int ACTION_TASK_STOP = -2001;

	public String browsePage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		HttpSession session = request.getSession();
		Object pageTemp = session.getAttribute(pageManagerName);
		PageManager pm = null;
		if(pageTemp != null){
			pm = (PageManager)pageTemp;
		}
		else{
			pm = new PageManager();
		}
		String pageAction = request.getParameter("pageAction");
		// The page manager is kept in the session between requests; without a pageAction parameter
		// a fresh one is used and the request counts as first entry.
		if (pageAction == null) {
			pageAction = PageManager.firstEnter;
			pm = new PageManager();
		}
		if (pageAction.equals(PageManager.firstEnter) ||
				pageAction.equals(PageManager.reflashPage)) {
			// The total is recounted only on first entry or refresh; paging actions reuse the
			// stored total.
			pm.setTotalRecord( ( (TaskDao) this.dao).getCount());
		}

		pm.activePageAction(pageAction, request);

		// 起始记录有效时才取当前页数据
		if (pm.getStartRecord()>0){
			request.setAttribute("pageList", dao.getPageList(pm.getStartRecord(),
							 pm.getEndRecord()));
		}

		session.setAttribute(this.pageManagerName, pm);

		return FORWARD_LIST_PAGE;
	}
	public String doAction(ActionMapping mapping, ActionForm form,
						   HttpServletRequest request,
						   HttpServletResponse response) throws Exception{
		try{
			String action = request.getParameter("action");
			int actionCode = this.fetchActionCode(action);
			switch (actionCode) {

			case ACTION_ADD_PAGE:
				return this.addPage(mapping, form, request, response);
			case ACTION_ADD: {
				String name = request.getParameter("name")!=null?request.getParameter("name"):"";
				// Names must be unique across all tasks; a clash forwards to the error page
				// instead of adding.
				if (((TaskDao) this.dao).IsExist(name)) {
					BaseError error = new BaseError();
					error.setMessage("存在同名的任务!!请重新输入!");
					request.setAttribute("Error", error);
					return FORWARD_ERROR_PAGE;
				}
				else{
					return this.add(mapping, form, request, response);
				}
			}
			case ACTION_DELETE:
				return this.delete(mapping, form, request, response);
			case ACTION_EDIT_PAGE:
				return this.editPage(mapping, form, request, response);
			case ACTION_EDIT: {
				String name = request.getParameter("name")!=null?request.getParameter("name"):"";
				// A missing id becomes an empty string, which Integer.parseInt rejects with
				// NumberFormatException; the catch below prints it and rethrows it.
				String id = request.getParameter("id")!=null?request.getParameter("id"):"";
				// This check leaves out the edited task's own row, so keeping the same name is
				// allowed.
				if (((TaskDao) this.dao).IsExist(Integer.parseInt(id),name)) {
					BaseError error = new BaseError();
					error.setMessage("存在同名的任务!!请重新输入!");
					request.setAttribute("Error", error);
					return FORWARD_ERROR_PAGE;
				}
				else{
					return this.edit(mapping, form, request, response);
				}
			}
			case ACTION_VIEW_PAGE:
				return this.viewPage(mapping, form, request, response);
			case ACTION_TASK_START:
				return this.taskStart(mapping, form, request, response);
			case ACTION_TASK_STOP:
				return this.taskStop(mapping, form, request, response);
			default:
				return this.browsePage(mapping, form, request, response);
			}
		}
		catch(Exception ex){
			// The error is printed here and still propagates to the caller.
			ex.printStackTrace();
			throw ex;
		}
	}

	public void initActionMap(){
		super.initActionMap();
		this.actionCodeMap.put("task_start", new Integer(TaskAction.ACTION_TASK_START));
		this.actionCodeMap.put("task_stop", new Integer(TaskAction.ACTION_TASK_STOP));
	}

	public void initDao() throws Exception{
		this.dao = new TaskDao();
	}

	public String taskStart(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		String[] idList = null;
		if (id == null) {
			idList = new String[0];
		} else {
			// Each id is handled on its own: for "1,x,3" tasks 1 and 3 are started, while "x"
			// fails to parse and is only printed.
			idList = id.split(",");
		}
		for (int j = 0; j < idList.length; j++) {
			try {
				int idInt = Integer.parseInt(idList[j]);
				((TaskDao)this.dao).taskStart(idInt);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The list is rendered from this same request, so its pageAction parameter decides which
		// page is shown.
		return browsePage(mapping, form, request, response);
	}

	public String taskStop(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		String[] idList = null;
		if (id == null) {
			idList = new String[0];
		} else {
			// Parsing and per-id failure handling are the same as in taskStart.
			idList = id.split(",");
		}
		for (int j = 0; j < idList.length; j++) {
			try {
				int idInt = Integer.parseInt(idList[j]);
				((TaskDao)this.dao).taskStop(idInt);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return browsePage(mapping, form, request, response);
	}
}
