<%@ include file="header.jspf" %>
<%	BaseError error = (BaseError) request.getAttribute("Error"); %>
<html>
<body>
<p>错误：<%= error == null ? "" : HtmlUtils.filterForText(error.getMessage()) %></p>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
