/*
 * Reports on the files loaded through the shared FileClassLoaderManager and on the classes loaded
 * from each of them. doGet serves the file list when there is no path info. Otherwise it treats
 * the path info, minus its leading slash, as a file name and shows that file's class list. Each
 * file-list entry links to servletPath plus the file path, with separators percent-escaped by
 * convertPath, and shows load time, file name and dependent modules. Requests on any other servlet
 * path, or with none, get a 404.
 */
package com.rendato.util.loader.servlet;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.loader.FileClassLoader;
import com.rendato.util.loader.FileClassLoaderManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A servlet that reports the files loaded by the FileClassLoaderManager
 * and the classes loaded from each of them.
 */
public class FileClassLoaderManagerServlet extends HttpServlet
{
    /**
     * Taken from FileClassLoaderManager.getManager() at construction rather than passed in; the
     * per-file loaders come from the static FileClassLoaderManager.getInstance.
     */
    private FileClassLoaderManager manager = null;
    private String servletPath = null;
    
    public FileClassLoaderManagerServlet (String servletPath)
    {
        this.manager = FileClassLoaderManager.getManager();
        
        this.servletPath = servletPath;
    }

    private void reportClasses(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();

        // Path info "/lib.jar" gives "lib.jar"; the name is escaped for the title and heading and
        // passed unescaped to getClassList.
        String fileName = request.getPathInfo().substring(1);
        
        HTMLHelper.printHtmlHeader(
            writer,
            "Class Loaded from File " + escapeHtml(fileName),
            request.getLocale()
            );

        writer.println("<h3>Loaded classes for module " + escapeHtml(fileName) + "</h3>");
        writer.println("<ol>");

        List classList = manager.getClassList(fileName);
        
        for(Iterator classIterator = classList.iterator();classIterator.hasNext();)
        {
            String className = (String) classIterator.next();
            
            // Each entry of the manager's list is cast to String and written as one list item.
            writer.println("<li>" + className + "</li>");
        }
        
        writer.println("</ol>");

        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    // Escapes the characters that carry meaning in HTML markup.
    private static String escapeHtml (String text)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                // Only these five characters change, so a file name like "a&b.jar" becomes
                // "a&amp;b.jar"; all others pass through.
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

    // Replaces each path separator with a %xx escape so the whole path fits in one URL segment.
    private String convertPath (String path)
    {
        StringBuffer buf = new StringBuffer();
        
        int lastIndex = 0;
        int index = path.indexOf(File.separatorChar);

        // A path without any separator is returned as is.
        if (index < 0)
        {
            buf.append(path);
        }
        else
        {
            while (index >= 0)
            {
                buf.append(path.substring(lastIndex,index));
                buf.append ('%');
                // With '/' as the separator, Integer.toHexString gives "2f", so "lib/a.jar"
                // becomes "lib%2fa.jar".
                buf.append(Integer.toHexString(File.separatorChar));
                // lastIndex moves just past each separator so the next copied piece starts after
                // it; the tail after the last separator is appended once the loop ends.
                lastIndex = index+1;
                index = path.indexOf(File.separatorChar,index+1);
            }

            buf.append(path.substring(lastIndex));
        }
        
        return buf.toString();
    }
    
    /**
     * Lists each loaded file as one list item, linking to the class report for that file.
     */
    private void reportFiles(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        
        HTMLHelper.printHtmlHeader(
            writer,
            "Class Files",
            request.getLocale()
            );

        writer.println("<h3>Loaded modules (dependent modules in parentheses)</h3>");
        writer.println("<ol>");

        // One Date and one locale-default DateFormat are reused for every row, with the Date reset
        // to each loader's load time.
        Date date = new Date();
        DateFormat format = DateFormat.getInstance();

        List files = this.manager.getLoadedFiles();

        for(Iterator loaderIterator = files.iterator();loaderIterator.hasNext();)
        {
            File file = (File) loaderIterator.next();

            String fileName = file.getName();
            String path = convertPath(file.getPath());

            // The loader is looked up again for each listed file to read its load time and its
            // dependent modules.
            FileClassLoader loader = FileClassLoaderManager.getInstance(file);

            date.setTime(loader.getTimeLoaded());

            writer.println(
                "<li><a href=\"" + servletPath + "/"  +
                path + "\">" +
                format.format(date) +
                " - " +
                fileName
                );

            // Dependents are printed by name only, comma separated in parentheses, such as "
            // (a.jar,b.jar)", inside the link text; with no dependents nothing is added.
            List dependents = loader.getDependentModules();
            if (dependents.size() > 0)
            {
                writer.print(" (");

                for (int i = 0; i < dependents.size(); i++)
                {
                    File depfile = (File) dependents.get(i);

                    if (i != 0) writer.print(',');
                    writer.print(depfile.getName());
                }

                writer.print(')');
            }

            writer.println("</a></li>");

        }

        writer.println("</ol>");

        HTMLHelper.printHtmlFooter(writer,request.getLocale());
    }

    /**
     * With a matching servlet path, no path info gives the file list and any path info gives the
     * class list; every other case answers 404.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String path = request.getServletPath();
        if (path != null)
        {
            if (path.equals(servletPath))
            {
                String fullPath = request.getPathInfo();

                if (fullPath == null)
                {
                    reportFiles (request, response);
                }
                else
                {
                    reportClasses (request, response);
                }
            }
            else
            {
                response.sendError (HttpServletResponse.SC_NOT_FOUND);
            }
        }
        else
        {
            response.sendError (HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
