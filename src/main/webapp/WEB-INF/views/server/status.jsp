<%@ page contentType="text/html; charset=UTF-8" import="calrinor.cluster.Cluster, calrinor.controller.UnmanagedAppInfo" %>
<%! static String h(Object o) { return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(o)); } %>
<html>
<head><title>calrinor server - status</title></head>
<body>
<h1>Status</h1>
<% for (Object warning : (Iterable<?>) request.getAttribute("configurationWarnings")) { %><p class="warning"><%= h(warning) %></p><% } %>
<% Cluster cluster = (Cluster) application.getAttribute(Cluster.class.getName()); %>
<% if (cluster != null) { %><p>Processes: <%= cluster.getTotalProcessCount() %> total, <%= cluster.getBusyProcessCount() %> busy, <%= cluster.getIdleProcessCount() %> idle</p><% } %>
<h2>Unmanaged applications</h2>
<table id="unmanaged">
  <tr><th>Name</th><th>Id</th><th>Connected at</th><th>HTML5 client</th></tr>
<% for (UnmanagedAppInfo app : (Iterable<UnmanagedAppInfo>) request.getAttribute("unmanagedApps")) { %>
  <tr><td><%= h(app.getAppName()) %></td><td><%= h(app.getAppId()) %></td><td><%= app.getConnectedAt() %></td><td><%= app.getHasHtml5Client() %></td></tr>
<% } %>
</table>
</body>
</html>
