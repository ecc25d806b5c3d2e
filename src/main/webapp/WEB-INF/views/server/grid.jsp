<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>calrinor server - grid</title></head>
<body>
<h1>Grid</h1>
<%@ include file="nodes.jspf" %>
</body>
</html>
