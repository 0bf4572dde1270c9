package com.mimelor.common.base;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Page Manger
 */
public class PageManager implements Serializable {

	/* Constant String */
	public static final String firstEnter = "FIRST_ENTER";

	public static final String startPage = "START_PAGE";

	public static final String prePage = "PRE_PAGE";

	public static final String reflashPage = "REFLASH_PAGE";

	public static final String nextPage = "NEXT_PAGE";

	public static final String endPage = "END_PAGE";

	public static final String goPage = "GO_PAGE";

	public static final String artPageSize = "pageSize";

	public static final String artPageNo = "page";

	/* Constant int */
	private static final int CODE_FIRST_ENTER = -3;

	private static final int CODE_START_PAGE = -2;

	private static final int CODE_PRE_PAGE = -1;

	private static final int CODE_REFLASH_PAGE = 0;

	private static final int CODE_NEXT_PAGE = 1;

	private static final int CODE_END_PAGE = 2;

	private static final int CODE_GO_PAGE = 3;

	/* Total Record */
	private int totalRecord = 0;

	/* Total Page */
	private int totalPage = 0;

	/* Page Size */
	private int pageSize = 30;

	/* Current Page */
	private int curPage = 1;

	/* Start Record */
	private int startRecord = 0;

	/* End Record */
	private int endRecord = 0;

	/* Has Previous Record */
	private boolean hasPrevious = false;

	/* Has Next Record */
	private boolean hasNext = false;

	/* Empty Text */
	private String emptyText = "";

	/* Query condition */
	private String queryCondition;// 查询条件

	/* Search condition */
	private String searchCondition;

	/**
	 * Construct
	 */
	public PageManager() {

	}

	/**
	 * Construct
	 * 
	 * @param pageSize Page Size
	 */
	public PageManager(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Go to the last page.
	 */
	private void gotoLastPage() {
		this.endRecord = totalRecord;
		// Records are numbered from 1. With 65 records and a page size of 30, this gives 61..65.
		// With 60 records it gives 31..60. With 0 records the start comes out as -29 and is reset
		// to 0, meaning empty.
		if (this.endRecord % this.pageSize != 0)
			this.startRecord = this.endRecord - (this.endRecord % this.pageSize) + 1;
		else
			this.startRecord = this.endRecord - this.pageSize + 1;
		if (this.startRecord < 1)
			this.startRecord = 0;
	}

	/**
	 * Go to the pageNo page.
	 * 
	 * @param pageNo Page No.
	 */
	private void gotoPage(int pageNo) {
		// The upper bound is checked first, so when totalPage is 0 any positive pageNo gives
		// curPage 0. totalPage is the value from the last refreshState. For pageNo 3 with size 30
		// this gives 61..90, and refreshState later clips the end to totalRecord.
		if (pageNo > this.totalPage)
			this.curPage = this.totalPage;
		else if (pageNo <= 0)
			this.curPage = 1;
		else
			this.curPage = pageNo;
		this.startRecord = (this.curPage - 1) * this.pageSize + 1;
		this.endRecord = this.startRecord + this.pageSize - 1;
		// Page 0 of an empty list is empty, marked by start 0 as in gotoFirstPage.
		if (this.startRecord < 1)
			this.startRecord = 0;
	}

	/**
	 * Map an action name to its action code.
	 * 
	 * @param action Action
	 * @return int action code (CODE_FIRST_ENTER ... CODE_GO_PAGE)
	 */
	private int actionCode(String action) {
		// null and unrecognised actions both fall back to refresh. Matching is exact and
		// case-sensitive.
		if (action == null)
			return CODE_REFLASH_PAGE;
		else if (action.compareTo(firstEnter) == 0)
			return CODE_FIRST_ENTER;
		else if (action.compareTo(startPage) == 0)
			return CODE_START_PAGE;
		else if (action.compareTo(prePage) == 0)
			return CODE_PRE_PAGE;
		else if (action.compareTo(reflashPage) == 0)
			return CODE_REFLASH_PAGE;
		else if (action.compareTo(nextPage) == 0)
			return CODE_NEXT_PAGE;
		else if (action.compareTo(endPage) == 0)
			return CODE_END_PAGE;
		else if (action.compareTo(goPage) == 0)
			return CODE_GO_PAGE;
		else
			return CODE_REFLASH_PAGE;
	}

	/**
	 * Go to next page.
	 */
	private void gotoNextPage() {
		// With 65 records, end 60 and size 30, only 5 remain, so the page becomes 61..65. When end
		// already equals the total, both positions stay as they are.
		if (this.totalRecord - this.endRecord >= this.pageSize) {
			this.startRecord = this.endRecord + 1;
			this.endRecord = this.startRecord + this.pageSize - 1;
		} else {
			if ((this.totalRecord - this.endRecord) != 0)
				this.startRecord = this.endRecord + 1;
			this.endRecord = this.totalRecord;
		}
	}

	/**
	 * Apply an page size.
	 * 
	 * @param pageSize Page Size to apply
	 * @exception BaseException Throw it when metioned errors.
	 */
	private void applyPageSize(int pageSize) throws BaseException {
		try {
			if (pageSize > 0) {
				// A size larger than a non-zero record count is clamped to the count. A value of -1
				// keeps the current size and only recalculates positions.
				if (pageSize > this.totalRecord && this.totalRecord > 0)
					this.pageSize = this.totalRecord;
				else {
					this.pageSize = pageSize;
					this.endRecord = this.startRecord + this.pageSize - 1;
				}
			}
			if ((this.endRecord - this.startRecord) < this.pageSize) {
				this.endRecord = this.startRecord + this.pageSize - 1;
				if (this.endRecord > this.totalRecord)
					this.endRecord = this.totalRecord;
			}
			if (this.startRecord >= this.endRecord) {
				// Moves the start back to a page boundary. For example, end 65 with size 30 gives
				// start 61, and end 60 gives start 31.
				this.startRecord = this.endRecord - (this.endRecord % this.pageSize) + 1;
				if ((this.endRecord % this.pageSize) == 0)
					this.startRecord = this.endRecord - this.pageSize + 1;
				if (this.startRecord < 0)
					this.startRecord = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null message into the text "null".
			throw new BaseException(String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Go to the previous page.
	 */
	private void gotoPrePage() {
		// With start 31 and size 30 the page becomes 1..30. A start not above pageSize goes to the
		// first page.
		if (this.startRecord > this.pageSize) {
			this.endRecord = this.startRecord - 1;
			this.startRecord = this.endRecord - this.pageSize + 1;
		} else
			gotoFirstPage();
	}

	/**
	 * Go to the first page.
	 */
	private void gotoFirstPage() {
		this.startRecord = 1;
		this.endRecord = this.startRecord + this.pageSize - 1;
		if (this.endRecord > this.totalRecord)
			this.endRecord = this.totalRecord;
		// With no records the end is 0, and start 0 marks the page as empty.
		if (this.endRecord < this.startRecord)
			this.startRecord = 0;
	}

	/**
	 * Flash the page infomation of the pageManager.
	 * 
	 * @exception BaseException Throw it when the pageManager has unassigned
	 *                object.
	 */
	private void refreshState() throws BaseException {
		try {
			if (this.startRecord < 1 && this.endRecord >= 1)
				this.startRecord = 1;
			// The end is clipped before the page numbers are derived from it.
			if (this.endRecord > this.totalRecord)
				this.endRecord = this.totalRecord;
			if (this.totalRecord <= this.pageSize)
				endRecord = this.totalRecord;
			// Rounds up, so 65 records at 30 per page gives 3 pages.
			this.totalPage = this.totalRecord / this.pageSize;
			if ((this.totalRecord % this.pageSize) != 0)
				this.totalPage++;
			// Start 61 at size 30 gives 61/30+1 = 3.
			this.curPage = this.startRecord / this.pageSize + 1;
			if (this.totalPage == 0){
				// With no records both flags come out false, because curPage 0 equals totalPage 0.
				this.curPage = 0;
			}
			if (this.pageSize == 1)
				this.curPage = this.startRecord / this.pageSize;
			if (this.curPage <= 1)
				this.hasPrevious = false;
			else
				this.hasPrevious = true;
			if (this.curPage == this.totalPage)
				this.hasNext = false;
			else
				this.hasNext = true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaseException(String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Build the request query condition.
	 * 
	 * @return String Condition
	 */
	private String buildQueryCondition() {
		String qry = "";
		// trim is used only for the emptiness test, and non-blank values are joined untrimmed.
		if (this.queryCondition != null && !"".equals(this.queryCondition.trim())) {
			qry = this.queryCondition;
			if (this.searchCondition != null && !"".equals(this.searchCondition.trim()))
				qry += " and " + this.searchCondition;
		} else if (this.searchCondition != null && !"".equals(this.searchCondition.trim()))
			qry = this.searchCondition;
		return qry;
	}

	/**
	 * Active to the repsonding action by some command.
	 * 
	 * @param action Action/Command
	 * @param request HttpServletRequest
	 * @exception BaseException Throw it when the pageManager has unassigned
	 *                object or occur error while flash the page.
	 */
	public void activePageAction(String action, HttpServletRequest request) throws BaseException {
		switch (actionCode(action)) {
		case CODE_FIRST_ENTER:
			initManager();
			gotoFirstPage();
			break;
		case CODE_START_PAGE:
			gotoFirstPage();
			break;
		case CODE_PRE_PAGE:
			gotoPrePage();
			break;
		case CODE_REFLASH_PAGE:
			String pageSizeParam = request.getParameter(artPageSize);
			if (pageSizeParam != null) {
				// A non-numeric pageSize throws NumberFormatException, which is not wrapped in
				// BaseException.
				applyPageSize(Integer.parseInt(pageSizeParam));
			} else {
				applyPageSize(-1);
			}
			break;
		case CODE_NEXT_PAGE:
			gotoNextPage();
			break;
		case CODE_END_PAGE:
			gotoLastPage();
			break;
		case CODE_GO_PAGE:
			// Without a page parameter the positions stay unchanged, but refreshState still runs.
			if (request.getParameter(artPageNo) != null)
				gotoPage(Integer.parseInt(request.getParameter(artPageNo)));
			break;
		default:
			gotoFirstPage();
			break;

		}
		// Runs after every action, so totalPage, curPage and both flags always reflect the new
		// positions.
		refreshState();
	}

	/**
	 * @return the curPage
	 */
	public int getCurPage() {
		return curPage;
	}

	/**
	 * @return the endRecord
	 */
	public int getEndRecord() {
		return endRecord;
	}

	/**
	 * @return the hasNext
	 */
	public boolean getHasNext() {
		return hasNext;
	}

	/**
	 * @return the hasPrevious
	 */
	public boolean getHasPrevious() {
		return hasPrevious;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @return the queryCondition joined with the searchCondition
	 */
	public String getQueryCondition() {
		return this.buildQueryCondition();
	}

	/**
	 * @return the searchCondition
	 */
	public String getSearchCondition() {
		return searchCondition;
	}

	/**
	 * @return the startRecord
	 */
	public int getStartRecord() {
		return startRecord;
	}

	/**
	 * @return the totalPage
	 */
	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * @return the totalRecord
	 */
	public int getTotalRecord() {
		return totalRecord;
	}

	/**
	 * Intial this pagemanager.
	 */
	public void initManager() {

		this.totalPage = 0;
		this.curPage = 1;
		// totalRecord and pageSize are left as they are. The total must be set before FIRST_ENTER
		// so that gotoFirstPage and refreshState use it.
		this.startRecord = 1;
		this.endRecord = 0;
		this.hasPrevious = false;
		this.hasNext = false;
	}

	/**
	 * @param curPage the curPage to set
	 */
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	/**
	 * @param endRecord the endRecord to set
	 */
	public void setEndRecord(int endRecord) {
		this.endRecord = endRecord;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @param queryCondition the queryCondition to set
	 */
	public void setQueryCondition(String queryCondition) {
		this.queryCondition = queryCondition;
	}

	/**
	 * @param searchCondition the searchCondition to set
	 */
	public void setSearchCondition(String searchCondition) {
		this.searchCondition = searchCondition;
	}

	/**
	 * @param startRecord the startRecord to set
	 */
	public void setStartRecord(int startRecord) {
		this.startRecord = startRecord;
	}

	/**
	 * @param totalPage the totalPage to set
	 */
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	/**
	 * @param totalRecord the totalRecord to set
	 */
	public void setTotalRecord(int totalRecord) {
		// Setters store values only. Derived fields stay stale until the next activePageAction.
		this.totalRecord = totalRecord;
	}

}
