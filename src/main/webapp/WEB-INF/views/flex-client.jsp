<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title><c:out value="${param.app}"/> - flex client</title></head>
<body>
<h1><c:out value="${param.app}"/></h1>
<p>The flex client of this application runs in the browser's flex plug-in.</p>
<p>Socket policy port: ${applicationScope.socketPolicyPort}, timeout: ${applicationScope.socketPolicyTimeout} ms</p>
</body>
</html>
