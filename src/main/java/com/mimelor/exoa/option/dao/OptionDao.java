/*
 * Reads option rows from the mv_option_list table, keyed by option_id, picking one type, skipping
 * rows named 'type' and sorting by option_id.
 */
package com.mimelor.exoa.option.dao;

import com.mimelor.common.base.BaseDao;
import com.mimelor.common.util.SQLUtil;

import java.util.ArrayList;

/**
 * Option操作
 */
public class OptionDao extends BaseDao{
	
	public OptionDao(){
		super();
		setTableName("mv_option_list");
		setKeyName("option_id");
	}
	
	/**
	 * 按不同类型读取option属性集合
	 * @param type 属性类型
	 * @return ArrayList 属性集合
	 * @throws Exception
	 */
	public ArrayList getOptionListByType(String type) throws Exception{
		// 转义单引号，防止SQL注入
		String sql = new StringBuffer(
				"SELECT * FROM mv_option_list WHERE type='")
				.append(type == null ? null : type.replace("'", "''")).append("' and name<>'type' order by option_id").toString();
	
		// A null type is appended as the text null, so the query then matches type='null'; quote
		// doubling turns O'x into O''x.
		return SQLUtil.getInstance().query(sql);
	}
}
