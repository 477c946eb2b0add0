package com.rendato.util.loader.servlet;

import static com.rendato.util.loader.LoaderTestSupport.*;
import static org.junit.Assert.*;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.loader.ClassLoadedListener;
import com.rendato.util.loader.DirectoryClassLoadedManager;
import com.rendato.util.loader.DirectoryXmlLoadedManager;
import com.rendato.util.loader.FileClassLoader;
import com.rendato.util.loader.XmlLoadedListener;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

public class LoaderServletsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A listener of both kinds that does nothing; its name shows on the listener pages. */
    static class Quiet implements ClassLoadedListener, XmlLoadedListener
    {
        public void beginClassChange() {}
        public void endClassChange() {}
        public void classLoaded(Class c) {}
        public void classReloaded(Class o, Class n) {}
        public void classUnloaded(Class c) {}
        public void xmlLoaded(String p, NodeList n, FileClassLoader l) {}
        public void xmlReloaded(String p, NodeList o, FileClassLoader ol, NodeList n, FileClassLoader nl) {}
        public void xmlUnloaded(String p, NodeList n, FileClassLoader l) {}
        public void beginXmlChange() {}
        public void endXmlChange() {}
        /**
         * This name is what the listener pages are expected to print.
         */
        public String toString() { return "QuietListener"; }
    }

    @Test
    public void pagesShowModulesListenersClassesDocumentsAndFiles() throws Exception
    {
        File out = compile(tmp.newFolder(), "s/Job", "package s; public class Job implements Runnable { public void run() {} }");
        File classes = tmp.newFolder("classes");
        File modules = tmp.newFolder("modules");
        jar(new File(classes, "jobs.jar"), "s/Job.class", new File(out, "s/Job.class"));
        write(new File(modules, "a.xml"), "<module><widget name=\"w1\"/></module>");
        DirectoryClassLoadedManager classManager = new DirectoryClassLoadedManager(classes.getPath(), null, 60000);
        DirectoryXmlLoadedManager xmlManager = new DirectoryXmlLoadedManager(modules.getPath(), null, 60000);
        classManager.addClassLoadedListener(new Quiet(), Runnable.class);
        xmlManager.addXmlLoadedListener(new Quiet(), "widget");
        // Both managers are scanned before the server starts, so the pages have modules to show.
        classManager.scanDirectory();
        xmlManager.scanDirectory();

        // Page header and footer templates of its own, in the HTML folder where they are looked up first.
        File html = tmp.newFolder("html");
        // The header carries the %PAGE_TITLE% placeholder the server fills in for each page.
        write(new File(html, "com/rendato/util/httpd/header.html"), "<html><body><h1>%PAGE_TITLE%</h1>");
        write(new File(html, "com/rendato/util/httpd/footer.html"), "</body></html>");
        HttpServer server = new HttpServer(HttpTestSupport.freePort(), "127.0.0.1", new DefaultHttpServlet(html.getPath(), "Services"));
        // addServlet is static; the mount path is given both to the servlet and to addServlet, and
        // the links checked below start with it.
        HttpServer.addServlet(new DirectoryClassLoadedManagerServlet(classManager, "/classes"), "/classes", "Classes");
        HttpServer.addServlet(new DirectoryXmlLoadedManagerServlet(xmlManager, "/xml"), "/xml", "XML");
        HttpServer.addServlet(new FileClassLoaderManagerServlet("/files"), "/files", "Files");
        server.start();
        try
        {
            // The module list links each module to a page of its own under the mount path.
            assertPage(server, "/classes", "href=\"/classes/jobs.jar\"");
            // The class listeners page shows the listener's toString and the interface it listens
            // for.
            assertPage(server, "/classes/listeners", "QuietListener", "<td>java.lang.Runnable</td>");
            assertPage(server, "/classes/jobs.jar", "<li>s.Job</li>");
            assertPage(server, "/xml", "href=\"/xml/a.xml\"");
            // The XML listeners page puts the tag in one cell and the listener's name in the next.
            assertPage(server, "/xml/listeners", "<td>widget</td><td>QuietListener</td>");
            assertPage(server, "/xml/a.xml", "<widget name=\"w1\"");
            // The files page lists each loaded file with " - name"; a.xml shows up here too, so it
            // covers files of both managers.
            String files = assertPage(server, "/files", " - a.xml");
            // The link text is expected to hold a clock time, such as 9:05, before " - jobs.jar";
            // the captured href is then fetched to show that jar's class list.
            Matcher m = Pattern.compile("<li><a href=\"(/files/[^\"]*jobs.jar)\">[^<]*\\d:\\d\\d[^<]* - jobs.jar").matcher(files);
            assertTrue(files, m.find());
            assertPage(server, m.group(1), "<li>s.Job</li>");
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Fetches a page, requires status 200, then requires each fragment. A failure message names
     * the path and includes the whole page, and the page text is returned for further checks.
     */
    private static String assertPage(HttpServer server, String path, String... parts) throws Exception
    {
        HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL(path));
        assertEquals(path, 200, a.status);
        for (String part : parts)
            assertTrue(path + " lacks " + part + ":\n" + a.text(), a.text().contains(part));
        return a.text();
    }
}
