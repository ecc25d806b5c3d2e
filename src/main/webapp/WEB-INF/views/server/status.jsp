<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>calrinor server - status</title></head>
<body>
<h1>Status</h1>
<h2>Unmanaged applications</h2>
<table id="unmanagedApps">
<tr><th>Name</th><th>appId</th><th>Connected since</th><th>html5 client</th></tr>
<c:forEach var="app" items="${unmanagedApps}">
<tr><td><c:out value="${app.appName}"/></td><td><c:out value="${app.appId}"/></td><td><c:out value="${app.connectedAt}"/></td><td>${app.hasHtml5Client}</td></tr>
</c:forEach>
</table>
<p><a href="${pageContext.request.contextPath}/j_spring_security_logout">Log out</a></p>
</body>
</html>
