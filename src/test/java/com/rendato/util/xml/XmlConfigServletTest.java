/*
 * Serves an XmlConfig through XmlConfigServlet on a local HttpServer, then checks the settings
 * page, a successful posted save and a refused bad value. The form carries num for the number of
 * settings and pN, vN and oN for each setting's name, new value and current value, as the hidden
 * inputs and the posted bodies show. Saved values must reach both the file and the live config
 * object.
 */
package com.rendato.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpTestSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConfigServletTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsPageShowsSavesAndRefusesABadValue() throws Exception
    {
        File file = tmp.newFile("settings.xml");
        Files.writeString(file.toPath(), "<settings><count type=\"java.lang.Integer\">5</count>"
            + "<on type=\"java.lang.Boolean\">true</on><secret no-display=\"yes\">x</secret></settings>");
        XmlConfig config = new XmlConfig(file.getPath(), null, 60000);
        int port = HttpTestSupport.freePort();
        HttpServer server = new HttpServer(port, "127.0.0.1", new DefaultHttpServlet(tmp.newFolder("html").getPath(), "Services"));
        // addServlet is static and registers the servlet under /config with the label Settings,
        // before the server starts.
        HttpServer.addServlet(new XmlConfigServlet("/config", config), "/config", "Settings");
        server.start();
        try
        {
            String page = HttpTestSupport.get(server.makeURL("/config")).text();
            assertTrue(page, page.contains("<input type=\"hidden\" name=\"p0\" value=\"count\">"));
            assertTrue(page, page.contains("<option value=\"true\" selected>true</option>"));
            // num is 2 because secret, marked no-display, is left out of the page.
            assertTrue(page, page.contains("name=\"num\" value=\"2\""));
            assertFalse(page, page.contains("secret"));

            HttpURLConnection c = (HttpURLConnection) new URL(server.makeURL("/config/save")).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write("num=2&p0=count&v0=12&o0=5&p1=on&v1=false&o1=true".getBytes());
            assertEquals(200, c.getResponseCode());
            // The Refresh header sends the browser straight back to the settings page after a
            // save.
            assertEquals("0; URL=/config", c.getHeaderField("Refresh"));
            String saved = Files.readString(file.toPath());
            assertTrue(saved, saved.contains(">12</count>") && saved.contains(">false</on>"));
            // The same config object sees 12 right after the save, without waiting for a reread.
            assertEquals(12, config.getInteger("count", 0));

            // lots is not an Integer, so the page shows the error with its quotes escaped as
            // &quot;, and the file stays byte for byte as after the first save.
            String refused = HttpTestSupport.fetch(server.makeURL("/config/save"), "num=1&p0=count&v0=lots&o0=12").text();
            assertTrue(refused, refused.contains("The value &quot;lots&quot; is not valid for the setting count."));
            assertEquals(saved, Files.readString(file.toPath()));
        }
        finally
        {
            server.stop();
        }
    }
}
