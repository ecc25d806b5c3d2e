<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,calrinor.servlet.PluginServlet,calrinor.util.LogbackConfig" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<% String base = request.getContextPath() + "/calrinor/config"; %>
<html>
<head><title>calrinor server - plugins</title></head>
<body>
<h1>Plugins</h1>
<% for (Object warning : (Collection<?>) request.getAttribute("configurationWarnings")) { %><p class="warning"><%= escapeHtml(String.valueOf(warning)) %></p><% } %>
<table border="1">
<tr><th>Plugin</th><th>Loaded</th><th>Started</th><th>Reload required</th><th>Files</th><th>Errors</th></tr>
<% for (PluginServlet plugin : (List<PluginServlet>) request.getAttribute("plugins")) { String p = base + "/plugins/" + plugin.getName(); %>
<tr class="plugin">
  <td><%= plugin.getName() %></td><td><%= plugin.isLoaded() %></td><td><%= plugin.isStarted() %></td><td><%= plugin.isReloadRequired() %></td>
  <td><a href="<%= p %>/context">context</a>
    <% if (plugin.getProperties() != null) { %><a href="<%= p %>/properties">properties</a><% } %>
    <% int i = 0; for (String file : plugin.getConfigurableFiles()) { %><a href="<%= p %>/configfiles/<%= i++ %>"><%= escapeHtml(file) %></a> <% } %></td>
  <td><% for (String error : plugin.getErrors()) { %><%= escapeHtml(error) %><br><% } %></td>
</tr>
<% } LogbackConfig logback = (LogbackConfig) request.getAttribute("logback"); %>
<tr>
  <td>logging</td><td></td><td></td><td><%= logback.isReloadRequired() %></td>
  <td><a href="<%= base %>/logging/properties">logback.properties</a> <a href="<%= base %>/logging/context">logback.xml</a></td>
  <td><% for (String error : logback.getErrors()) { %><%= escapeHtml(error) %><br><% } %></td>
</tr>
<tr>
  <td>system</td><td></td><td></td><td>${calrinorContext.reloadRequired || systemConfig.reloadRequired}</td>
  <td><a href="<%= base %>/calrinor-context.xml">calrinor-context.xml</a> <a href="<%= base %>/crossdomain.xml">crossdomain.xml</a>
    <a href="<%= base %>/clientaccesspolicy.xml">clientaccesspolicy.xml</a> <a href="<%= base %>/serversupport">serversupport.txt</a>
    <a href="<%= base %>/users">admin password</a> <a href="<%= base %>/backups">backups</a></td>
  <td></td>
</tr>
</table>
<form method="post" action="<%= base %>/plugins">
  <input type="submit" name="plugins" value="Reload plugins">
  <input type="submit" name="logging" value="Reload logging">
  <input type="submit" name="system" value="Reload system">
</form>
</body>
</html>
