/*
 * Renders the displayable settings of an XmlConfig as an HTML form and applies the values posted
 * back from it. doGet routes a request for the configured servlet path with no path info to
 * displaySettings, path info beginning with /save to modifySettings, and any other servlet path to
 * a 404; doPost behaves the same way. Each row template receives the setting's index and its
 * escaped original value, and the form template receives the save URL and the row count.
 * modifySettings reads these back as the num, p, v and o parameters and passes only the changed
 * settings to config.modifyValues.
 */
package com.rendato.util.xml;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class XmlConfigServlet extends HttpServlet {

    /**
     * Both fields are set only in the constructor and shared by the display and save handlers.
     */
    private XmlConfig config = null;
    private String servletPath = null;

    public XmlConfigServlet(String servletPath, XmlConfig config) {
        this.config = config;
        this.servletPath = servletPath;
    }

    private static final String SAVE_PATH = "/save";
    private static final String NUM_PARAM = "num";

    private void displaySettings(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        Locale locale = request.getLocale();
        String title = ResourceManager.getString(XmlConfigServlet.class,
                                                 "Title",
                                                 locale);

        Map headerMap = HTMLHelper.getHtmlHeaderMap(title, locale);
        headerMap.put("BODY_STYLE",
                      ResourceManager.getString(XmlConfigServlet.class,
                                                "BGStyle",
                                                locale));
        HTMLHelper.printHtmlHeader(writer, headerMap, locale);

        writer.println(ResourceManager.getString(XmlConfigServlet.class,
                                                 "TableStyles",
                                                 locale));

        StringBuffer buf = new StringBuffer();
        String[] tags = config.getDisplayableConfigTags();
        // After sorting, the index written into each row is the position in this sorted array, so
        // p/v/o parameter numbers follow alphabetical tag order.
        Arrays.sort(tags);
        // row = { 0name, 1tooltip, 2value, 3tag_index, 4original_value, 5true_sel, 6false_sel }
        Object[] row = new Object[7];
        final String DESC = ".desc";
        final String TEXT_ROW = "TextRow";
        final String SEL_ROW = "SelectRow";
        final String EMPTY = "";
        final String SELECTED = "selected";
        final int DISP_LIMIT = 20;
        Object[] desc = new Object[1];
        for (int i = 0; i < tags.length; i++) {
            String rowTag = TEXT_ROW;
            // The row array is reused for every setting, so the selection slots must be cleared
            // here; otherwise a previous Boolean row's "selected" would carry into the next row.
            row[5] = row[6] = EMPTY;
            row[0] = tags[i];
            // The description resource for each tag is formatted with the tag's delimiter
            // character as its only argument.
            desc[0] = new Character(config.getTagDelimiter(tags[i]));
            row[1] = ResourceManager.formatString(tags[i] + DESC, desc, locale);
            Object value = config.getObject(tags[i]);
            // Only Boolean values switch to the SelectRow template, which marks either the true
            // slot or the false slot as selected.
            if (value.getClass().equals(Boolean.class)) {
                rowTag = SEL_ROW;
                if (((Boolean)value).booleanValue()) {
                    row[5] = SELECTED;
                } else {
                    row[6] = SELECTED;
                }
            }
            final String s_value = config.configValueToString(tags[i]);
            String dispStr;
            if (s_value != null && s_value.length() != 0) {
                String rest = s_value;
                String wrapped = "";
                // Long values are split into 20-character chunks joined by <br>; a 45-character
                // value becomes 20, 20 and 5 characters. Each chunk is escaped after splitting, so
                // the limit counts raw characters and an entity is never cut apart.
                while (rest.length() > DISP_LIMIT) {
                    wrapped += escapeHtml(rest.substring(0, DISP_LIMIT));
                    wrapped += "<br>";
                    rest = rest.substring(DISP_LIMIT);
                }
                wrapped += escapeHtml(rest);
                dispStr = wrapped;
            } else {
                // A null or empty value shows as a non-breaking space, so the cell still has
                // content.
                dispStr = "&nbsp;";
            }
            row[2] = dispStr;
            row[3] = Integer.toString(i);
            // The original value is escaped but not wrapped, because it is sent back unchanged for
            // the change comparison; a null value stays null.
            row[4] = escapeHtml(s_value);
            buf.append(ResourceManager.formatString(XmlConfigServlet.class,
                                                    rowTag,
                                                    row,
                                                    locale));
        } // end for all settings
        // The form arguments are the save URL, the concatenated row HTML and the number of rows.
        Object[] objs = { servletPath + SAVE_PATH,
                          buf.toString(),
                          new Integer(tags.length) };
        writer.println(ResourceManager.formatString(XmlConfigServlet.class,
                                                    "TableForm",
                                                    objs,
                                                    locale));
        HTMLHelper.printHtmlFooter(writer, request.getLocale());
    }

    /**
     * @param request Contains:
     * 1. parameter num equals the number of settings
     * 2. parameter p<index> equal the config tag
     * 3. parameter v<index> containing the new value (string version) for the config tag
     * 4. parameter o<index> containing the original value (string version) for the config tag
     */
    private void modifySettings(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // A missing or non-numeric num parameter makes parseInt throw NumberFormatException before
        // any setting is read.
        String numString = request.getParameter(NUM_PARAM);
        // get all the tags and their values
        final int numSettings = Integer.parseInt(numString);
        ArrayList tags = new ArrayList(numSettings);
        ArrayList values = new ArrayList(numSettings);
        for (int i = 0; i < numSettings; i++) {
            String tag = request.getParameter("p" + i);
            String valueString = request.getParameter("v" + i);
            String oldValueString = request.getParameter("o" + i);
            // Unchanged settings are skipped; for example, o3="10" with v3="10" adds nothing, so
            // modifyValues sees only edits.
            if (!oldValueString.equals(valueString)) {
                tags.add(tag);
                values.add(valueString);
            }
        }
        // modify all the tags
        try {
            // On success the response refreshes back to the settings page; any Throwable is
            // instead written out as its escaped message.
            config.modifyValues(tags, values, request.getLocale());
            response.setRefreshURL(servletPath);
        } catch (Throwable e) {
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();
            writer.println(escapeHtml(e.getMessage()));
        }
    }

    /**
     * Returns null for null input; otherwise it replaces the five HTML-special characters, so
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // The path must match servletPath exactly. When it matches, path info that is neither
        // absent nor starting with /save gets no response content and no error.
        String path = request.getServletPath();
        if (path != null) {
            if (path.equals(servletPath)) {
                String pathInfo = request.getPathInfo();
                if (pathInfo == null)
                    displaySettings(request, response);
                else if (pathInfo.startsWith(SAVE_PATH))
                    modifySettings(request, response);
            } else
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Return a String describing this servlet.
     *
     * @param servletPath The servlet path
     *
     * @return The description of this servlet.
     */
    @Override
    public String getDescription(String servletPath) {
        // Returns the fully qualified class name with ".Desc" appended.
        return (this.getClass().getName() + ".Desc");
    }
}
