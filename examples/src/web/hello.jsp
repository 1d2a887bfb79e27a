<%@ page contentType="text/html" %>
<html>
<body>
<p>Hello from a JSP: 6 * 7 = <%= 6 * 7 %>, your address is <%= request.getRemoteAddr() %>.</p>
</body>
</html>
