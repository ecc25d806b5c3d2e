<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - bandwidth test</title></head>
<body>
<h1>Bandwidth test</h1>
<p>Download a block of bytes: <a id="bytes" href="${pageContext.request.contextPath}/calrinor/test/bandwidth/1048576">1 MB</a></p>
<form method="post" action="${pageContext.request.contextPath}/calrinor/test/log" enctype="text/plain">
  <p>Message to the server log <input type="text" name="message"> <input type="submit" value="Log"></p>
</form>
</body>
</html>
