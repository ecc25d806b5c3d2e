<%@ page contentType="text/html; charset=UTF-8" import="calrinor.cluster.Cluster, calrinor.cluster.DisplayStatus, calrinor.cluster.StatusEntry, calrinor.process.ProcessStatus" %>
<%! static String h(Object o) { return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(o)); } %>
<html>
<head><title>calrinor server - grid</title></head>
<body>
<h1>Grid</h1>
<% for (Object warning : (Iterable<?>) request.getAttribute("configurationWarnings")) { %><p class="warning"><%= h(warning) %></p><% } %>
<table id="grid">
  <tr><th>Node</th><th>Display</th><th>Process</th><th>Application</th><th>PID</th><th>Busy</th></tr>
<% Cluster cluster = (Cluster) application.getAttribute(Cluster.class.getName());
   if (cluster != null) for (StatusEntry entry : cluster.getEntries()) for (DisplayStatus display : entry.getStatus().getDisplays()) for (ProcessStatus process : display.getProcesses()) { %>
  <tr><td><%= h(entry.getStatus().getHostname()) %></td><td><%= h(display.getName()) %></td><td><%= h(process.getIndex()) %></td>
    <td><%= h(process.getName()) %></td><td><%= h(process.getPid()) %></td><td><%= process.isBusy() %></td></tr>
<% } %>
</table>
</body>
</html>
