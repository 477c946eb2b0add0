/*
 * Starts one HttpServer for the whole class with the error log and debug log servlets. The error
 * log is configured to use FileOutput in a temporary folder, seeded with an old file
 * error.log.<OLD>. No output name property is set, and the seeded name uses "error.log", which the
 * test expects to be listed. The tests view the current and old logs, check the log picker, and
 * clear logs through page requests. They also change the debug level and switch a module on
 * through the p parameter.
 */
package com.rendato.util.log.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendato.util.httpd.DefaultHttpServlet;
import com.rendato.util.httpd.HttpServer;
import com.rendato.util.httpd.HttpTestSupport;
import com.rendato.util.log.DebugLog;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.log.ErrorLogProps;
import com.rendato.util.log.FileOutput;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log pages through a running HttpServer, the error log written to text files.
 */
public class LogServletTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String OLD = "1000000000000";
    private static File logs;
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        logs = tmp.newFolder("logs");
        Files.write(new File(logs, "error.log." + OLD).toPath(), "old entry\n".getBytes());
        System.setProperty(ErrorLogProps.OUTPUT_CLASS_PROP, FileOutput.class.getName());
        System.setProperty(ErrorLogProps.PATH_PROP, logs.getPath());

        // the site's page header and footer, read from its HTML directory
        File html = tmp.newFolder("html");
        // Header and footer go under com/rendato/util/httpd in the HTML folder, where the server
        // looks for its page templates.
        File httpd = new File(html, "com/rendato/util/httpd");
        httpd.mkdirs();
        Files.write(new File(httpd, "header.html").toPath(), "<html><body>".getBytes());
        Files.write(new File(httpd, "footer.html").toPath(), "</body></html>".getBytes());

        server = new HttpServer(HttpTestSupport.freePort(), "127.0.0.1", new DefaultHttpServlet(html.getPath(), "Services"));
        // The same path is given to the servlet and to the mount, so the form actions it writes
        // point back to it.
        HttpServer.addServlet(new ErrorLogServlet("/errorlog"), "/errorlog", "Error Log");
        HttpServer.addServlet(new DebugLogServlet("/debuglog"), "/debuglog", "Debug Log");
        server.start();
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    /**
     * Every page fetched here must answer 200.
     */
    private static String page(String path) throws Exception
    {
        HttpTestSupport.Answer a = HttpTestSupport.get(server.makeURL(path));
        assertEquals(200, a.status);
        return a.text();
    }

    @Test
    public void viewPickAndClearLogs() throws Exception
    {
        ErrorLog.log("current entry");
        String current = page("/errorlog");
        assertTrue(current, current.contains("current entry"));
        // The picker marks the current log as selected, lists the old log by its suffix, and
        // submits to viewLog.
        assertTrue(current, current.contains("<option value=current selected>Current log</option>")
            && current.contains("<option value=" + OLD + ">") && current.contains("action=\"/errorlog/viewLog\""));

        // The log parameter picks the old file, which then becomes the selected option.
        String older = page("/errorlog/viewLog?log=" + OLD);
        assertTrue(older, older.contains("old entry") && !older.contains("current entry")
            && older.contains("<option value=" + OLD + " selected>"));

        page("/errorlog/clearLog?log=" + OLD);
        assertFalse(new File(logs, "error.log." + OLD).exists());
        page("/errorlog/clearAllLogs");
        // Clearing all logs removes every file in the folder, the current one included.
        assertEquals(0, logs.list().length);
    }

    @Test
    public void debugLevelAndModules() throws Exception
    {
        // The module is added switched off, so the module request below must switch it on.
        DebugLog.addModule("net", null, "network", false);
        // The level parameter 1 maps to DEBUG_MIN_VAL.
        page("/debuglog/level?p=1");
        assertEquals(DebugLog.DEBUG_MIN_VAL, DebugLog.getDebugLevel());
        // A value that is not a number leaves the level unchanged.
        page("/debuglog/level?p=high");
        assertEquals(DebugLog.DEBUG_MIN_VAL, DebugLog.getDebugLevel());
        page("/debuglog/module?p=net");
        assertTrue(DebugLog.debugOn("net"));

        String forms = page("/debuglog");
        // The debug page shows the level picker with MINIMUM selected, the module marked (ON), and
        // "display: yes".
        assertTrue(forms, forms.contains("<option value=1 selected>MINIMUM</option>")
            && forms.contains("<option value=net>(ON)network</option>") && forms.contains("display: yes"));
    }
}
