<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - parallel test</title></head>
<body>
<h1>Parallel download test</h1>
<p>
<% for (int i = 1; i <= 4; i++) { %><a href="${pageContext.request.contextPath}/calrinor/test/bandwidth/262144">block <%= i %></a> <% } %>
</p>
</body>
</html>
