package com.rendato.util.distributed.servlet;

import com.rendato.util.distributed.CriteriaDefinition;
import com.rendato.util.distributed.IPSubnetCriteriaDef;
import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPSubnet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class generates an HTML form for use with adding new IPSubnet criteria
 * definitions onto metrics servers. It also implements the processRequest
 * methods to create the actual IPSubnet criteria defs.
 * 
 * @See CriteriaDefFormServlet
 */

public class IPSubnetCriteriaDefFormServlet implements CriteriaDefFormServlet {

    private static final String path = "IPSubnet";

    private static final String DEF_TEMP_NAME = "IPSubnetDefServlet";

    private static final String SERVLETPATH = "SERVLETPATH";

    private static final String IPTEXT = "IPTEXT";

    private static final String MASKTEXT = "MASKTEXT";

    private static final String SUBMITTEXT = "SUBMITTEXT";

    /**
     * Constructor registers the IPSubnet form template and this form servlet
     * with the given servlet.
     */
    public IPSubnetCriteriaDefFormServlet(DistributedServerManagerServlet servlet) {
        String formTemplate = "<form method=\"GET\" action=\""
                + "%SERVLETPATH%" + "\">" + "%IPTEXT%  <input type=\"text\" "
                + "name=\"ip\"> " + " %MASKTEXT% <input type=\"text\" "
                + "name=\"mask\"> "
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
        parmMap.put(IPTEXT, DistributedServerManagerServlet.getString(
                "subnetIP", locale));
        parmMap.put(MASKTEXT, DistributedServerManagerServlet.getString(
                "subnetMask", locale));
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
        IPAddress ipAddr = null;
        IPAddress maskAddr = null;

        String ip = request.getParameter("ip");
        String mask = request.getParameter("mask");
        if ((ip != null) && ip.length() != 0) {
            if ((mask != null) && mask.length() != 0) {
                try {
                    ipAddr = new IPAddress(ip);
                    maskAddr = new IPAddress(mask);

                    IPSubnet subnet = new IPSubnet(ipAddr, maskAddr);
                    def = new IPSubnetCriteriaDef(subnet);
                } catch (Throwable e) {
                    throw new IllegalArgumentException(
                            DistributedServerManagerServlet.getString(
                                    (ipAddr == null) ? "badSubIP" : "badMaskIP",
                                    request.getLocale()));
                }
            } else {
                throw new IllegalArgumentException(
                        DistributedServerManagerServlet.getString("noMaskIP",
                                request.getLocale()));
            }
        } else {
            throw new IllegalArgumentException(
                    DistributedServerManagerServlet.getString("noSubIP",
                            request.getLocale()));
        }
        return (def);
    }

}
