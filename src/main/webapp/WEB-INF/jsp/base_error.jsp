<%@ include file="header.jspf" %>
<%	BaseException error = (BaseException) request.getAttribute("baseError"); %>
<html>
<body>
<p>错误：<%= error == null ? "" : HtmlUtils.filterForText(error.getMessage()) %></p>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
