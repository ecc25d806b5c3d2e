<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<html>
<head><title>calrinor server - editor</title></head>
<body>
<h1>Edit <%= escapeHtml((String) request.getAttribute("javax.servlet.forward.request_uri")) %></h1>
<% for (String error : (List<String>) request.getAttribute("errors")) { %><p class="error"><%= escapeHtml(error) %></p><% } %>
<form method="post">
  <p><textarea name="text" rows="30" cols="120">
<%= escapeHtml((String) request.getAttribute("text")) %></textarea></p>
  <p><input type="submit" name="save" value="Save"> <input type="submit" name="cancel" value="Cancel"></p>
</form>
</body>
</html>
