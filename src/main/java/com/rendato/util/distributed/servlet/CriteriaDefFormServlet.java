package com.rendato.util.distributed.servlet;

import com.rendato.util.distributed.CriteriaDefinition;
import com.rendato.util.httpd.HttpServletRequest;

import java.util.Locale;

/**
 * Interface used to provide data entry forms and processing for new
 * CriteriaDefinition classes. If the CriteriaDefFormServlet is registered with
 * the DistributedServerManagerServlet at initialization time, it will be able
 * to create new CriteriaDefinition objects that can be applied by the
 * DistributedServerManager.
 * 
 * @See DistributedServerManager
 * @See DistributedServerManagerServlet
 */
public interface CriteriaDefFormServlet {

    /**
     * Return a pre-built HTML form to gather the user information required to
     * create a new CriteriaDefinition object.
     * 
     * @param servletPath
     *            The URL used to invoke the form processing via a URL.
     * @param locale
     *            The locale to use if the output has any error messages.
     */
    String getForm(String servletPath, Locale locale);

    /**
     * Public method used to process the HTML form data and create a new
     * CriteriaDefinition.
     * 
     * @param request
     *            The HTTP servlet request object that contains the form data to
     *            be processed.
     * @return The newly constructed CriteriaDefinition corresponding to the
     *         user input.
     * @exception IllegalArgumentException
     *                is thrown if there is any error while processing the
     *                input.
     */
    CriteriaDefinition processRequest(HttpServletRequest request);
}
