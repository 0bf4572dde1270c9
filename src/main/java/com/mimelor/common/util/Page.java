/*
 * Carries one page of query results with the page size, total row count and page index given to
 * the constructor. Only the record list has a getter.
 */
package com.mimelor.common.util;

import java.util.List;

/**
 * 一页查询结果：本页记录、页大小、总记录数和页号
 */
public class Page {
	private List list;
	private int pageSize;
	private int totalCount;
	private int pageIndex;

	public Page(List list, int pageSize, int totalCount, int pageIndex) {
		this.list = list;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
		this.pageIndex = pageIndex;
	}

	public List getList() {
		return list;
	}
}
