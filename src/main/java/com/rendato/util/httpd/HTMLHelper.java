/*
 * Builds HTML page fragments by filling text templates whose placeholders are keys between percent
 * signs, with values taken from a parameter map. Template text is read through ResourceManager
 * from the server's HTML path for a given locale and may be cached in a shared map guarded by its
 * own lock. Callers usually get a parameter map from getDefaultParmMap or getHtmlHeaderMap, add or
 * override entries, then pass it with a template to replaceTemplate, directly or through the
 * header and footer printers. The keys PAGE_HEADER and PAGE_FOOTER inside a template expand into
 * the whole header or footer template.
 */
package com.rendato.util.httpd;

import com.rendato.util.resource.ResourceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The <em>HTMLHelper</em> class provides a helper methods for creating HTML responses. Standard HTML header and footer
 * are supported. Header and footer boilerplate is loaded from the template files <em>HEADER_FILE</em> and
 * <em>FOOTER_FILE</em> for the requested locale.
 */
public class HTMLHelper
{
    public static final String HEADER_FILE = "com/rendato/util/httpd/header.html";
    public static final String FOOTER_FILE = "com/rendato/util/httpd/footer.html";

    public static final String SPECTRUM_LOGO = "/com/rendato/util/httpd/spectrum-logo.png";

    /**
     * A placeholder is written as %KEY% or as %KEY name=value, name=value%, and a doubled %%
     * stands for one literal percent sign.
     */
    public static final char TEMPLATE_DELIMITER = '%';

    public static final String PAGE_TITLE = "PAGE_TITLE";
    public static final String BODY_STYLE = "BODY_STYLE";
    public static final String HEAD_TAGS = "HEAD_TAGS";
    public static final String APP_LOGO = "APP_LOGO";
    public static final String DATE = "DATE";
    public static final String HOST = "HOST";
    public static final String APP_NAME = "APP_NAME";
    public static final String PAGE_HEADER = "PAGE_HEADER";
    public static final String PAGE_FOOTER = "PAGE_FOOTER";

    /**
     * Each cache entry is stored as both its own key and value, so an entry found by lookup also
     * holds the cached text.
     */
    private static Map templateMap = new HashMap();
    private static String hostName = null;
    private static String appLogo = SPECTRUM_LOGO;
    /**
     * This one lookup key is reused by every cache lookup, so its fields may only be set while
     * holding the templateMap lock.
     */
    private static TemplateCache key = new TemplateCache();

    private static String readHeader(Locale locale)
    {
        // Header and footer are read with caching off, so they are read again on every call.
        return readTemplateFile(HEADER_FILE, locale, false);
    }

    private static String readFooter(Locale locale)
    {
        return readTemplateFile(FOOTER_FILE, locale, false);
    }

    public static String readTemplateFile(String fileName, Locale locale)
    {
        return readTemplateFile(fileName, locale, true);
    }

    /**
     * A read failure leaves the result null, and null text is never cached, so a later call tries
     * the read again; an empty file yields "" and that is cached.
     */
    public static String readTemplateFile(String fileName, Locale locale, boolean cacheContents)
    {
        if (fileName == null)
        {
            return null;
        }

        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        String fileString = null;

        synchronized (templateMap)
        {
            key.name = fileName;
            key.locale = locale;

            TemplateCache cache = null;

            // See if the file has been read before in this locale.
            if (cacheContents && (cache = (TemplateCache)templateMap.get(key)) != null)
            {
                // Yes, re-use the file contents.
                fileString = cache.fileString;
            }
            else
            {
                // No, read the file.
                StringBuffer buffer = new StringBuffer();
                InputStream inStream = ResourceManager.getResourceStream(HttpServer.getHTMLFilePath(), fileName, locale);

                if (inStream != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

                    try
                    {
                        // Read the data from the file.
                        String readLine = reader.readLine();

                        while (readLine != null)
                        {
                            buffer.append(readLine);
                            // Each line, the last one included, gets a '\n' terminator, so a file
                            // of "a" and "b" becomes "a\nb\n".
                            buffer.append('\n');
                            readLine = reader.readLine();
                        }

                        fileString = buffer.toString();
                    }
                    catch (Throwable throwable)
                    {
                        // A read error leaves the file string unset.
                    }
                    finally
                    {
                        try
                        {
                            // Close the buffered reader (and stream).
                            reader.close();
                        }
                        catch (Throwable throwable1)
                        {
                        }
                    }
                }

                if (cacheContents && fileString != null)
                {
                    // Cache the file string for this locale.
                    cache = new TemplateCache();
                    cache.fileString = fileString;
                    cache.name = fileName;
                    cache.locale = locale;
                    templateMap.put(cache, cache);
                }
            }
        }

        return fileString;
    }

    public static String getLocalHostName()
    {
        // The host name is looked up once; if the lookup fails, "localhost" is stored and returned
        // from then on.
        if (hostName == null)
        {
            try
            {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception except)
            {
                hostName = "localhost";
            }
        }

        return hostName;
    }

    /**
     * A new map is built on every call, so callers may change it freely; DATE holds the
     * medium-style date and time in the locale at the moment of the call.
     */
    public static Map getDefaultParmMap(Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        // Create the default parameter map.
        Map parmMap = new HashMap();

        parmMap.put(DATE, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(
                new Date()));

        parmMap.put(HOST, getLocalHostName());

        String appName = HttpServer.getApplicationName();

        if (appName == null)
        {
            appName = "???";
        }

        parmMap.put(APP_NAME, appName);
        parmMap.put(APP_LOGO, appLogo);

        return parmMap;
    }

    public static Map getDefaultParmMap()
    {
        return getDefaultParmMap(null);
    }

    /**
     * Only the first template added under a name is kept, and it is filed under the default locale
     * at the time of the call.
     */
    public static void addTemplate(String name, String template)
    {
        synchronized (templateMap)
        {
            key.name = name;
            key.locale = Locale.getDefault();

            TemplateCache cache = (TemplateCache)templateMap.get(key);

            if (cache == null)
            {
                cache = new TemplateCache();
                cache.fileString = template;
                cache.name = name;
                cache.locale = Locale.getDefault();
                templateMap.put(cache, cache);
            }
        }
    }

    /**
     * An unknown name yields "" rather than null.
     */
    public static String getTemplate(String name)
    {
        String template = null;

        synchronized (templateMap)
        {
            key.name = name;
            key.locale = Locale.getDefault();

            TemplateCache cache = (TemplateCache)templateMap.get(key);

            if (cache == null)
            {
                template = "";
            }
            else
            {
                template = cache.fileString;
            }
        }

        return template;
    }

    /**
     * Other keys expand only if they are in parmMap, and a missing key becomes "". A value is used
     * as is unless the placeholder has parameters; then it is expanded against a fresh default map
     * plus those parameters, not against parmMap.
     */
    private static String replaceSubTemplate(Map parmMap, String key, String subParams, Locale locale)
    {
        Map subParmMap = null;
        String template = null;

        // The default header and footer have special processing.
        if (key.equals(PAGE_HEADER))
        {
            subParmMap = HTMLHelper.getHtmlHeaderMap("", locale);
            template = readHeader(locale);
        }
        else if (key.equals(PAGE_FOOTER))
        {
            subParmMap = HTMLHelper.getDefaultParmMap(locale);
            template = readFooter(locale);
        }
        else
        {
            // Get the HTML template from the local map.
            template = (String)parmMap.get(key);

            // Possibly new parameters?
            if (template != null && subParams != null)
            {
                // Get the default parameter stack.
                subParmMap = HTMLHelper.getDefaultParmMap(locale);
            }
        }

        // If any parameters in the key, add them to parm map.
        if (subParams != null && subParmMap != null)
        {
            // For "%LINK href=/a, text=Go%", subParams is "href=/a, text=Go", which adds href=/a
            // and text=Go. Tokens without '=' are skipped, and a value cannot contain a comma.
            StringTokenizer st = new StringTokenizer(subParams, ",");

            while (st.hasMoreTokens())
            {
                String paramToken = st.nextToken().trim();
                int eqIndex = paramToken.indexOf('=');

                if (eqIndex >= 0)
                {
                    String keyToken = paramToken.substring(0, eqIndex).trim();
                    String valueToken = paramToken.substring(eqIndex + 1).trim();

                    // Add the parameter to the local stack.
                    subParmMap.put(keyToken, valueToken);
                }
            }
        }

        // Replace the template with the parameters.
        return (template == null ? "" : (subParmMap == null ? template
                : HTMLHelper.replaceTemplate(template, subParmMap, locale)));
    }

    public static String replaceTemplate(String template, Map parmTable)
    {
        return replaceTemplate(template, parmTable, null);
    }

    public static String replaceTemplate(String template, Map parmTable, Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        // Create a string buffer to hold the result.
        StringBuffer buffer = new StringBuffer();
        int startIndex = 0;
        // startIndex marks the next text to copy, and parmIndex marks the opening delimiter of the
        // current placeholder.
        int parmIndex = template.indexOf(TEMPLATE_DELIMITER);

        // Loop until all parameters in the template are replaced.
        while (parmIndex != -1)
        {
            buffer.append(template.substring(startIndex, parmIndex));
            // For "x%NAME%y", parmIndex is 1 and this finds the closing delimiter at 6.
            startIndex = template.indexOf(TEMPLATE_DELIMITER, parmIndex + 1);

            // If repeated parameter specifier, treat as literal.
            if (startIndex == parmIndex + 1)
            {
                // For "a%%b", the delimiters are at 1 and 2, so one '%' is written, copying
                // resumes at 3, and the result is "a%b".
                buffer.append(TEMPLATE_DELIMITER);
                startIndex++;
                parmIndex = template.indexOf(TEMPLATE_DELIMITER, startIndex);
                continue;
            }

            if (startIndex != -1)
            {
                String parmKey = template.substring(parmIndex + 1, startIndex);
                int paramsIndex = parmKey.indexOf(' ');
                String subParams = null;

                // If subkey parameters, trim string.
                String key = parmKey;

                if (paramsIndex >= 0)
                {
                    key = parmKey.substring(0, paramsIndex);
                    // Only the first space separates the key from its parameters, so the key
                    // itself cannot contain a space.
                    subParams = parmKey.substring(paramsIndex + 1).trim();
                }

                buffer.append(replaceSubTemplate(parmTable, key, subParams, locale));
                // Moving past the closing delimiter means text that was inserted is never scanned
                // again for placeholders.
                startIndex++;
                parmIndex = template.indexOf(TEMPLATE_DELIMITER, startIndex);
            }
            else
            {
                // Treat as literal.
                startIndex = parmIndex;
                parmIndex = -1;
            }
        }

        buffer.append(template.substring(startIndex));

        return buffer.toString();
    }

    public static Map getHtmlHeaderMap(String title, Locale locale)
    {
        // The title is passed through ResourceManager.getString, so it may be a resource key.
        // BODY_STYLE and HEAD_TAGS start empty, and callers may overwrite them before printing.
        Map parmMap = HTMLHelper.getDefaultParmMap(locale);
        String EMPTY = "";

        parmMap.put(PAGE_TITLE, ResourceManager.getString(title, locale));
        parmMap.put(BODY_STYLE, EMPTY);
        parmMap.put(HEAD_TAGS, EMPTY);

        return parmMap;
    }

    public static void printHtmlHeader(PrintWriter writer, Map parmMap, Locale locale)
    {
        String template = readHeader(locale);

        // Replace the templates with actual parameters.
        writer.println(replaceTemplate(template, parmMap));
    }

    public static void printHtmlHeader(PrintWriter writer, String title, Locale locale)
    {
        Map parmMap = HTMLHelper.getHtmlHeaderMap(title, locale);

        printHtmlHeader(writer, parmMap, locale);
    }

    public static void printHtmlHeader(PrintWriter writer, String title)
    {
        printHtmlHeader(writer, title, null);
    }

    public static void printHtmlFooter(PrintWriter writer, Locale locale)
    {
        // Create the default parameter map.
        Map parmMap = HTMLHelper.getDefaultParmMap(locale);
        String template = readFooter(locale);

        // Replace the templates with actual parameters.
        writer.println(replaceTemplate(template, parmMap));
    }

    public static void printHtmlFooter(PrintWriter writer)
    {
        printHtmlFooter(writer, null);
    }

    public static void printNavMenu(PrintWriter writer)
    {
        writer.print("<p align=\"center\">");

        // Print the links to the registered servlets.
        String path;

        // Links follow the iteration order of the registered path set, and names are looked up in
        // the default locale.
        for (Iterator iter = HttpClient.getServletPaths().iterator(); iter.hasNext();)
        {
            path = (String)iter.next();
            writer.print("<a href=\"" + path + "\">");
            writer.print(HttpClient.getServletName(path));
            writer.print("</a>");

            // The separator goes only between links, so there is none after the last one.
            if (iter.hasNext())
            {
                writer.print(" | ");
            }
        }

        writer.print("</p>");
    }

    public static void setAppLogo(String newAppLogo)
    {
        // Null is ignored. The new logo appears only in parameter maps built after this call.
        if (newAppLogo != null)
        {
            appLogo = newAppLogo;
        }
    }
}
