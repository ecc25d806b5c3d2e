<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,calrinor.controller.LogController.LogFile" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<html>
<head><title>calrinor server - log files</title></head>
<body>
<h1>Log files</h1>
<table>
<tr><th>File</th><th>Size (KB)</th><th>Last modified</th></tr>
<% for (LogFile logfile : (List<LogFile>) request.getAttribute("logfiles")) { String name = escapeHtml(logfile.getName()); %>
  <tr><td><a href="<%= request.getContextPath() %>/calrinor/server/logs/<%= name %>"><%= name %></a></td>
    <td><%= logfile.getLength() %></td><td><%= logfile.getLastModifiedDate() %></td></tr>
<% } %>
</table>
</body>
</html>
