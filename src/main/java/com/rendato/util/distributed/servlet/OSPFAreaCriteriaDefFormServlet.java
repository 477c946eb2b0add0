package com.rendato.util.distributed.servlet;

import com.rendato.util.distributed.CriteriaDefinition;
import com.rendato.util.distributed.OSPFArea;
import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServletRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class generates an HTML form for use with adding new OSPFArea criteria
 * definitions onto metrics servers. It also implements the processRequest
 * methods to create the actual OSPFArea criteria defs.
 * 
 * @See CriteriaDefFormServlet
 */

public class OSPFAreaCriteriaDefFormServlet implements CriteriaDefFormServlet {

    private static final String path = "OSPFArea";

    private static final String DEF_TEMP_NAME = "OSPFAreaDefServlet";

    private static final String SERVLETPATH = "SERVLETPATH";

    private static final String IDTEXT = "IDTEXT";

    private static final String SUBMITTEXT = "SUBMITTEXT";

    /**
     * Constructor sets up the template for the OSPFArea HTML form.
     */
    public OSPFAreaCriteriaDefFormServlet(DistributedServerManagerServlet servlet) {
        String formTemplate = "<form method=\"GET\" action=\""
                + "%SERVLETPATH%" + "\">" + "%IDTEXT%  <input type=\"text\" "
                + "name=\"id\"> "
                + " <input type=\"submit\" name=\"submit\" value="
                + "%SUBMITTEXT%" + "></form>";
        HTMLHelper.addTemplate(DEF_TEMP_NAME, formTemplate);
        servlet.addCriteriaDefFormServlet(path, this);
    }

    /**
     * Return a pre-built HTML form to gather the user information required to
     * create a new CriteriaDefinition object.
     * 
     * @param servletPath
     *            The URL used to invoke the form processing via a URL.
     * @param locale
     *            The locale to use if the output has any error messages.
     */
    @Override
    public String getForm(String servletPath, Locale locale) {
        String formTemplate = HTMLHelper.getTemplate(DEF_TEMP_NAME);
        Map parmMap = new HashMap();

        parmMap.put(SERVLETPATH, servletPath);
        parmMap.put(IDTEXT, DistributedServerManagerServlet.getString("areaID",
                locale));
        parmMap.put(SUBMITTEXT, DistributedServerManagerServlet.getString("add",
                locale));

        return (HTMLHelper.replaceTemplate(formTemplate, parmMap));
    }

    /**
     * Public method used to process the HTML form data and create a new
     * CriteriaDefinition.
     * 
     * @param request
     *            The HTTP servlet request object that contains the form data to
     *            be processed.
     * @return The newly constructed CriteriaDefinition corresponding to the
     *         user input.
     */
    @Override
    public CriteriaDefinition processRequest(HttpServletRequest request) {
        CriteriaDefinition def = null;
        String id = request.getParameter("id");
        if ((id != null) && id.length() != 0) {
            try {
                // Area IDs are 32 bits; a larger value is refused, not cut down.
                def = new OSPFArea(OSPFArea.parseAreaID(id));
            } catch (Throwable e) {
                throw new IllegalArgumentException(
                        DistributedServerManagerServlet.getString("badAreaID",
                                request.getLocale()));
            }
        } else {
            throw new IllegalArgumentException(
                    DistributedServerManagerServlet.getString("noAreaID",
                            request.getLocale()));
        }
        return (def);
    }

}
