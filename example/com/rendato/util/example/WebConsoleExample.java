package com.rendato.util.example;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.distributed.IPRangeCriteriaDef;
import com.rendato.util.distributed.IPSubnetCriteriaDef;
import com.rendato.util.distributed.OSPFArea;
import com.rendato.util.distributed.XmlFileDistributedServerManager;
import com.rendato.util.distributed.servlet.DistributedServerManagerServlet;
import com.rendato.util.distributed.servlet.IPRangeCriteriaDefFormServlet;
import com.rendato.util.distributed.servlet.IPSubnetCriteriaDefFormServlet;
import com.rendato.util.distributed.servlet.OSPFAreaCriteriaDefFormServlet;
import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.log.FileOutput;
import com.rendato.util.log.servlet.DebugLogServlet;
import com.rendato.util.log.servlet.ErrorLogServlet;
import com.rendato.util.log.servlet.EventLogServlet;
import com.rendato.util.loader.DirectoryClassLoadedManager;
import com.rendato.util.loader.DirectoryXmlLoadedManager;
import com.rendato.util.loader.servlet.DirectoryClassLoadedManagerServlet;
import com.rendato.util.loader.servlet.DirectoryXmlLoadedManagerServlet;
import com.rendato.util.loader.servlet.FileClassLoaderManagerServlet;
import com.rendato.util.net.IPAddress;
import com.rendato.util.resource.servlet.ResourceManagerServlet;
import com.rendato.util.xml.XmlConfig;
import com.rendato.util.xml.XmlConfigServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Timer;

/**
 * The caller's part of the web console: starts the HttpServer and registers every servlet of the
 * library over real managers, so that the console can be used from a browser.
 * <p>
 * Usage: <code>WebConsoleExample &lt;port&gt; &lt;workdir&gt; [&lt;server name&gt; [&lt;server IP&gt;]]</code>
 * <p>
 * With a server name, the process is a server of the distributed network at
 * <code>/dist</code>; its ORB listens on the server IP (127.0.0.1 unless given) and finds the
 * naming service through its settings, e.g.
 * <code>-DORBInitRef.NameService=corbaloc::127.0.0.1:PORT/NameService</code>.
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
            System.err.println("usage: WebConsoleExample <port> <workdir> [<server name> [<server IP>]]");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);
        File workDir = new File(args[1]);
        File htmlDir = new File(workDir, "html");

        htmlDir.mkdirs();

        // The logs are built when first used: unless the command line chose their outputs, they
        // write text files under <workdir>/logs.
        String[] logs = {"errorlog", "eventlog", "debuglog"};
        for (int i = 0; i < logs.length; i++)
        {
            if (System.getProperty("com.rendato." + logs[i] + ".outputClass") == null)
            {
                System.setProperty("com.rendato." + logs[i] + ".outputClass", FileOutput.class.getName());
                System.setProperty("com.rendato." + logs[i] + ".path", new File(workDir, "logs").getPath());
            }
        }
        HttpServer.setApplicationName("Web Console Example");

        HttpServer server = new HttpServer(port, "localhost", new DefaultHttpServlet(htmlDir.getPath(), "Services"));

        ResourceManagerServlet resourceServlet = new ResourceManagerServlet("/res", "/locale");
        HttpServer.addServlet(resourceServlet, "/res", "Resources");
        HttpServer.addServlet(resourceServlet, "/locale", "Locale");

        // Log pages: view, pick and clear the error, event and debug logs.
        HttpServer.addServlet(new ErrorLogServlet("/errorlog"), "/errorlog", "Error Log");
        HttpServer.addServlet(new EventLogServlet("/eventlog"), "/eventlog", "Event Log");
        HttpServer.addServlet(new DebugLogServlet("/debuglog"), "/debuglog", "Debug Log");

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

        if (args.length > 2)
        {
            String serverIP = (args.length > 3 ? args[3] : "127.0.0.1");
            Properties orbProps = new Properties();
            orbProps.setProperty("OAIAddr", serverIP);
            CORBAHelper corbaHelper = CORBAHelper.getServerHelperImpl();
            corbaHelper.init(new String[0], orbProps);
            XmlFileDistributedServerManager distManager = new XmlFileDistributedServerManager(corbaHelper,
                args[2], new IPAddress(serverIP), "WebConsoleExample", new File(workDir, "servers.xml").getPath());
            IPRangeCriteriaDef.registerMe(distManager);
            IPSubnetCriteriaDef.registerMe(distManager);
            OSPFArea.registerMe(distManager);
            distManager.initialize();
            DistributedServerManagerServlet distServlet = new DistributedServerManagerServlet("/dist", distManager);
            new IPRangeCriteriaDefFormServlet(distServlet);
            new IPSubnetCriteriaDefFormServlet(distServlet);
            new OSPFAreaCriteriaDefFormServlet(distServlet);
            HttpServer.addServlet(distServlet, "/dist", "Distributed Servers");
        }

        server.start();
        System.out.println("Web console at " + server.makeURL("/services"));

        // The server thread is a daemon: keep the process alive.
        Thread.currentThread().join();
    }
}
