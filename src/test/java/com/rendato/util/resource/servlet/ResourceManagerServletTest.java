/*
 * Serves one ResourceManagerServlet on a live loopback HttpServer under two prefixes: /res lists
 * the loaded bundles and offers a reload, and /lang shows a locale form and changes the locale.
 * The test fetches each page and checks HTML fragments and the reload's Refresh header, then stops
 * the server.
 */
package com.rendato.util.resource.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpServerTest;
import com.rendato.util.httpd.HttpTestSupport;

import java.net.URL;

import org.junit.Test;

public class ResourceManagerServletTest
{
    @Test
    public void reportsReloadsAndChangesLocale() throws Exception
    {
        // Port 0 is not used; a free port is picked first, and a DefaultHttpServlet serves the
        // current directory for other paths.
        HttpServer server = new HttpServer(HttpTestSupport.freePort(), "127.0.0.1", new DefaultHttpServlet(".", "Services"));
        ResourceManagerServlet servlet = new ResourceManagerServlet("/res", "/lang");
        // The same instance is registered under both prefixes, the same two paths its constructor
        // got, which show up as the form actions checked below.
        HttpServer.addServlet(servlet, "/res", "Resources");
        HttpServer.addServlet(servlet, "/lang", "Locale");
        HttpServerTest.startAndWait(server);
        try
        {
            String res = HttpTestSupport.get(server.makeURL("/res")).text();
            assertTrue(res, res.contains("<title>Loaded Resources") && res.contains("<li>com.rendato.util.httpd.properties.http"));
            assertTrue(res, res.contains("action=\"/res/reload\""));
            // Reload answers with an immediate Refresh back to the listing page.
            assertEquals("0; URL=/res", new URL(server.makeURL("/res/reload")).openConnection().getHeaderField("Refresh"));
            String form = HttpTestSupport.get(server.makeURL("/lang")).text();
            assertTrue(form, form.contains("action=\"/lang/change\"") && form.contains("<option value=fr_FR>"));
            String changed = HttpTestSupport.get(server.makeURL("/lang/change?p=fr_FR")).text();
            // The double space is where the user name goes; this request supplies none.
            assertTrue(changed, changed.contains("<p>The locale of user  is now "));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
