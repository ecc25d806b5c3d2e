<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - reloading</title></head>
<body>
<h1>Reloading</h1>
<p id="reloading">The calrinor system is reloading. <a href="${pageContext.request.contextPath}/calrinor/config/plugins">Back to the plugins</a></p>
</body>
</html>
