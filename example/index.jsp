<%@ page contentType="text/html; charset=UTF-8" import="com.galvovex.sso.client.filter.VerifyFilter" %>
<html>
<body>
<p>userId: <%= session.getAttribute("userId") %></p>
<a href="<%= VerifyFilter.ssoServerLogoutUrl %>">退出登录</a>
</body>
</html>
