<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>calrinor server - shared session</title></head>
<body>
<h1>Join a shared session</h1>
<c:if test="${param.error != null}"><p class="error">Wrong share password.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/calrinor/share/<c:out value="${param.shareKey}"/>">
  <p>Share password <input type="password" name="share_password"></p>
  <p>Client <select name="client">
    <c:forEach var="client" items="${availableClients}">
      <option value="<c:out value="${client.key}"/>" <c:if test="${client.key == defaultClient}">selected</c:if>><c:out value="${client.key}"/></option>
    </c:forEach>
  </select></p>
  <c:if test="${not empty mobile}"><p>Mobile client: <c:out value="${mobile}"/></p></c:if>
  <p><input type="submit" name="join" value="Join"></p>
</form>
</body>
</html>
