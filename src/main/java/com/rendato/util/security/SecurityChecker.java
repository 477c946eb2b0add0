package com.rendato.util.security;

import com.rendato.util.xml.XmlConfig;

import java.util.Locale;

public interface SecurityChecker
{
	/**
	 * Consecutive levels: VIEW_ACCESS = 1, WRITE_ACCESS = 2, ADMIN_ACCESS = 3. Pass one of them as
	 * access_level.
	 */
	public static final int VIEW_ACCESS = 1;
	public static final int WRITE_ACCESS = VIEW_ACCESS + 1;
	public static final int ADMIN_ACCESS = WRITE_ACCESS + 1;

	/**
	 * Configuration and server name are supplied through setters, so implementations need them set
	 * before checking access.
	 */
	public void setXmlConfig(XmlConfig xml_config);

	public void setServerName(String server_name);

	public String getServerName();

	/**
	 * Verify that the user has the given admin access.  If not, an AccessDeniedException 
	 * is thrown.
	 */
	public void userHasAdminAccess(String username, Locale msg_locale) throws AccessDeniedException;

	/**
	 * Verify that the user has the given access.  Also checks that the user and password combination
	 * is correct. If not, an AccessDeniedException is thrown. If the access level is 
	 * SecurityChecker.ADMIN_ACCESS then, an AccessDeniedException is thrown for either a bad
	 * user/password combination or a lack of admin access. An InvalidCredentialsException is
	 * more generic and implies a bad user/password combination.
	 */
	public void verifyUserAccess(String username, String password, int access_level, Locale msg_locale) throws AccessDeniedException, InvalidCredentialsException;

	/**
	 * Verify that the user has the given access.  Does not verify the user being logged in 
	 * is correct. If not, an AccessDeniedException is thrown.
	 */
	public void verifyUserAccess(String username, int access_level, Locale msg_locale) throws AccessDeniedException;

}
