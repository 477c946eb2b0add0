package com.rendato.util.log.servlet;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.log.DebugLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The servlet interface to a debug log.
 */
public class DebugLogServlet extends LogServlet {
  // HTTP form parameter names for debug level setting 
  static final String DEBUG_LEVEL = "level";
  static final String MODULE = "module";

  // Text to describe on/off setting for debug module
   protected static final String DEBUG_ON = "(ON)";
   protected static final String DEBUG_OFF = "(OFF)";

  // Name of HTML replacement tags in the forms template 
  static final String LEVELLIST = "LEVELLIST";
  static final String MODLIST = "MODLIST";
  static final String DISPMODULES = "DISPMODULES";

  /** The constant FORMS_TEMPLATE */
  static final String FORMS_TEMPLATE =
    "com/rendato/util/log/servlet/debug-forms.html";


  /**
   * Constructs a debug servlet object that displays the information contained
   * in a log.  The path given will be used for finding the servlet in URLs.
   *
   * @param servletPath  the name to use in the URL to call this servlet
   */
  public DebugLogServlet(String servletPath) {
    super(servletPath, DebugLogServlet.class.getName(), DebugLog.getLogOutput());
  }

  /**
   * Create and format the debug modules dropdown menu form.
   */
  private void modulesForm(Map parmMap) {
    DebugLog.DebuggableModule[] modules = DebugLog.getModules();
    if (modules.length > 0) {
      StringBuffer buf = new StringBuffer();

      // Add blank entry as the default selection
      buf.append(OPTION_BEG).append(EMPTY).append(SELECTED)
        .append(GT).append(" ").append(OPTION_END);

      // Add entry to turn all modules on/off
      buf.append(OPTION_BEG).append(DebugLog.ALL_MODULES_NAME)
        .append(GT).append(DebugLog.allModulesOn() ? DEBUG_ON : DEBUG_OFF)
        .append("All").append(OPTION_END);

      // Add entry for each individual module
      for (int i = 0; i < modules.length; i++) {
        buf.append(OPTION_BEG).append(modules[i].getName()).append(GT)
           .append(modules[i].isDebugOn() ? DEBUG_ON : DEBUG_OFF)
           .append(modules[i].getDesc()).append(OPTION_END);
      }

      parmMap.put(MODLIST, buf.toString());
      parmMap.put(DISPMODULES, "yes");
    }
    else parmMap.put(DISPMODULES, "none");
  }

  /**
   * Create the debug level and debug module dropdown menu forms.
   */
  protected void printExtraForms(PrintWriter out, Locale locale) {
    String template = HTMLHelper.readTemplateFile(FORMS_TEMPLATE, locale);
    if (template == null) return;

    Map parmMap = new HashMap();
    StringBuffer buf = new StringBuffer();

    int level = DebugLog.getDebugLevel();
    for (int i = 0; i <= DebugLog.DEBUG_MAX_VAL; i++) {
      buf.append(OPTION_BEG).append(i).append((i == level) ? SELECTED : EMPTY)
         .append(GT).append(DebugLog.toStringDebugLevel(i)).append(OPTION_END);
    }
    parmMap.put(LEVELLIST, buf.toString());
    parmMap.put(SERVLETPATH, servletPath);
    parmMap.put(FONTSTYLE, fontStyle);

    modulesForm(parmMap);

    out.println(HTMLHelper.replaceTemplate(template, parmMap));
  }
  

  /**
   * Handles the servlet requests specific to debug logs.
   *
   * @param request  the servlet request
   * @param response  the servlet response
   * @param fullPath  the requested path
   * @return  true if the request was handled and a refresh response was set
   */
  protected boolean handleRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  String fullPath) throws IOException {
    boolean result = false;

    if (fullPath.endsWith(DEBUG_LEVEL)) {
      result = true;
      String arg = request.getParameter("p");
      if (arg != null) {
        try {
          DebugLog.setDebugLevel(Integer.parseInt(arg));
        }
        catch (Throwable e) {}
      }
      setRefresh(response);
    }
    else if (fullPath.endsWith(MODULE)) {
      result = true;
      String arg = request.getParameter("p");
      if (arg != null) {
        try {
          DebugLog.toggleModuleState(arg);
        }
        catch (Throwable e) {}
      }
      setRefresh(response);
    }

    return result;
  }

  /**
   * Processes servlet requests issued with POST and performs the specified
   * request.  Valid request given as the servlet URI extension include
   * viewLog, clearLog, clearAllLogs, level, and module.
   * 
   * @param request  the servlet request
   * @param response  the servlet response
   */
  public void doPost(HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    doGet(request, response);
  }

}
