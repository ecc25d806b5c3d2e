<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>calrinor server - admin password</title></head>
<body>
<h1>Change the admin password</h1>
<p class="message">${message}</p>
<p class="error">${error}</p>
<form method="post">
  <p>Old password <input type="password" name="oldPassword"></p>
  <p>New password <input type="password" name="newPassword1"></p>
  <p>New password again <input type="password" name="newPassword2"></p>
  <p><input type="submit" name="submit" value="Change"></p>
</form>
</body>
</html>
