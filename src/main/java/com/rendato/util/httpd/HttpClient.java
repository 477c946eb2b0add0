package com.rendato.util.httpd;

import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The <em>HttpClient</em> class is used internally by the HttpServer to serve an HTTP client. Application servlets should
 * not use this class directly.
 */
class HttpClient implements Runnable
{
    /**
     * The name and description may be resource keys. They are resolved per request locale when
     * read.
     */
    static class ServletDefinition
    {
        String servletPath;
        String servletName;
        String servletDesc;
        HttpServlet servlet;

        ServletDefinition(HttpServlet servlet, String servletPath, String servletName, String servletDesc)
        {
            this.servlet = servlet;
            this.servletPath = servletPath;
            this.servletName = servletName;
            this.servletDesc = servletDesc;
        }
    }

    boolean isEnabled = false;
    Socket clientSocket;
    HttpServer server;
    Thread clientThread = null;

    /**
     * Shared by all clients and keyed by exact servlet path. Guarded by synchronizing on the map
     * itself.
     */
    static Map servletMap = new HashMap();
    static DefaultHttpServlet defaultServlet = null;

    /**
     * When null, requests are served without authentication or access checks.
     */
    static AuthenticationManager authenticationManager = null;

    /**
     * Creates a new HTTP client instance to service an HTTP request.
     * 
     * @param newClientSocket
     *          a socket to the HTTP client.
     * @param newServer
     *          a reference to the HTTP server.
     */
    HttpClient(Socket newClientSocket, HttpServer newServer)
    {
        clientSocket = newClientSocket;
        server = newServer;
    }

    /**
     * Starts the HTTP client instance enabling it to service the request.
     */
    void start()
    {
        isEnabled = true;
        // Each client connection is handled on its own thread.
        clientThread = new Thread(this);
        clientThread.start();
    }

    /**
     * Stops the HTTP client instance disabling it from performing further processing for the client.
     */
    void stop()
    {
        isEnabled = false;
    }

    /**
     * Adds the specified HTTP servlet to the set of servlets the server should manage.
     * 
     * @param newServlet
     *          the new servlet to manage.
     * @param newServletPath
     *          the path for the servlet.
     * @param newServletName
     *          a string or a resource key for a string representing the name of the servlet.
     * @param newServletDesc
     *          a string or a resource key for a string describing the servlet.
     */
    protected static void addServlet(HttpServlet newServlet, String newServletPath, String newServletName,
            String newServletDesc)
    {
        synchronized (servletMap)
        {
            // Only add servlet if it not in the map already.
            if (servletMap.get(newServletPath) == null)
            {
                servletMap.put(newServletPath, new ServletDefinition(newServlet, newServletPath, newServletName,
                        newServletDesc));
            }
        }
    }

    /**
     * Removes the HTTP servlet registered at the specified path from the set of servlets the server should manage.
     * 
     * @param servletPath
     *          the path of the servlet to deregister.
     * @param servletName
     *          a string or a resource key for a string representing the servlet; not used for the lookup.
     */
    protected static void removeServlet(String servletPath, String servletName)
    {
        synchronized (servletMap)
        {
            // Only the path identifies the entry. The name argument plays no part in removal.
            servletMap.remove(servletPath);
        }
    }

    /**
     * Gets the set of all servlet paths currently being managed.
     * 
     * @return the set of servlet paths.
     */
    protected static Set getServletPaths()
    {
        synchronized (servletMap)
        {
            // A view backed by the map, so it reflects later additions and removals. The lock
            // covers only obtaining it.
            return servletMap.keySet();
        }
    }

    /**
     * Returns the servlet name associated with the specified servlet path.
     * 
     * @param servletPath
     *          the servlet path.
     * @param locale
     *          the locale for translating the name.
     * @return the servlet name.
     */
    protected static String getServletName(String servletPath, Locale locale)
    {
        synchronized (servletMap)
        {
            String servletName;
            ServletDefinition def = (ServletDefinition)servletMap.get(servletPath);

            if (def != null)
            {
                servletName = ResourceManager.getString(def.servletName, locale);
            }
            else
            {
                // An unregistered path has an empty name.
                servletName = "";
            }

            return servletName;
        }
    }

    /**
     * Returns the servlet description associated with the specified servlet path.
     * 
     * @param servletPath
     *          the servlet path.
     * @param locale
     *          the locale for translating the description.
     * @return the servlet description.
     */
    protected static String getServletDesc(String servletPath, Locale locale)
    {
        synchronized (servletMap)
        {
            String servletDesc = null;
            ServletDefinition def = (ServletDefinition)servletMap.get(servletPath);

            if (def != null)
            {
                String tag = def.servletDesc;

                // An explicit description takes precedence. Otherwise the servlet is asked for
                // one, and a null result means no description.
                if (tag == null)
                {
                    tag = def.servlet.getDescription(servletPath);
                }

                if (tag != null)
                {
                    servletDesc = ResourceManager.getString(tag, locale);
                }
            }

            return servletDesc;
        }
    }

    /**
     * Returns the servlet name associated with the specified servlet path using the default locale.
     * 
     * @param servletPath
     *          the servlet path.
     * @return the servlet name.
     */
    protected static String getServletName(String servletPath)
    {
        return getServletName(servletPath, Locale.getDefault());
    }

    /**
     * Processes an HTTP request.
     */
    public void run()
    {
        // Handle the HTTP client's request.
        HttpServletRequest request = null;
        HttpServletResponse response = null;

        try
        {
            request = new HttpServletRequest(clientSocket);
            response = new HttpServletResponse(clientSocket);

            // If auth manager, authenticate user.
            if (authenticationManager == null || authenticationManager.isAuthenticated(request, response))
            {
                request.getMethod();

                // Get the requested servlet path.
                String path = request.getServletPath();

                if (path != null)
                {
                    HttpServlet servlet = null;

                    // The lookup happens under the lock, but service runs outside it, so a long
                    // request does not block registration.
                    synchronized (servletMap)
                    {
                        // Look up the servlet registered for the path.
                        ServletDefinition def = (ServletDefinition)servletMap.get(path);

                        if (def != null)
                        {
                            servlet = def.servlet;
                        }
                    }

                    if (servlet != null)
                    {
                        // Let the registered servlet handle the request.
                        servlet.service(request, response);
                    }
                    else if (defaultServlet != null)
                    {
                        defaultServlet.service(request, response);
                    }
                    else
                    {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                }
                else
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }
        catch (Throwable throwable)
        {
            Object[] data = new Object[1];

            // "???" marks a failure before the request was constructed.
            data[0] = request != null ? request.getServletPath() : "???";
            ErrorLog.logException(HttpClient.class, "error1", data, throwable, true);
        }

        // Flush and close the connection(s)
        try
        {
            // Runs after both success and failure. The response is closed first, then the request,
            // then the socket, which is closed even when an earlier close fails. Close errors are
            // ignored.
            if (response != null)
            {
                response.close();
            }

            if (request != null)
            {
                request.close();
            }
        }
        catch (IOException except)
        {
        }
        finally
        {
            try
            {
                clientSocket.close();
            }
            catch (IOException except)
            {
            }
        }
    }

    /**
     * Reports the contents of a file within a servlet's URI space. This is used to report other resources, such as images, required by servlets which may be
     * executing in another thread. The servlet's source directory is used to read the file.
     * 
     * @param request
     *          the HTTP request.
     * @param response
     *          the HTTP response.
     * @param fileName
     *          the relative path of the file within the servlet's URI space.
     * @exception IOException
     *              if an I/O error occurs.
     */
    static void reportServletFile(HttpServletRequest request, HttpServletResponse response, String fileName)
            throws IOException
    {
        // Without a default servlet, nothing is written.
        if (defaultServlet != null)
        {
            defaultServlet.reportFile(request, response, fileName);
        }
    }

    /**
     * Returns the path where the HTML files can be found.
     * 
     * @return the path where the HTML files current reside.
     */
    static String getHTMLFilePath()
    {
        // "." matches the directory DefaultHttpServlet uses when given no path.
        return (defaultServlet != null ? defaultServlet.htmlFilePath : ".");
    }
}
