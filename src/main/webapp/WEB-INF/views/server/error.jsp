<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - error ${code}</title></head>
<body>
<h1>Error ${code} ${description}</h1>
<p>URI: ${uri}</p>
<p>Date: ${date}</p>
<p>Reason: ${reason}</p>
<p>Type: ${type}</p>
</body>
</html>
