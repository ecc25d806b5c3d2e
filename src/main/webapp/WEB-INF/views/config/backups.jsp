<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<html>
<head><title>calrinor server - backups</title></head>
<body>
<h1>Configuration backups</h1>
<p class="message">${message}</p>
<p class="error"><%= request.getAttribute("error") == null ? "" : escapeHtml((String) request.getAttribute("error")) %></p>
<form method="post" enctype="multipart/form-data">
<% for (Date backup : (List<Date>) request.getAttribute("backups")) { %>
  <p><input type="radio" name="timestamp" value="<%= backup.getTime() %>"> <%= backup %></p>
<% } %>
  <p><input type="submit" name="backup" value="Back up now">
     <input type="submit" name="restore" value="Restore"> <input type="submit" name="delete" value="Delete">
     <input type="submit" name="export" value="Export"></p>
  <p><input type="file" name="file"> <input type="submit" name="import" value="Import"></p>
</form>
<h2>Files in a backup</h2>
<ul>
<% for (String name : (List<String>) request.getAttribute("configFileNames")) { %><li><%= escapeHtml(name) %></li><% } %>
</ul>
</body>
</html>
