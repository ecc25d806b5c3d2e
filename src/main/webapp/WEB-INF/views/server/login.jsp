<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - login</title></head>
<body>
<h1>Log in</h1>
<% if (request.getParameter("error") != null) { %><p class="error">Wrong user name or password.</p><% } %>
<form method="post" action="${pageContext.request.contextPath}/j_spring_security_check">
  <p>User name <input type="text" name="j_username"></p>
  <p>Password <input type="password" name="j_password"></p>
  <p><input type="submit" name="login" value="Log in"></p>
</form>
</body>
</html>
