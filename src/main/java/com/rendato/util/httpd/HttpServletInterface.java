package com.rendato.util.httpd;

import java.io.IOException;

/**
* This interface defines methods that are used for processing an HTTP request.
*/

public interface HttpServletInterface {

	/** @function doGet(HttpServeletRequest, HttpServletResponse)
		Respond to a GET request for the contents of a web page.
	**/

	public void doGet(HttpServletRequest req,
		HttpServletResponse resp) throws IOException;

	/** @function doPost(HttpServeletRequest, HttpServletResponse)
		Respond to a POST request for the contents of a web page.
	**/

	public void doPost(HttpServletRequest req,
		HttpServletResponse resp) throws IOException;

}

/*	EOF: HttpServletInterface.java */
