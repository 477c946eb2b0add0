package com.rendato.util.httpd;

import java.io.IOException;

/**
* This class is used to adapt a servletInterface class into an HttpServlet class.
*/

public class HttpServletAdapter extends HttpServlet {

	private HttpServletInterface servlet;		// the servlet interface

	/**
	 * Each call is forwarded unchanged to the wrapped object. A null servlet makes doGet and
	 * doPost throw NullPointerException.
	 */
	public HttpServletAdapter(HttpServletInterface servlet) {
		this.servlet = servlet;
	}

	/** @function doGet(HttpServeletRequest, HttpServletResponse)
		Respond to a GET request for the contents of a web page.
	**/

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		servlet.doGet(req, resp);
	}

	/** @function doPost(HttpServeletRequest, HttpServletResponse)
		Respond to a POST request for the contents of a web page.
	**/

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		servlet.doPost(req, resp);
	}

}

/*	EOF: HttpServletAdapter.java */
