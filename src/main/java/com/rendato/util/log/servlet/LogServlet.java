package com.rendato.util.log.servlet;

import com.rendato.util.httpd.AuthenticationManager;
import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.log.LogOutput;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The base interface to a log servlet, which is customized for the various
 * types of logs.
 *
 */
public class LogServlet extends HttpServlet {
  // Template fragments
  protected static final String OPTION_BEG = "<option value=";
  protected static final String OPTION_END = "</option>";
  protected static final String GT = ">";
   protected static final String SELECTED = " selected";
   protected static final String EMPTY = "";

  // Servlet requests for viewing and clearing logs
  private static final String VIEW_LOG = "viewLog";
  private static final String CLEAR_LOG = "clearLog";
  private static final String CLEAR_ALL_LOGS = "clearAllLogs";
  
  // Name of HTML replacement tags in the forms template 
  protected static final String SERVLETPATH = "SERVLETPATH";
  protected static final String FILELIST = "FILELIST";
  protected static final String FONTSTYLE = "FONTSTYLE";

  // Templates for log select form
  private static final String SELECT_LOG_TEMPLATE =
      "com/rendato/util/log/servlet/select-log.html";

  /** The path used for this servlet in URLs. */
  protected String servletPath;

  /** The corresponding log output object. */
  protected LogOutput log;

   /** The default body style to apply to the page. */
   protected String bodyStyle;

   /** The default font style to apply. */
   protected String fontStyle;
  /**
   * The resources tag prefix.  The tag prefix is used for example to find the
   * title resource.
   */
  protected String tagPrefix;

  /**
   * Constructs a new log servlet and caches some resources.
   *
   * @param servletPath  the path to use for the servlet
   * @param tagPrefix    the resources tag prefix
   * @param log          the log output object
   */
  protected LogServlet(String servletPath, String tagPrefix, LogOutput log) {
    this.servletPath = servletPath;
    this.tagPrefix = tagPrefix;
    this.log = log;

    bodyStyle = ResourceManager.getString(tagPrefix + ".BodyStyle", Locale.getDefault());
    if (bodyStyle.startsWith(tagPrefix)) {
      bodyStyle =
        ResourceManager.getString(LogServlet.class.getName() + ".BodyStyle",
                                  Locale.getDefault());
    }
    fontStyle = ResourceManager.getString(tagPrefix + ".FontStyle", Locale.getDefault());
    if (fontStyle.startsWith(tagPrefix)) {
      fontStyle =
        ResourceManager.getString(LogServlet.class.getName() + ".FontStyle",
                                  Locale.getDefault());
    }
 }

  /**
   * Create and format the log file selection form.
   */
  private void selectLogForm(PrintWriter out, String selection, Locale locale)
      throws IOException {
    String[] fileList = null;
    try {
      fileList = log.getLogNames();
    }
    catch (Throwable e) {
      e.printStackTrace();
    }

    String template =
        HTMLHelper.readTemplateFile(SELECT_LOG_TEMPLATE, locale);
    if (template == null) return;

    Map parmMap = new HashMap();

    // Create file list
    StringBuffer buf = new StringBuffer();
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                   DateFormat.MEDIUM, locale);
    Date date = new Date();
    // Check first entry for current log
    if ((fileList != null) && (fileList[0] != null)) {
      int i = 0;
      if (fileList[0].equals(LogOutput.CURRENT_LOG_NAME)) {
        // Create current log entry and set selection
        String current = ResourceManager.getString(LogServlet.class,
                                                   "Current",
                                                   locale);
        buf.append(OPTION_BEG).append(LogOutput.CURRENT_LOG_NAME).append(selection.equals(LogOutput.CURRENT_LOG_NAME) ? SELECTED : EMPTY)
           .append(GT).append(current).append(OPTION_END);
        i = 1;
      }

      for (; i < fileList.length; i++) {
        int dot = fileList[i].lastIndexOf('.');
        if (dot >= 0) {
          String dateExt = fileList[i].substring(dot + 1);
          try {
            date.setTime(Long.parseLong(dateExt));
            buf.append(OPTION_BEG).append(dateExt).append(selection.equals(dateExt) ? SELECTED : EMPTY)
               .append(GT).append(df.format(date)).append(OPTION_END);
          }
          catch (Exception e) {
          }
        }
      }
    }
    parmMap.put(FILELIST, buf.toString());
    parmMap.put(SERVLETPATH, servletPath);
    parmMap.put(FONTSTYLE, fontStyle);

    out.println(HTMLHelper.replaceTemplate(template, parmMap));
  }

  protected void setRefresh(HttpServletResponse response) throws IOException {
    response.setRefreshURL(servletPath);
  }

  /**
   * Subclass access to add more forms
   *
   * @param out  the servlet output stream
   * @param locale  the locale for creating messages
   */
  protected void printExtraForms(PrintWriter out, Locale locale) {
  }

  /**
   * Subclass access to handle more requests.  Subclasses should return true
   * if the request was handed and or a refresh response was set.
   *
   * @param request  the servlet request
   * @param response  the servlet response
   * @param fullPath  the requested path
   * @return If the request was handed and or a refresh response was set
   */
  protected boolean handleRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  String fullPath) throws IOException {
    return false;
  }

  /**
   * Processes servlet requests and performs the specified request.
   * Valid request given as the servlet URI extension include "viewLog",
   * "clearLog", "clearAllLogs".
   *
   * @param   request  the servlet request
   * @param   response  the servlet response
   */
  public void doGet(HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
    try {
      Locale locale = request.getLocale();
      String fullPath = request.getPathInfo();

      // Which log is selected
      String selection = LogOutput.CURRENT_LOG_NAME;
      String logFile = null;
      String arg = request.getParameter("log");
      if (arg != null) {
        selection = arg;
        if (!arg.equals(LogOutput.CURRENT_LOG_NAME)) {
          logFile = arg;
        }
      }

      // Check for admin if necessary
      AuthenticationManager am = HttpServer.getAuthenticationManager();
      if ((fullPath == null) || fullPath.endsWith(VIEW_LOG) ||
          fullPath.equals("/")) {
        response.setContentType("text/html");
        response.setHeader("Pragma", "no-cache");
        PrintWriter out = response.getWriter();

        String title = ResourceManager.getString(tagPrefix + ".Title", locale);
        String appName = HttpServer.getApplicationName();
        if (appName != null) title += " for " + appName;

        Map headerMap = HTMLHelper.getHtmlHeaderMap(title, locale);
        headerMap.put("BODY_STYLE", bodyStyle);
        HTMLHelper.printHtmlHeader(out, headerMap, locale);

        out.println("<div style=\"" + fontStyle + "\">");
        selectLogForm(out, selection, locale);
        printExtraForms(out, locale);
        log.formatOutput(out, true, locale, logFile);
        out.println("</div>");

        HTMLHelper.printHtmlFooter(out, locale);
      }
      else if (fullPath.endsWith(CLEAR_LOG)) {
        if (am != null) am.userHasAdminAccess(request.getRemoteUser(), locale);
        log.clearLog(logFile);
        setRefresh(response);
      }
      else if (fullPath.endsWith(CLEAR_ALL_LOGS)) {
        if (am != null) am.userHasAdminAccess(request.getRemoteUser(), locale);
        log.clearAllLogs();
        setRefresh(response);
      }
      else if (!handleRequest(request, response, fullPath)) {
        setRefresh(response);
      }
    }
    catch (GeneralSecurityException e) {
      response.setContentType("text/html");
      PrintWriter writer = response.getWriter();
      writer.println(e.getMessage());
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public String getDescription(String servletPath) {
    return tagPrefix + ".Desc";
  }

  static {
    // Set up the Resources
    ResourceManager.addResourceBundle(
        "com.rendato.util.log.servlet.properties.LogServlet");
  }
}
