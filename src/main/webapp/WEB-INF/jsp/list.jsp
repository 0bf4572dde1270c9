<%@ include file="header.jspf" %>
<html>
<head><title><%= mapping.getPath() %></title></head>
<body>
<p><a href="<%= actionUrl %>?action=add_page">添加</a></p>
<%
	List items = (List) request.getAttribute("mylist");
	if (items != null) {
%>
<select name="mylist">
<%		for (Iterator it = items.iterator(); it.hasNext();) {
			Item item = (Item) it.next(); %>
  <option value="<%= HtmlUtils.filterForText(item.getValue()) %>"><%= HtmlUtils.filterForText(item.getTitle()) %></option>
<%		} %>
</select>
<%	} %>
<table border="1">
<tr><% for (int i = 0; i < props.length; i++) { %><th><%= props[i].getName() %></th><% } %><th></th></tr>
<%
	List rows = (List) request.getAttribute("pageList");
	String extra = request.getParameter("extra");
	String[] extraActions = extra == null ? new String[0] : extra.split(",");
	for (Iterator it = rows == null ? Collections.EMPTY_LIST.iterator() : rows.iterator(); it.hasNext();) {
		Map row = (Map) it.next();
		String rowUrl = actionUrl + "?" + key + "=" + row.get(key) + "&action=";
%>
<tr>
<%		for (int i = 0; i < props.length; i++) {
			Object value = row.get(props[i].getName()); %>
  <td><%= value == null ? "" : HtmlUtils.filterForText(value.toString()) %></td>
<%		} %>
  <td><a href="<%= rowUrl %>view_page">查看</a> <a href="<%= rowUrl %>edit_page">修改</a> <a href="<%= rowUrl %>delete">删除</a>
<%		for (int i = 0; i < extraActions.length; i++) { %> <a href="<%= rowUrl + extraActions[i] %>"><%= extraActions[i] %></a><% } %></td>
</tr>
<%	} %>
</table>
<%	PageManager pm = (PageManager) session.getAttribute("PageManager"); %>
<p>第<%= pm.getCurPage() %>/<%= pm.getTotalPage() %>页 共<%= pm.getTotalRecord() %>条 每页<%= pm.getPageSize() %>条
<a href="<%= actionUrl %>?pageAction=START_PAGE">首页</a>
<a href="<%= actionUrl %>?pageAction=PRE_PAGE">上一页</a>
<a href="<%= actionUrl %>?pageAction=NEXT_PAGE">下一页</a>
<a href="<%= actionUrl %>?pageAction=END_PAGE">末页</a></p>
<form action="<%= actionUrl %>"><input type="hidden" name="pageAction" value="GO_PAGE"><input name="page" size="3"><input type="submit" value="转到"></form>
<form action="<%= actionUrl %>"><input type="hidden" name="pageAction" value="REFLASH_PAGE"><input name="pageSize" size="3"><input type="submit" value="每页条数"></form>
</body>
</html>
