<%@ include file="header.jspf" %>
<html>
<body>
<p>操作已完成。</p>
<p><a href="<%= actionUrl %>">返回列表</a></p>
</body>
</html>
