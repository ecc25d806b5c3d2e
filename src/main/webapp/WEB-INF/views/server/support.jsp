<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="static org.apache.commons.lang.StringEscapeUtils.escapeHtml" %>
<html>
<head><title>calrinor server - support</title></head>
<body>
<h1>Support</h1>
<pre id="support"><%= escapeHtml((String) request.getAttribute("support")) %></pre>
</body>
</html>
