<%@ include file="header.jspf" %>
<%
	Object id = form.get(key);
	boolean edit = id != null && id.toString().length() > 0;
%>
<html>
<head><title><%= mapping.getPath() %></title></head>
<body>
<form method="post" action="<%= actionUrl %>">
<input type="hidden" name="action" value="<%= edit ? "edit" : "add" %>">
<% if (edit) { %><input type="hidden" name="<%= key %>" value="<%= HtmlUtils.filterForText(id.toString()) %>"><% } %>
<table>
<%	for (int i = 0; i < props.length; i++) {
		String name = props[i].getName();
		if (name.equals(key)) continue;
		Object value = form.get(name); %>
<tr><td><%= name %></td><td><input name="<%= name %>" value="<%= value == null ? "" : HtmlUtils.filterForText(value.toString()) %>"></td></tr>
<%	} %>
</table>
<input type="submit" value="保存">
</form>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
