<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title><c:out value="${param.app}"/> - html5 client</title></head>
<body>
<h1><c:out value="${param.app}"/></h1>
<p>Connection: <span id="connection"><c:out value="${requestScope['javax.servlet.forward.request_uri']}"/></span></p>
<form onsubmit="send(); return false;">
  <input type="text" id="command" size="60" value="&lt;command&gt;hello&lt;/command&gt;">
  <input type="submit" value="Send">
</form>
<pre id="output"></pre>
<script>
function send() {
  var request = new XMLHttpRequest();
  request.open("POST", document.getElementById("connection").textContent);
  request.setRequestHeader("Content-Type", "text/xml");
  request.onload = function() { document.getElementById("output").textContent += request.responseText + "\n"; };
  request.send(document.getElementById("command").value);
}
</script>
</body>
</html>
