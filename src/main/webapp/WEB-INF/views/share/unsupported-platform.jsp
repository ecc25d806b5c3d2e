<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - shared session</title></head>
<body>
<h1>Unsupported platform</h1>
<p>This shared session offers no client for this browser or device.</p>
</body>
</html>
