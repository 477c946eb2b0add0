package com.rendato.util.log.servlet;

import com.rendato.util.log.ErrorLog;

/**
 * The servlet interface to an error log.
 */
public class ErrorLogServlet extends LogServlet {

  /**
   * Constructs a error servlet object that displays the information contained
   * in a log.  The path given will be used for finding the servlet in URLs.
   *
   * @param servletPath  the name to use in the URL to call this servlet
   */
  public ErrorLogServlet(String servletPath) {
    super(servletPath, ErrorLogServlet.class.getName(), ErrorLog.getLogOutput());
  }

}
