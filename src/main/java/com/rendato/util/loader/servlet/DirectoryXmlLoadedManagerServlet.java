/*
 * Serves status pages for a DirectoryXmlLoadedManager on one servlet path. doGet picks the page
 * from the path info: with none it lists the loaded XML documents as links, "/listeners" shows the
 * listener objects and the tags they are registered for, and any other value names a document that
 * the manager prints straight to the response. The list and listener pages are wrapped in
 * HTMLHelper's header and footer with an HTML content type. The document page sets no content type
 * and adds no wrapper here.
 */
package com.rendato.util.loader.servlet;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.loader.DirectoryXmlLoadedManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <P>An servlet that can report on the status of the DirectoryXmlLoadedManager.
 */
public class DirectoryXmlLoadedManagerServlet extends HttpServlet
{
    private DirectoryXmlLoadedManager manager = null;
    /**
     * Path compared with the request's servlet path in doGet and used as the prefix of every link
     * this servlet writes.
     */
    private String servletPath = null;

    public DirectoryXmlLoadedManagerServlet(
        DirectoryXmlLoadedManager manager,
        String servletPath
        )
    {
        this.manager = manager;
        this.servletPath = servletPath;
    }

    /**
     * Lists every listener object, then a table with one row for each listener under each XML tag
     * from getRegistrations.
     */
    private void reportListenerList(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        
        HTMLHelper.printHtmlHeader(writer, "XML Listeners", request.getLocale());
        
        Set listenerSet = manager.getListeners();
        Iterator listenerIterator;

        writer.println("<h3>Current Listener Objects</h3>");
        writer.println("<ol>");
        for(listenerIterator = listenerSet.iterator();listenerIterator.hasNext();)
        {
            writer.println("<li><p>" + listenerIterator.next() + "</p></li>");
        }
        writer.println("</ol>");

        Map tagTable = manager.getRegistrations();

        writer.println("<h3>Current Listener XML Tags</h3>");
        writer.println("<table>");
        writer.println("<tr><th>XML Tag Name</th><th>Listener Object</th></tr>");
        Set keyTags = tagTable.keySet();
        
        Iterator tagIter = keyTags.iterator();
        
        while(tagIter.hasNext())
        {
            String tagName = (String) tagIter.next();
            // Each tag's collection is fetched by key lookup, so a row's tag and listener always
            // belong together; a tag that maps to null adds no rows.
            Collection listenerList = (Collection) tagTable.get(tagName);
            
            if(listenerList != null)
            {
                for(listenerIterator = listenerList.iterator();listenerIterator.hasNext();)
                {
                    writer.println("<tr><td>" + tagName + "</td><td>" + listenerIterator.next() + "</td></tr>");
                }
            }
        }
        writer.println("</table>");

        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    /**
     * Path info "/config.xml" yields "config.xml", which is handed to manager.printXMLDocument
     * together with the writer; the manager decides what is written and in what form.
     */
    private void reportXMLDocument(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        PrintWriter writer = response.getWriter();

        String moduleName = request.getPathInfo().substring(1);
        if(moduleName != null)
        {
            manager.printXMLDocument(moduleName, writer);
        }
    }

    /**
     * Each loaded document name becomes a link servletPath/name, which doGet sends on to
     * reportXMLDocument; a final link leads to the listener page.
     */
    private void reportXMLDocList(
        HttpServletRequest request,
        HttpServletResponse response
        ) throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        
        HTMLHelper.printHtmlHeader(writer, "XML Documents", request.getLocale());
        
        writer.println("<h2>Currently Loaded XML:</h2>");
        writer.println("<ul>");
        Set modules = manager.getLoadedModules();
        for(Iterator iter = modules.iterator();iter.hasNext();)
        {
            String name = (String) iter.next();
            
            writer.println("<li><a href=\"" + servletPath + "/" + name + "\">" + name + "</a></li>");
        }
        writer.println("</ul>");
        writer.println("<p><a href=\"" + servletPath + "/listeners\">Listeners</a></p>");
        
        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    /**
     * Requests on another servlet path get a 404; a request with no servlet path gets no response
     * written here.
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
                    reportXMLDocList(request, response);
                }
                else if(fullPath.equals("/listeners"))
                {
                    reportListenerList(request, response);
                }
                else
                {
                    reportXMLDocument(request, response);
                }
            }
            else
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}
