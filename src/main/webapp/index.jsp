<% response.sendRedirect("calrinor/server/home"); %>
