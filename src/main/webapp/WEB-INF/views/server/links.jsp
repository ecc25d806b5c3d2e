<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>calrinor server - applications</title></head>
<body>
<h1>Applications</h1>
<ul id="managedLinks">
<c:forEach var="link" items="${managedLinks}">
<li><c:out value="${link.description}"/>:
<c:forEach var="entry" items="${link.generatedLinks}"><a href="<c:out value="${entry.value}"/>"><c:out value="${entry.key}"/></a> </c:forEach></li>
</c:forEach>
</ul>
<h2>Unmanaged applications</h2>
<ul id="unmanagedLinks">
<c:forEach var="link" items="${unmanagedLinks}">
<li><c:out value="${link.description}"/>:
<c:forEach var="entry" items="${link.generatedLinks}"><a href="<c:out value="${entry.value}"/>"><c:out value="${entry.key}"/></a> </c:forEach></li>
</c:forEach>
</ul>
<p><a href="${pageContext.request.contextPath}/j_spring_security_logout">Log out</a></p>
</body>
</html>
