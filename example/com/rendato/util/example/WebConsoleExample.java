package com.rendato.util.example;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.loader.DirectoryClassLoadedManager;
import com.rendato.util.loader.DirectoryXmlLoadedManager;
import com.rendato.util.loader.servlet.DirectoryClassLoadedManagerServlet;
import com.rendato.util.loader.servlet.DirectoryXmlLoadedManagerServlet;
import com.rendato.util.loader.servlet.FileClassLoaderManagerServlet;
import com.rendato.util.resource.servlet.ResourceManagerServlet;

import java.io.File;
import java.util.Timer;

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

        // Loaders: class files and jars in <workdir>/classes, XML modules in <workdir>/modules.
        File classDir = new File(workDir, "classes");
        File moduleDir = new File(workDir, "modules");
        classDir.mkdirs();
        moduleDir.mkdirs();
        Timer loaderTimer = new Timer("Loader poll", true);
        DirectoryClassLoadedManager classManager = new DirectoryClassLoadedManager(classDir.getPath(), loaderTimer, 2000);
        DirectoryXmlLoadedManager xmlManager = new DirectoryXmlLoadedManager(moduleDir.getPath(), loaderTimer, 2000);
        classManager.start();
        xmlManager.start();
        HttpServer.addServlet(new DirectoryClassLoadedManagerServlet(classManager, "/classes"), "/classes", "Loaded classes");
        HttpServer.addServlet(new DirectoryXmlLoadedManagerServlet(xmlManager, "/xml"), "/xml", "Loaded XML modules");
        HttpServer.addServlet(new FileClassLoaderManagerServlet("/files"), "/files", "Class files");

        server.start();
        System.out.println("Web console at " + server.makeURL("/services"));

        // The server thread is a daemon: keep the process alive.
        Thread.currentThread().join();
    }
}
