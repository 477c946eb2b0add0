package com.rendato.util.distributed.servlet;

import com.rendato.util.distributed.CriteriaDefinition;
import com.rendato.util.distributed.IPRangeCriteriaDef;
import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPRange;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class generates an HTML form for use with adding new IPRange criteria
 * definitions onto metrics servers. It also implements the processRequest
 * methods to create the actual IPRange criteria defs.
 * 
 * @See CriteriaDefFormServlet
 */
public class IPRangeCriteriaDefFormServlet implements CriteriaDefFormServlet {

    private static final String path = "IPRange";

    private static final String DEF_TEMP_NAME = "IPRangeDefServlet";

    private static final String SERVLETPATH = "SERVLETPATH";

    private static final String LOWTEXT = "LOWTEXT";

    private static final String HIGHTEXT = "HIGHTEXT";

    private static final String SUBMITTEXT = "SUBMITTEXT";

    public IPRangeCriteriaDefFormServlet(DistributedServerManagerServlet servlet) {
        String formTemplate = "<form method=\"GET\" action=\""
                + "%SERVLETPATH%" + "\">" + "%LOWTEXT%  <input type=\"text\" "
                + "name=\"low\"> " + " %HIGHTEXT% <input type=\"text\" "
                + "name=\"high\"> "
                + " <input type=\"submit\" name=\"submit\" " + "value="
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
        parmMap.put(LOWTEXT, DistributedServerManagerServlet.getString("lowIP",
                locale));
        parmMap.put(HIGHTEXT, DistributedServerManagerServlet.getString(
                "highIP", locale));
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
        IPAddress lowAddr = null;
        IPAddress highAddr = null;

        String low = request.getParameter("low");
        String high = request.getParameter("high");
        if ((low != null) && low.length() != 0) {
            if ((high != null) && high.length() != 0) {
                try {
                    lowAddr = new IPAddress(low);
                    highAddr = new IPAddress(high);

                    IPRange range = new IPRange(low, high);
                    def = new IPRangeCriteriaDef(range);
                } catch (Throwable e) {
                    if (lowAddr == null || highAddr == null)
                        throw new IllegalArgumentException(
                                DistributedServerManagerServlet.getString(
                                        "badRangeIP", request.getLocale()));
                    throw new IllegalArgumentException(
                            DistributedServerManagerServlet.getString(
                                    "badRange", request.getLocale()));
                }
            } else {
                throw new IllegalArgumentException(
                        DistributedServerManagerServlet.getString("noHighIP",
                                request.getLocale()));
            }
        } else {
            throw new IllegalArgumentException(
                    DistributedServerManagerServlet.getString("noLowIP",
                            request.getLocale()));
        }

        return (def);
    }

}
