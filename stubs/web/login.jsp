<%--
  Sign-in stand-in (stubs/): the product's user management is not part of this code. A request
  with "id" and "account" (and optionally "username", which defaults to the account) puts a
  UserInfo into the session under OAConstant.SESSION_USER_KEY. No password, no user table.
  Served by `mvn jetty:run` from stubs/web; not packed into the war.
--%>
<%@ page contentType="text/html;charset=UTF-8"
    import="java.util.Date,com.mimelor.common.OAConstant,com.mimelor.common.UserInfo" %>
<%
	String id = request.getParameter("id");
	String account = request.getParameter("account");
	if (id == null || account == null) {
		response.sendError(400, "id and account are required");
		return;
	}
	UserInfo user = new UserInfo();
	user.setId(id);
	user.setAccount(account);
	user.setUsername(request.getParameter("username") != null ? request.getParameter("username") : account);
	user.setIp(request.getRemoteAddr());
	user.setMachine(request.getRemoteHost());
	user.setLogintime(new Date());
	session.setAttribute(OAConstant.SESSION_USER_KEY, user);
%>
signed in: <%= user.getAccount() %>
