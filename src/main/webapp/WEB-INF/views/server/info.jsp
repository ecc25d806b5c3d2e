<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - information</title></head>
<body>
<h1>Server information</h1>
<pre id="info"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml((String) request.getAttribute("info")) %></pre>
</body>
</html>
