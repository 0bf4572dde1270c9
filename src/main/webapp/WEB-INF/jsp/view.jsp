<%@ include file="header.jspf" %>
<html>
<head><title><%= mapping.getPath() %></title></head>
<body>
<table border="1">
<%	for (int i = 0; i < props.length; i++) {
		Object value = form.get(props[i].getName()); %>
<tr><th><%= props[i].getName() %></th><td><%= value == null ? "" : HtmlUtils.filterForText(value.toString()) %></td></tr>
<%	} %>
</table>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
