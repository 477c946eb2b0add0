/*
 * Serves HTML status pages for a DirectoryClassLoadedManager under one servlet path. doGet routes
 * on the path info: with none it shows the module list, "/listeners" shows the listener report,
 * and any other value is taken as a module name whose classes are listed. Each report sets the
 * HTML content type, writes an HTMLHelper header, then its body, then the footer, all through the
 * response writer. The module list links back into the same servlet path, so every page is
 * reachable from it.
 */
package com.rendato.util.loader.servlet;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.loader.DirectoryClassLoadedManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DirectoryClassLoadedManagerServlet extends HttpServlet
{
    /**
     * Source of every report's data; its methods are called again on each request, so a page shows
     * the manager's state at the time of that request.
     */
    private DirectoryClassLoadedManager manager = null;
    /**
     * Path this servlet answers on: doGet compares the request's servlet path with it, and every
     * generated link starts with it.
     */
    private String servletPath = null;

    public DirectoryClassLoadedManagerServlet(
        DirectoryClassLoadedManager manager,
        String servletPath
        )
    {
        this.manager = manager;
        this.servletPath = servletPath;
    }

    /**
     * Writes two sections: every listener object from getListeners, then a table with one row for
     * each listener under each registered base class from getRegistrations.
     */
    private void reportListenerList(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        
        HTMLHelper.printHtmlHeader(writer, "Class Listeners", request.getLocale());
        
        Set listenerSet = manager.getListeners();
        Iterator listenerIterator;

        writer.println("<h3>Current Listener Objects</h3>");
        writer.println("<ol>");
        for(listenerIterator = listenerSet.iterator();listenerIterator.hasNext();)
        {
            writer.println("<li><p>" + listenerIterator.next() + "</p></li>");
        }
        writer.println("</ol>");

        Map classTable = manager.getRegistrations();

        writer.println("<h3>Current Listener Classes</h3>");
        writer.println("<table>");
        writer.println("<tr><th>Class Name</th><th>Listener Object</th></tr>");
        // Keys and values are walked by two separate iterators advanced together, pairing the n-th
        // class with the n-th listener collection; the loop ends as soon as either iterator runs
        // out.
        Set baseClasses = classTable.keySet();
        Collection values = classTable.values();
        
        Iterator keyIter = baseClasses.iterator();
        Iterator valueIter = values.iterator();
        
        while(keyIter.hasNext() && valueIter.hasNext())
        {
            Class baseClass = (Class) keyIter.next();
            Collection listenerList = (Collection) valueIter.next();
            
            for(listenerIterator = listenerList.iterator();listenerIterator.hasNext();)
            {
                // Listeners are rendered through their toString, so a class registered with three
                // listeners yields three rows that repeat the class name.
                writer.println("<tr><td>" + baseClass.getName() + "</td><td>" + listenerIterator.next() + "</td></tr>");
            }
        }
        writer.println("</table>");

        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    /**
     * Each module becomes a link of the form servletPath/name; with servletPath "/classes" and
     * module "core" the link is "/classes/core", which doGet routes to reportModule.
     */
    private void reportModuleList(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        
        HTMLHelper.printHtmlHeader(writer, "Loaded Modules", request.getLocale());
        
        writer.println("<h2>Currently Loaded Modules:</h2>");
        writer.println("<ul>");
        Set modules = manager.getLoadedModules();
        for(Iterator iter = modules.iterator();iter.hasNext();)
        {
            String name = (String) iter.next();
            
            writer.println("<li><a href=\"" + servletPath + "/" + name + "\">" + name + "</a></li>");
        }
        writer.println("</ul>");
        // This link reaches the "/listeners" branch of doGet.
        writer.println("<p><a href=\"" + servletPath + "/listeners\">Listeners</a></p>");
        
        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    // Escapes the characters that carry meaning in HTML markup.
    private static String escapeHtml (String text)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only these five characters are replaced and every other character is copied
            // unchanged, so "a<b" becomes "a&lt;b".
            switch (c)
            {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Takes the module name from the path info without its leading slash, so "/core" becomes
     * "core". It escapes the name for the page title and lists each entry of the set the manager
     * returns for that name.
     */
    public void reportModule(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();

        String moduleName = request.getPathInfo().substring(1);
        if(moduleName != null)
        {
            HTMLHelper.printHtmlHeader(
                writer,
                "Classes Loaded from module " + escapeHtml(moduleName),
                request.getLocale()
                );
            writer.println("<ol>");
            
            Set classes = manager.getModuleClasses(moduleName);
            for(Iterator iter = classes.iterator();iter.hasNext();)
            {
                writer.println("<li>" + iter.next() + "</li>");
            }
        }
        writer.println("</ol>");

        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    /**
     * Serves only requests whose servlet path equals servletPath; any other path gets a 404, and a
     * request with no servlet path gets nothing written here.
     */
    public void doGet(
        HttpServletRequest request,
        HttpServletResponse response
        )
        throws IOException
    {
        String path = request.getServletPath();
        if(path != null)
        {
            if(path.equals(servletPath))
            {
                String fullPath = request.getPathInfo();
                if(fullPath == null)
                {
                    reportModuleList(request, response);
                }
                else if(fullPath.equals("/listeners"))
                {
                    reportListenerList(request,response);
                }
                else
                {
                    reportModule(request, response);
                }
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}
