/*
 * Contract for pluggable handlers: init receives the servlet context, then process answers one
 * request.
 */
package nds.control.web.binhandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BinaryHandler {
	void init(ServletContext context);

	void process(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
