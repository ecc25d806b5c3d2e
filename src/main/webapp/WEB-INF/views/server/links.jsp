<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, calrinor.process.PluginLink" %>
<%! static String h(Object o) { return org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(o)); } %>
<html>
<head><title>calrinor server - applications</title></head>
<body>
<h1>Applications</h1>
<% for (Object warning : (Iterable<?>) request.getAttribute("configurationWarnings")) { %><p class="warning"><%= h(warning) %></p><% } %>
<% for (String list : new String[] {"managedLinks", "unmanagedLinks"}) { %>
<ul id="<%= list %>">
<% for (PluginLink link : (Iterable<PluginLink>) request.getAttribute(list)) { %>
  <li><%= h(link.getDescription()) %><% for (Map.Entry<String, String> client : link.getGeneratedLinks().entrySet()) { %>
    <a href="<%= h(client.getValue()) %>"><%= h(client.getKey()) %></a><% } %></li>
<% } %>
</ul>
<% } %>
<p><a href="${pageContext.request.contextPath}/j_spring_security_logout">Log out</a></p>
</body>
</html>
