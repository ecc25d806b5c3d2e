<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>calrinor server - status</title></head>
<body>
<h1>Status</h1>
<h2>Unmanaged applications</h2>
<table border="1">
<tr><th>Application</th><th>Application ID</th><th>Connected</th><th>HTML5 client</th></tr>
<c:forEach var="app" items="${unmanagedApps}">
<tr><td><c:out value="${app.appName}"/></td><td><c:out value="${app.appId}"/></td><td>${app.connectedAt}</td><td>${app.hasHtml5Client}</td></tr>
</c:forEach>
</table>
<%@ include file="nodes.jspf" %>
</body>
</html>
