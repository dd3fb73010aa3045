/*
 * Every HTTP method reaches a freshly built handler, so handler instance state never survives
 * between requests, and init always runs before process.
 */
package nds.control.web.binhandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Creates the handler named by init-param "handler" for each request, then lets it answer. */
public class BinaryHandlerServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			BinaryHandler handler = (BinaryHandler) Class.forName(getInitParameter("handler")).getDeclaredConstructor().newInstance();
			handler.init(getServletContext());
			handler.process(request, response);
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
