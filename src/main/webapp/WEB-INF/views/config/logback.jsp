<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<html>
<head><title>calrinor server - logging properties</title></head>
<body>
<h1>Logging properties</h1>
<% for (String error : (List<String>) request.getAttribute("errors")) { %><p class="error"><%= escapeHtml(error) %></p><% } %>
<form method="post">
<table>
<% for (Map.Entry<String, ?> property : ((Map<String, ?>) request.getAttribute("properties")).entrySet()) { String name = escapeHtml(property.getKey()); %>
  <tr><td><%= name %></td><td><input type="text" name="<%= name %>" value="<%= escapeHtml(String.valueOf(property.getValue())) %>" size="80"></td></tr>
<% } %>
</table>
  <p><input type="submit" name="save" value="Save"> <input type="submit" name="cancel" value="Cancel"></p>
</form>
</body>
</html>
