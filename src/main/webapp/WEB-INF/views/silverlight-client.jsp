<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title><c:out value="${param.app}"/> - silverlight client</title></head>
<body>
<h1><c:out value="${param.app}"/></h1>
<p>The silverlight client of this application runs in the browser's silverlight plug-in.</p>
</body>
</html>
