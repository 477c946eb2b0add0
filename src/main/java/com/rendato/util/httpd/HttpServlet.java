package com.rendato.util.httpd;

import java.io.IOException;

/**
* This class is the base of the servlets served by the HttpServer. The server hands each
* request to service(), which passes a GET to doGet() and a POST to doPost().
*/

public class HttpServlet {

	/**
	 * Creates a servlet.
	 */
	public HttpServlet() {
	}

	/** @function service(HttpServletRequest, HttpServletResponse)
		Dispatch a request by its method; a method other than GET and POST is not implemented.
	**/

	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String method = req.getMethod();

		if ("GET".equalsIgnoreCase(method)) {
			doGet(req, resp);
		} else if ("POST".equalsIgnoreCase(method)) {
			doPost(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}

	/** @function doGet(HttpServeletRequest, HttpServletResponse)
		Respond to a GET request; not implemented unless a subclass overrides it.
	**/

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	/** @function doPost(HttpServeletRequest, HttpServletResponse)
		Respond to a POST request; not implemented unless a subclass overrides it.
	**/

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	/**
	 * Returns a description of the servlet, or a resource key for one, for the services page.
	 * @param servletPath the path the servlet is registered at.
	 * @return null: a servlet has no description unless it gives one.
	 */
	public String getDescription(String servletPath) {
		return null;
	}

}

/*	EOF: HttpServlet.java */
