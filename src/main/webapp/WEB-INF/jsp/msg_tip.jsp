<%@ include file="header.jspf" %>
<html>
<body>
<h3><%= HtmlUtils.filterForText((String) request.getAttribute("strCaption")) %></h3>
<p><%= HtmlUtils.filterForText((String) request.getAttribute("strMsg")) %></p>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
