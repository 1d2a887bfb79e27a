package pku.as.examples.web;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pku.as.examples.calc.Calculator;
import pku.as.security.login.LoginClient;

/**
 * Calls the EJB 3.0 calculator through the ejb-ref ejb/Calculator of web.xml. The beans of the
 * application take calls of users of its realm only: the servlet calls as guest.
 */
@SuppressWarnings("serial")
public class CalculatorServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int sum;
		try {
			Object token = LoginClient.login("examples", "guest", "admin".toCharArray());
			try {
				Calculator calc = (Calculator) new InitialContext().lookup("java:comp/env/ejb/Calculator");
				sum = calc.add(2, 3);
			} finally {
				LoginClient.logout("examples", "guest", token);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		response.setContentType("text/html");
		response.getWriter().println("<html><body>2 + 3 = " + sum + "</body></html>");
	}
}
