package com.rendato.util.httpd;

import com.rendato.util.xml.XmlConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * <em>AuthenticationManager</em> is an interface which defines the authentication methods to be implemented. Different
 * authentication implementations may be plugged into the HTTP server by setting the AuthenticationManager on
 * HttpClient. This allows the HTTP server implementation to be used with different applications without having to
 * change the core.
 */
public interface AuthenticationManager
{
    /**
     * Determines if the user is authenticated for at least read access.
     * 
     * @param request
     *          the HTTP request.
     * @param reply
     *          the HTTP reply.
     * @return true if the the user is authenticated for at least read acces, false if not
     * @throws IOException if an I/O error occurs.
     */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse reply) throws IOException;

    /**
     * Adds the specified request path to a list which cannot be accessed by users without write access.
     * 
     * @param servletPath
     *          the request path to secure.
     */
    public void addRequiresWriteAccessPath(String servletPath);

    /**
     * Removes a request path from the list which cannot be accessed by users without write access.
     * 
     * @param servletPath
     *          the request path to remove.
     */
    public void removeRequiresWriteAccessPath(String servletPath);

    /**
     * Adds the specified request path to a list which cannot be accessed by users without admin access.
     * 
     * @param servletPath
     *          the request path to secure.
     */
    public void addRequiresAdminAccessPath(String servletPath);

    /**
     * Removes a request path from the list which cannot be accessed by users without admin access.
     * 
     * @param servletPath
     *          the request path to remove.
     */
    public void removeRequiresAdminAccessPath(String servletPath);

    /**
     * Sets the XML configuration object for the server to use.
     * 
     * @param config
     *          an XML config object.
     */
    public void setXmlConfig(XmlConfig config);

    /**
     * Sets the server name.
     * 
     * @param serverName
     *          the server name.
     */
    public void setServerName(String serverName);

    /**
     * Returns the server name.
     * 
     * @return the server name.
     */
    public String getServerName();

    /**
     * Sets if password authentication should be performed.
     * 
     * @param authenticate
     *          true to perform password authentication, false if not.
     */
    public void setAuthenticate(boolean authenticate);

    /**
     * Checks to see if the user has permission to access the specified path.
     * 
     * @param servletPath
     *          the servlet path to check.
     * @param user
     *          the user to check.
     * @param locale
     *          the user's locale.
     * @exception GeneralSecurityException
     *              if the user does not have access.
     */
    public void checkUserAccess(String servletPath, String user, Locale locale) throws GeneralSecurityException;

    /**
     * Checks to see if the user has admin access.
     * 
     * @param user
     *          the user to check.
     * @param locale
     *          the user's locale.
     * @exception GeneralSecurityException
     *              if the user does not have access.
     */
    public void userHasAdminAccess(String user, Locale locale) throws GeneralSecurityException;
}
