package com.rendato.util.example;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.resource.servlet.ResourceManagerServlet;
import com.rendato.util.xml.XmlConfig;
import com.rendato.util.xml.XmlConfigServlet;

import java.io.File;
import java.nio.file.Files;

/**
 * The caller's part of the web console: starts the HttpServer and registers every servlet of the
 * library over real managers, so that the console can be used from a browser.
 * <p>
 * Usage: <code>WebConsoleExample &lt;port&gt; &lt;workdir&gt;</code>
 */
public class WebConsoleExample
{
    /**
     * Starts the console and serves until the process is ended.
     *
     * @param args the HTTP port and the work directory.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: WebConsoleExample <port> <workdir>");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);
        File workDir = new File(args[1]);
        File htmlDir = new File(workDir, "html");

        htmlDir.mkdirs();
        HttpServer.setApplicationName("Web Console Example");

        HttpServer server = new HttpServer(port, "localhost", new DefaultHttpServlet(htmlDir.getPath(), "Services"));

        ResourceManagerServlet resourceServlet = new ResourceManagerServlet("/res", "/locale");
        HttpServer.addServlet(resourceServlet, "/res", "Resources");
        HttpServer.addServlet(resourceServlet, "/locale", "Locale");

        // Settings page over the work dir's settings file, polled for edits every 5 seconds.
        File settingsFile = new File(workDir, "settings.xml");
        if (!settingsFile.exists())
        {
            Files.writeString(settingsFile.toPath(), "<settings>\n  <greeting>Hello</greeting>\n"
                + "  <maxUsers type=\"java.lang.Integer\">10</maxUsers>\n"
                + "  <verbose type=\"java.lang.Boolean\">false</verbose>\n</settings>\n");
        }
        XmlConfig settings = new XmlConfig(settingsFile.getPath(), null, 5000);
        settings.start();
        HttpServer.addServlet(new XmlConfigServlet("/config", settings), "/config", "Settings");

        server.start();
        System.out.println("Web console at " + server.makeURL("/services"));

        // The server thread is a daemon: keep the process alive.
        Thread.currentThread().join();
    }
}
