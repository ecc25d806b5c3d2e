<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - licence</title></head>
<body>
<h1>Licence</h1>
<% if (application.getAttribute("license") == null) { %>
<p id="unlicensed">No licence could be checked out: this server is not licensed.</p>
<% } else { %>
<p id="licensed">Licence options: <%= ((com.reprisesoftware.rlm.RlmLicense) application.getAttribute("license")).getOptions() %></p>
<% } %>
<p><a href="${pageContext.request.contextPath}/j_spring_security_logout">Log out</a></p>
</body>
</html>
