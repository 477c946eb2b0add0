package com.rendato.util.log.servlet;

import com.rendato.util.log.EventLog;

/**
 * The servlet interface to an event log.
 */
public class EventLogServlet extends LogServlet {

  /**
   * Constructs a event servlet object that displays the information contained
   * in a log.  The path given will be used for finding the servlet in URLs.
   *
   * @param servletPath  the name to use in the URL to call this servlet
   */
  public EventLogServlet(String servletPath) {
    super(servletPath, EventLogServlet.class.getName(), EventLog.getLogOutput());
  }

}
