<%@ page contentType="text/html; charset=UTF-8" import="calrinor.cluster.Cluster, calrinor.cluster.NodeStatus, calrinor.cluster.StatusEntry" %>
<%! static String h(Object o) { return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(o)); } %>
<html>
<head><title>calrinor server - cluster</title></head>
<body>
<h1>Cluster</h1>
<% for (Object warning : (Iterable<?>) request.getAttribute("configurationWarnings")) { %><p class="warning"><%= h(warning) %></p><% } %>
<table id="nodes">
  <tr><th>Node</th><th>Updated</th><th>Load</th><th>Processes</th><th>Busy</th><th>Idle</th></tr>
<% Cluster cluster = (Cluster) application.getAttribute(Cluster.class.getName());
   if (cluster != null) for (StatusEntry entry : cluster.getEntries()) { NodeStatus node = entry.getStatus(); %>
  <tr><td><%= h(node.getHostname()) %></td><td><%= node.getUpdateDate() %></td><td><%= node.getLoad() %></td>
    <td><%= node.getTotalProcessCount() %></td><td><%= node.getBusyProcessCount() %></td><td><%= node.getIdleProcessCount() %></td></tr>
<% } %>
</table>
</body>
</html>
