/*
 * Serves two configured servlet paths. The resource path renders the manager's HTML bundle report
 * with a reload form; submitting it requests that path plus "/reload", which reloads all bundles
 * and refreshes back to the report. The locale path renders a selection of the locales known to
 * DateFormat; submitting it requests that path plus "/change", which stores the chosen locale for
 * the logged-in user and confirms it. The constructor registers this servlet's own bundle so page
 * titles and labels can be looked up. Any other servlet path gets 404.
 */
package com.rendato.util.resource.servlet;

import com.rendato.util.httpd.HTMLHelper;
import com.rendato.util.httpd.HttpServlet;
import com.rendato.util.httpd.HttpServletRequest;
import com.rendato.util.httpd.HttpServletResponse;
import com.rendato.util.resource.ResourceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Reports the loaded resource bundles (with a reload button) on one servlet path and
 * lets a user change his locale on another.
 */
public class ResourceManagerServlet extends HttpServlet
{
	private static final String CHANGE = "/change";
	private static final String RELOAD = "/reload";

	private String resServletPath = null;
	private String localeServletPath = null;

	/**
	 * @param resServletPath servlet path of the resource report
	 * @param localeServletPath servlet path of the locale selection
	 */
	public ResourceManagerServlet(final String resServletPath, final String localeServletPath)
	{
		this.resServletPath = resServletPath;
		this.localeServletPath = localeServletPath;

		// The bundle name is derived from the package, e.g.
		// "com.rendato.util.resource.servlet.properties.ResourceManagerServlet".
		ResourceManager.addResourceBundle(ResourceManagerServlet.class.getPackage().getName() + ".properties.ResourceManagerServlet");
	}

	/**
	 * Synchronized on the servlet, so concurrent report requests are written one at a time.
	 */
	private synchronized void reportResources(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		final Locale locale = request.getLocale();
		response.setContentType("text/html");

		final PrintWriter pw = response.getWriter();
		String title = ResourceManager.getString(ResourceManagerServlet.class, "ResTitle", locale);
		HTMLHelper.printHtmlHeader(pw, title, locale);

		// add reload-button to page
		pw.println("<form method=\"GET\" action=\"" + this.resServletPath + RELOAD + "\">" + "<input type=submit name=reload value=\"" + ResourceManager.getString(ResourceManagerServlet.class, "Reload", locale)
				+ "\"></form>");

		// The report markup comes from the manager as is and is inserted unchanged.
		pw.println(ResourceManager.reportHTML());

		HTMLHelper.printHtmlFooter(pw, locale);
	}

	private void changeLocaleForm(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		final Locale locale = request.getLocale();
		response.setContentType("text/html");

		final PrintWriter pw = response.getWriter();
		String title = ResourceManager.getString(ResourceManagerServlet.class, "change", locale);
		HTMLHelper.printHtmlHeader(pw, title, locale);

		pw.println("<h3>" + title + "</h3>");

		final String OPTIONBEG = "<option value=";
		final String OPTIONEND = "</option>";
		final String GT = ">";
		final String SELECTED = " selected";
		final String EMPTY = "";

		pw.println("<form method=\"GET\" action=\"" + this.localeServletPath + CHANGE + "\">");
		pw.println(ResourceManager.getString(ResourceManagerServlet.class, "select", locale) + "<select size=\"1\" name=\"p\">");
		// The request's locale marks the matching option as selected, so the form opens on the
		// user's current choice.
		final Locale locale_list[] = DateFormat.getAvailableLocales();

		for (int i = 0; i < locale_list.length; i++)
		{
			// This string travels back as parameter p, and changeLocale turns it into a Locale
			// with makeLocaleFromString.
			String value = ResourceManager.makeStringFromLocale(locale_list[i]);
			pw.println(OPTIONBEG + value + (locale.equals(locale_list[i]) ? SELECTED : EMPTY) + GT + locale_list[i].getDisplayName() + OPTIONEND);
		}
		pw.println("</select>");
		pw.println("<input type=\"submit\" name=\"set\" value=" + ResourceManager.getString(ResourceManagerServlet.class, "set", locale) + GT);
		pw.println("</form>");
	}

	private void changeLocale(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		// Without a p parameter the response is left empty.
		final String arg = request.getParameter("p");
		if (arg != null)
		{
			final String EMPTY = "";

			// Only a logged-in remote user has the locale stored; anonymous requests store nothing
			// and the confirmation shows the default locale.
			Locale locale = Locale.getDefault();
			final String user = request.getRemoteUser();
			if (user != null && user.length() > 0)
			{
				locale = ResourceManager.makeLocaleFromString(arg);
				ResourceManager.setLocaleForUser(user, locale);
			}

			response.setContentType("text/html");

			final PrintWriter pw = response.getWriter();
			HTMLHelper.printHtmlHeader(pw, EMPTY, locale);

			final Object formatArgs[] = new Object[2];
			// User name and locale name are escaped because the formatted message is written
			// straight into the HTML.
			formatArgs[0] = escapeHtml(user != null ? user : EMPTY);
			formatArgs[1] = escapeHtml(locale.getDisplayName());
			pw.println("<p>" + ResourceManager.formatString(ResourceManagerServlet.class, "changed", formatArgs, locale) + "</p>");
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;". The text must not be null; the caller substitutes an empty string for a
	 * missing user.
	 */
	private static String escapeHtml(final String text)
	{
		final StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		// Dispatch is by exact servlet path, then by the path info that follows it.
		String servlet_path = request.getServletPath();
		if (servlet_path != null)
		{
			if (servlet_path.equals(this.resServletPath))
			{
				String pathInfo = request.getPathInfo();
				if (pathInfo == null)
				{
					this.reportResources(request, response);
				}
				else if (pathInfo.startsWith(RELOAD))
				{
					// After reloading, the response refreshes to the bare report path so the new
					// bundle state is shown; path info other than the two known suffixes produces
					// no output.
					ResourceManager.reloadBundles();
					// go to original page
					response.setRefreshURL(this.resServletPath);
				}
			}
			else if (servlet_path.equals(this.localeServletPath))
			{
				String pathInfo = request.getPathInfo();
				if (pathInfo == null)
				{
					this.changeLocaleForm(request, response);
				}
				else if (pathInfo.startsWith(CHANGE))
				{
					this.changeLocale(request, response);
				}
			}
			else
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
