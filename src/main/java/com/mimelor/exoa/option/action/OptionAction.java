/*
 * Loads the option rows of type "1" through an OptionDao and passes them, with "mylist", "name"
 * and "content", to the inherited genOptionList.
 */
package com.mimelor.exoa.option.action;

import com.mimelor.common.base.BaseAction;
import com.mimelor.exoa.option.dao.OptionDao;

import javax.servlet.http.HttpServletRequest;

/**
 * Option列表处理类
 */
public class OptionAction extends BaseAction{

	/**
	 * Must run before initOptionList, which casts the inherited dao field to OptionDao.
	 */
	public void initDao() throws Exception {
		dao = new OptionDao();
	}
	
	/**
	 * 初始化配置列表信息
	 */
	public void initOptionList(HttpServletRequest request) throws Exception{
		genOptionList(request, ((OptionDao)dao).getOptionListByType("1"), "mylist", "name", "content");
		
	}
}
