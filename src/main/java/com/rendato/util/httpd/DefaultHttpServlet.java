package com.rendato.util.httpd;

import com.rendato.util.resource.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * The <em>DefaultHttpServlet</em> class is a default servlet for the HTTP server. It will report the
 * resources located in its inherited HTML path. The path may be a file system directory or a jar
 * file.
 */
public class DefaultHttpServlet extends HttpServlet
{
    /**
     * Chunk size, in bytes, for copying binary resources in reportDataFile.
     */
    protected static final int BUFFER_SIZE = 512;
    /**
     * Served when the request maps to an empty file path. If it cannot be found, the services page
     * is shown instead.
     */
    public static String DEFAULT_FILE = "index.html";

    public static final String SERVICES_PATH = "/services";

    protected String htmlFilePath = null;
    protected String backgroundImage;
    protected String backgroundColor;
    protected String fontStyle;
    protected String servicesTitle = null;

    /**
     * Keys are lower-case file suffixes. Any suffix not listed here is served as text/plain.
     */
    protected static Map mimeMap = new HashMap();

    static
    {
        // Add the supported mime types.
        mimeMap.put("txt", "text/plain");
        mimeMap.put("html", "text/html");
        mimeMap.put("htm", "text/html");
        mimeMap.put("gif", "image/gif");
        mimeMap.put("jpg", "image/jpeg");
        mimeMap.put("png", "image/png");
        // CSS and JavaScript map to text/plain, so they go through the line-by-line text path.
        mimeMap.put("css", "text/plain");
        mimeMap.put("js", "text/plain");
    }

    /**
     * Every content type that mimeMap can return, plus text/plain, must have an entry here.
     * reportFile unboxes this lookup without a null check, so a missing entry fails the request.
     */
    protected static Map contentTypeMap;

    static
    {
        // Add the content types and track them as to whether they are
        // text or data.
        contentTypeMap = new HashMap();
        contentTypeMap.put("text/plain", Boolean.TRUE);
        contentTypeMap.put("text/html", Boolean.TRUE);
        contentTypeMap.put("image/gif", Boolean.FALSE);
        contentTypeMap.put("image/jpeg", Boolean.FALSE);
        contentTypeMap.put("image/png", Boolean.FALSE);
    }

    /**
     * Orders the services list by the localized servlet name, in plain String order.
     */
    private class StringComparator implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            String string1 = (String)object1;
            String string2 = (String)object2;
            return string1.compareTo(string2);
        }
    }

    /**
     * Creates a DefaultHttpServlet.
     * 
     * @param htmlFilePath
     *          specifies where the resources to be reported are located. If this is not specified the current directory
     *          or jar file from which the application was launched is used.
     * @param servicesTitle
     *          a String or a resource key for a String representing the title of the services page.
     */
    public DefaultHttpServlet(String htmlFilePath, String servicesTitle)
    {
        // A null path means resources are looked up in the current directory.
        if (htmlFilePath == null)
        {
            htmlFilePath = ".";
        }

        this.htmlFilePath = htmlFilePath;
        this.servicesTitle = servicesTitle;

        // Load the background graphic and font style.
        String prefix = DefaultHttpServlet.class.getName();

        backgroundImage = ResourceManager.getString(DefaultHttpServlet.class, "BackgroundImage", Locale.getDefault());

        // An empty value, or one that begins with this class's name, is treated as unset, so that
        // style is left out of the page.
        if (backgroundImage.length() == 0 || backgroundImage.startsWith(prefix))
        {
            backgroundImage = null;
        }

        backgroundColor = ResourceManager.getString(DefaultHttpServlet.class, "BackgroundColor", Locale.getDefault());

        if (backgroundColor.length() == 0 || backgroundColor.startsWith(prefix))
        {
            backgroundColor = null;
        }

        fontStyle = ResourceManager.getString(DefaultHttpServlet.class, "FontStyle", Locale.getDefault());

        if (fontStyle.length() == 0 || fontStyle.startsWith(prefix))
        {
            fontStyle = null;
        }
    }

    /**
     * Prints the services page to the HTTP client.
     * 
     * @param request
     *          the HTTP request.
     * @param response
     *          the HTTP response.
     * @exception IOException
     *              if an I/O error occurs.
     */
    protected void reportServices(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Locale locale = request.getLocale();

        response.setContentType("text/html");

        PrintWriter writer = response.getWriter();

        // Create the HTML page header.
        String EMPTY = "";
        String title = servicesTitle;

        // With no title configured, the application name is used. Otherwise the title is passed
        // through ResourceManager as a key or a literal.
        if (title == null || title.length() == 0)
        {
            title = HttpServer.getApplicationName();
        }
        else
        {
            title = ResourceManager.getString(title, locale);
        }

        // Either source may yield null, so the header always gets a non-null title.
        if (title == null)
        {
            title = EMPTY;
        }

        Map headerMap = HTMLHelper.getHtmlHeaderMap(title, locale);
        String bgStyle = EMPTY;

        if (backgroundImage != null)
        {
            bgStyle += ("background-image:url(" + backgroundImage + ");");
        }

        if (backgroundColor != null)
        {
            bgStyle += ("background-color:" + backgroundColor + ";");
        }

        // Overrides the empty default from getHtmlHeaderMap. With both set, this gives
        // "background-image:url(bg.png);background-color:#fff;".
        headerMap.put(HTMLHelper.BODY_STYLE, bgStyle);
        HTMLHelper.printHtmlHeader(writer, headerMap, locale);

        // Create the body.
        writer.println("<div style=\"" + (fontStyle != null ? fontStyle : EMPTY) + "\">");
        writer.println("<h3>" + ResourceManager.getString(DefaultHttpServlet.class, "services", locale) + "</h3>");

        // Get the list of servlet paths which are accessable by the user.
        Set servletPaths = HttpClient.getServletPaths();
        // Keyed by display name, so if two paths share a localized name only the last one iterated
        // is listed.
        SortedMap servletMap = new TreeMap(new StringComparator());

        for (Iterator pathIterator = servletPaths.iterator(); pathIterator.hasNext();)
        {
            String servletPath = (String)pathIterator.next();

            // checkUserAccess throws when access is denied. The catch below drops that path, so
            // only accessible servlets are listed. Any other failure for a path also just omits
            // it.
            try
            {
                if (HttpClient.authenticationManager != null)
                {
                    HttpClient.authenticationManager.checkUserAccess(servletPath, request.getRemoteUser(), request
                            .getLocale());
                }

                String servletName = HttpClient.getServletName(servletPath, locale);

                // Add the servlet to a sorted map.
                servletMap.put(servletName, servletPath);
            }
            catch (Throwable throwable)
            {
            }
        }

        writer.println("<ul>");

        String MOUSE_OUT = "onMouseOut=\"window.status='';return true;\"";
        String MOUSE_OVER_START = "onMouseOver=\"window.status='";
        String MOUSE_OVER_END = "';return true;\" ";

        Set servletNames = servletMap.keySet();

        for (Iterator nameIterator = servletNames.iterator(); nameIterator.hasNext();)
        {
            String servletName = (String)nameIterator.next();
            String servletPath = (String)servletMap.get(servletName);
            String servletDesc = HttpClient.getServletDesc(servletPath, locale);

            writer.print("<li><p><a href=\"" + servletPath + "\" ");

            // The hover text for the status bar is only emitted when the servlet has a
            // description.
            if (servletDesc != null)
            {
                writer.print(MOUSE_OVER_START);
                writer.print(servletDesc);
                writer.print(MOUSE_OVER_END);
                writer.print(MOUSE_OUT);
            }

            writer.println(">" + servletName + "</a></p></li>");
        }

        writer.println("</ul></div>");

        // Create the footer.
        HTMLHelper.printHtmlFooter(writer, locale);
    }

    /**
     * Reports the text contents of a file.
     * 
     * @param inStream
     *          and input stream to the source file.
     * @param response
     *          the HTTP response.
     * @exception IOException
     *              if an I/O error occurs.
     */
    protected void reportTextFile(InputStream inStream, HttpServletResponse response) throws IOException
    {
        // Open an output stream.
        PrintWriter writer = response.getWriter();
        // Decodes with the platform default charset. Closing the reader also closes inStream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

        try
        {
            // Copy the source file line by line.
            String inputLine = reader.readLine();

            while (inputLine != null)
            {
                writer.println(inputLine);
                inputLine = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Reports the data contents of a file.
     * 
     * @param inStream
     *          and input stream to the source file.
     * @param response
     *          the HTTP response.
     * @exception IOException
     *              if an I/O error occurs.
     */
    protected void reportDataFile(InputStream inStream, HttpServletResponse response) throws IOException
    {
        // Open an output stream.
        OutputStream outStream = response.getOutputStream();

        try
        {
            // Loop reading data from the file and writing to the stream.
            byte[] buffer = new byte[BUFFER_SIZE];
            int inLength = inStream.read(buffer);

            while (inLength != -1)
            {
                outStream.write(buffer, 0, inLength);
                inLength = inStream.read(buffer);
            }
        }
        finally
        {
            // Only the input is closed here. The response stream stays open for its owner, and
            // HttpClient.run closes the response after service returns.
            inStream.close();
        }
    }

    /**
     * Prints the contents of a file to the HTTP client.
     * 
     * @param request
     *          the HTTP request.
     * @param response
     *          the HTTP response.
     * @param filePath
     *          the path of the file relative to the base path.
     * @exception IOException
     *              if an I/O error occurs.
     */
    protected void reportFile(HttpServletRequest request, HttpServletResponse response, String filePath)
            throws IOException
    {
        // Derives the file path from the servlet path without its leading '/', e.g. "/img/a.png"
        // becomes "img/a.png". This relies on the servlet path starting with '/'.
        if (filePath == null)
        {
            filePath = request.getServletPath().substring(1);
        }

        // Path info is appended as is, e.g. servlet "/docs" with path info "/a.html" gives
        // "docs/a.html".
        if (request.getPathInfo() != null)
        {
            filePath += request.getPathInfo();
        }

        // A request for "/" reaches here with an empty path and is served the default file.
        if (filePath.length() == 0)
        {
            filePath = DEFAULT_FILE;
        }

        // Any path containing a ".." segment gets a 404 before a resource is opened.
        if (!staysInBasePath(filePath))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        InputStream inStream = null;

        try
        {
            // Get an input stream to the source file.
            inStream = ResourceManager.getResourceStream(htmlFilePath, filePath, request.getLocale());

            if (inStream != null)
            {
                if (HttpClient.authenticationManager != null)
                {
                    // Access rules are checked against the leading-slash form of the path. This
                    // happens only for resources that exist.
                    HttpClient.authenticationManager.checkUserAccess("/" + filePath, request.getRemoteUser(), request
                            .getLocale());
                }

                // Get the content type from the suffix.
                String contentType = null;
                String fileSuffix = null;
                // Uses the last dot, so "a.tar.gz" gives "gz". The suffix is lower-cased, so
                // "LOGO.PNG" matches "png".
                int suffixIndex = filePath.lastIndexOf('.');

                if (suffixIndex != -1)
                {
                    fileSuffix = filePath.substring(suffixIndex + 1).toLowerCase();
                    contentType = (String)mimeMap.get(fileSuffix);
                }

                if (contentType == null)
                {
                    contentType = "text/plain";
                }

                // Never null as long as contentTypeMap covers every mimeMap value and text/plain.
                Boolean isText = (Boolean)contentTypeMap.get(contentType);

                if (isText.booleanValue())
                {
                    response.setContentType(contentType);
                    reportTextFile(inStream, response);
                }
                else
                {
                    response.setContentType(contentType);
                    reportDataFile(inStream, response);
                }
            }
            else
            {
                // If report default page.
                if (filePath.equals(DEFAULT_FILE))
                {
                    // If auth manager, report services only to authorized users.
                    if (HttpClient.authenticationManager != null)
                    {
                        HttpClient.authenticationManager.checkUserAccess(SERVICES_PATH, request.getRemoteUser(),
                                request.getLocale());
                    }

                    reportServices(request, response);
                }
                else
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }
        catch (Throwable throwable)
        {
            // The stream is closed here too when the failure came before it was reported, such as
            // a denied access check.
            if (inStream != null)
            {
                inStream.close();
            }

            // Any failure, including a denied access check, is written as the exception message in
            // an HTML body.
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();

            writer.println(throwable.getMessage());
        }
    }

    /**
     * Determines whether a relative file path has no parent directory segments.
     * 
     * @param filePath
     *          the path of the file relative to the base path.
     * @return true if the path does not step above the base path.
     */
    private static boolean staysInBasePath(String filePath)
    {
        // Splits on both '/' and '\' and trims each segment. So "a/../b" and "a\ .. \b" are
        // rejected, while "a/..b" is accepted. Empty segments from "//" are skipped.
        StringTokenizer tokenizer = new StringTokenizer(filePath, "/\\");

        while (tokenizer.hasMoreTokens())
        {
            if (tokenizer.nextToken().trim().equals(".."))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Processes an HTTP GET request.
     * 
     * @param request
     *          the HTTP request.
     * @param response
     *          the HTTP response.
     * @exception IOException
     *              if an I/O error occurs.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String path = request.getServletPath();

        if (path != null)
        {
            // "/services" always produces the servlet list. Every other path is treated as a file
            // request.
            if (path.equals(SERVICES_PATH))
            {
                reportServices(request, response);
            }
            else
            {
                reportFile(request, response, null);
            }
        }
        else
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Sets the background color for HTML responses.
     * 
     * @param backgroundColor
     *          the new background color for HTML responses.
     */
    public void setBackgroundColor(String backgroundColor)
    {
        // Null leaves the background color out of the body style.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the background image for HTML responses.
     * 
     * @param backgroundImage
     *          the new background image for HTML responses.
     */
    public void setBackgroundImage(String backgroundImage)
    {
        // Null leaves the background image out of the body style.
        this.backgroundImage = backgroundImage;
    }

    /**
     * Sets the style sheet attributes for HTML responses.
     * 
     * @param fontStyle
     *          the new style sheet attributes for HTML responses.
     */
    public void setFontStyle(String fontStyle)
    {
        // Null writes an empty style attribute on the body div.
        this.fontStyle = fontStyle;
    }
}
