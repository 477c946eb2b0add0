package com.rendato.util.distributed.servlet;

import com.rendato.util.distributed.CriteriaDefinition;
import com.rendato.util.distributed.DistributedServerManager;
import com.rendato.util.distributed.RemoteServer;
import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.net.IPAddress;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * DistributedServerManagerServlet is used as an interface to add an HTTP
 * connection to a DistributedServerManager. Note that this is only a
 * convenience class that allows users of the Java HttpServer to have HTTP
 * based access to all the necessary operations of the DistributedServerManager
 * for managing servers, masters, and criteria selection.
 * 
 * @See DistributedServerManager
 * @See CriteriaDefinition
 */

public class DistributedServerManagerServlet extends HttpServlet {

    private DistributedServerManager manager = null;

    private String servletPath = null;
    private static final String REM_MASTER = "/remMaster";
    private static final String SET_MASTER = "setMaster";
    private static final String REM_DEF = "/remDef";
    private static final String ADD_DEF = "/addDef/";

    private static final String CONFIG_TEMPLATE = "com/rendato/util/distributed/servlet/server-config.html";

    private static final String SLAVE_TEMPLATE = "com/rendato/util/distributed/servlet/slave-template.html";

    private static final String STATUS_TEMPLATE = "com/rendato/util/distributed/servlet/server-status.html";

    /**
     * Convenience class for passing server parameters around, namely name and
     * IP info.
     */
    private static class ServerParams {
        String name;

        IPAddress ip;

        ServerParams(String name, IPAddress ip) {
            this.name = name;
            this.ip = ip;
        }
    }

    // ***************************************************************************
    // Define all the required templates
    // ***************************************************************************

    private static final String NOMASTER = "NOMASTER";

    private static final String MASTERTABLE = "MASTERTABLE";

    private static final String CONNOK = "CONNOK";

    private static final String CONNDOWN = "CONNDOWN";

    private static final String SERVERSTATUS = "SERVERSTATUS";

    private static final String SERVERNAME = "SERVERNAME";

    private static final String SERVERIP = "SERVERIP";

    private static final String NOSLAVES = "NOSLAVES";

    private static final String SLAVETABLE = "SLAVETABLE";

    private static final String SLAVEROWS = "SLAVEROWS";

    private static final String NOREMOTE = "NOREMOTE";

    private static final String REMOTETABLE = "REMOTETABLE";

    private static final String REMOTEROWS = "REMOTEROWS";

    /*
     * Define template vars for showing or hiding a specific block of code
     */
    private static final String SHOW = "yes";

    private static final String HIDE = "none";

    /*
     * Create the global template for the slave server rows.
     */
    static {
        String submitHTML = "<tr class=\"Text\"> "
                + "<td>%SERVERSTATUS%</td> " + "<td>%SERVERNAME%</td> "
                + "<td>%SERVERIP%</td></tr>";
        HTMLHelper.addTemplate(SLAVE_TEMPLATE, submitHTML);
    }

    /*
     * Defines a map of string paths to the class to create form data for
     * criteria definitions. NOTE: More then one instance of the
     * DistributedServerManagerServlet and thus CriteriaDefFormServlets can be
     * instantiated in a single virtual machine. However, they must exist in
     * disjoint URLS in order for the CriteriaDefFormServlets to be valid.
     */
    private HashMap defServletMap = new HashMap();

    /**
     * This constructor creates an implementation of a DistributedServerManager
     * servlet. This servlet reports on all servers defined on a local metric
     * server, allows them to set masters and slaves, and also defines
     * criterias.
     */
    public DistributedServerManagerServlet(String servletPath,
            DistributedServerManager manager) {
        this.manager = manager;
        this.servletPath = servletPath;
    }

    /**
     * Add a new CriteriaDefFormServlet for particular criteria definition
     * under a specific path.
     */
    public void addCriteriaDefFormServlet(String path,
            CriteriaDefFormServlet servlet) {
        if (defServletMap.get(path) == null)
            defServletMap.put(path, servlet);
    }

    /**
     * Convenience method for returning localized strings.
     */
    static String getString(String tag, Locale locale) {
        return ResourceManager.getString(DistributedServerManagerServlet.class,
                tag, locale);
    }

    private void printRemoteServer(RemoteServer server, PrintWriter writer,
            Locale locale) {

    }

    /*
     * Return a instance of the server-status.html template for the specific
     * server in question.
     */
    private String reportServerStatus(RemoteServer server, String statusTemplate) {
        Map parmMap = new HashMap();
        if (server.isConnected()) {
            parmMap.put(CONNOK, SHOW);
            parmMap.put(CONNDOWN, HIDE);
        } else {
            parmMap.put(CONNOK, HIDE);
            parmMap.put(CONNDOWN, SHOW);
        }
        return HTMLHelper.replaceTemplate(statusTemplate, parmMap);
    }

    /*
     * This is the helper function that actually produces the HTML table of
     * slaves, masters, and remote servers, if any.
     */
    private void reportServers(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        Locale locale = request.getLocale();

        String configTemplate = HTMLHelper.readTemplateFile(CONFIG_TEMPLATE,
                locale);
        String statusTemplate = HTMLHelper.readTemplateFile(STATUS_TEMPLATE,
                locale);

        if (configTemplate == null || statusTemplate == null) {
            // should do something if this happens...
            return;
        }

        Map parmMap = new HashMap();
        final String EMPTY = "";

        // >>>>>>> STEP 1: Report all about the master server
        RemoteServer master = manager.getMasterServer();
        if (master == null) {
            parmMap.put(NOMASTER, SHOW);
            parmMap.put(MASTERTABLE, HIDE);
            parmMap.put(SERVERNAME, EMPTY);
            parmMap.put(SERVERIP, EMPTY);
        } else {
            parmMap.put(NOMASTER, HIDE);
            parmMap.put(MASTERTABLE, SHOW);
            parmMap.put(SERVERSTATUS, reportServerStatus(master, statusTemplate));
            parmMap.put(SERVERNAME, StringEscapeUtils.escapeHtml(master.getServerName()));
            parmMap.put(SERVERIP, master.getServerIP().toString());
        }

        String serverTemplate = HTMLHelper.getTemplate(SLAVE_TEMPLATE);
        Map serverMap = new HashMap();

        // >>>>>>> STEP 2: Report all about the slave servers
        RemoteServer[] slaves = manager.getSlaveServers();
        if (slaves.length == 0) {
            parmMap.put(NOSLAVES, SHOW);
            parmMap.put(SLAVETABLE, HIDE);
        } else {
            parmMap.put(NOSLAVES, HIDE);
            parmMap.put(SLAVETABLE, SHOW);

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < slaves.length; i++) {
                serverMap.clear();
                serverMap.put(SERVERSTATUS, reportServerStatus(slaves[i], statusTemplate));
                serverMap.put(SERVERNAME, StringEscapeUtils.escapeHtml(slaves[i].getServerName()));
                serverMap.put(SERVERIP, slaves[i].getServerIP().toString());
                buf.append(HTMLHelper.replaceTemplate(serverTemplate, serverMap));
            }
            parmMap.put(SLAVEROWS, buf.toString());
        }

        // >>>>>>> STEP 3: Report all about the remote servers
        RemoteServer[] servers = manager.getRemoteServers();
        StringBuffer buf = new StringBuffer();
        boolean anyRemote = false;
        for (int i = 0; i < servers.length; i++) {
            if (!servers[i].isLocal()) {
                anyRemote = true;
                serverMap.clear();
                serverMap.put(SERVERSTATUS, reportServerStatus(servers[i], statusTemplate));
                serverMap.put(SERVERNAME, StringEscapeUtils.escapeHtml(servers[i].getServerName()));
                serverMap.put(SERVERIP, servers[i].getServerIP().toString());
                buf.append(HTMLHelper.replaceTemplate(serverTemplate, serverMap));
            }
        }
        if (!anyRemote) {
            parmMap.put(NOREMOTE, SHOW);
            parmMap.put(REMOTETABLE, HIDE);
        } else {
            parmMap.put(NOREMOTE, HIDE);
            parmMap.put(REMOTETABLE, SHOW);
            parmMap.put(REMOTEROWS, buf.toString());
        }

        // Now replace the mapped values with values in the template string.
        writer.println(HTMLHelper.replaceTemplate(configTemplate, parmMap));
    }

    /*
     * Get the IP and Server Name from the URL request. A missing or bad value
     * throws IllegalArgumentException with the resource key of its message,
     * as the manager's own refusals do.
     */
    private ServerParams getServerParams(HttpServletRequest request) {
        String ip = request.getParameter("ip");
        String name = request.getParameter("name");
        IPAddress ipAddr = null;

        if ((ip == null) || ip.length() == 0)
            throw new IllegalArgumentException(DistributedServerManagerServlet.class.getName() + ".noIP");
        if ((name == null) || name.length() == 0)
            throw new IllegalArgumentException(DistributedServerManagerServlet.class.getName() + ".noName");
        try {
            ipAddr = new IPAddress(ip);
        } catch (Throwable e) {
            throw new IllegalArgumentException(DistributedServerManagerServlet.class.getName() + ".badIP");
        }
        return new ServerParams(name, ipAddr);
    }

    /*
     * Set the master server IP and Server Name from the URL request.
     */
    private void setMaster(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            ServerParams params = getServerParams(request);
            manager.setMasterServer(params.name, params.ip);
            response.setRefreshURL(servletPath);
        } catch (Throwable e) {
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();

            writer.println(ResourceManager.getString(e.getMessage() != null ? e.getMessage() : e.toString(),
                    request.getLocale()));
        }
        return;
    }

    /*
     * Use the servletpath and the criteria definition string to remove a
     * specific criteria definition from the list on the local server.
     */
    private void removeDefinition(String pathInfo) {
        // First, get the criteria definition path and string
        int offset = pathInfo.lastIndexOf('/');
        String param = pathInfo.substring(offset + 1);
        int at = param.indexOf('@');
        String defStr = param.substring(at + 1);
        String defPath = param.substring(0, at);
        // Now iterate through all definitions on this server, looking for a
        // criteria definition string that matches the one passed in.
        RemoteServer server = manager.getLocalServer();
        if (server != null) {
            CriteriaDefinition defs[] = server.getDefinitions();
            for (int i = 0; i < defs.length; i++) {
                if (defs[i].toString().equals(defStr)) { // bingo!!
                    manager.removeServerDefinition(defs[i]);
                    break; // no sense in doing anything else.
                }
            }
        }
    }

    /*
     * This is the core routine where new criteria definitions can be created.
     * Part of this process involves invoking the CriteriaDefFormServlet
     * processRequest( ) method an using the resultant CriteriaDefinition to
     * add on the server. Note that possible HTML input problems are returned
     * via the exception message, and not some other mechanism.
     */
    private void addDefinition(HttpServletRequest request,
            HttpServletResponse response, String fullPath) throws IOException {
        boolean ok = true;
        int offset = fullPath.lastIndexOf('/');
        String path = fullPath.substring(offset + 1);
        CriteriaDefFormServlet servlet = (CriteriaDefFormServlet) defServletMap.get(path);
        if (servlet != null) {
            try {
                CriteriaDefinition def = servlet.processRequest(request);
                manager.addServerDefinition(def);
            } catch (Throwable e) {
                ok = false;
                response.setContentType("text/html");
                PrintWriter writer = response.getWriter();

                writer.println(e.getMessage());
            }
        }
        if (ok)
            response.setRefreshURL(servletPath);
    }

    /**
     * This method is called by the HTTP server to process page requests. The
     * methods supported include: a list of all available servers, with name
     * and IP information any managed servers a request to remove the master
     * server on the page a request to set a new master server a request to add
     * new criteria definitions on a remote server to remove a specific new
     * criteria definition on all remote servers
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String path = request.getServletPath();
        if ((path != null)) {
            if (path.equals(this.servletPath)) {
                String fullPath = request.getPathInfo();
                if (fullPath == null)
                    reportServers(request, response);
                else if (fullPath.startsWith(REM_MASTER)) {
                    manager.removeMasterServer();
                    response.setRefreshURL(servletPath);
                } else if (fullPath.endsWith(SET_MASTER)) {
                    setMaster(request, response);
                } else if (fullPath.startsWith(REM_DEF)) {
                    removeDefinition(fullPath);
                    response.setRefreshURL(servletPath);
                } else if (fullPath.startsWith(ADD_DEF)) {
                    addDefinition(request, response, fullPath);
                }
            } else
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Returns a description of this servlet
     * 
     * @return the description of this servlet
     */
    @Override
    public String getDescription(String servletPath) {
        return DistributedServerManagerServlet.class.getName() + ".Desc";
    }
}
