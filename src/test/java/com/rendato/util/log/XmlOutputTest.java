/*
 * Configures the error log through system properties to write XML files via XmlOutput. An older
 * log is first written and closed directly, and its name suffix is taken from the only file in the
 * folder. The tests check the name list, HTML and plain formatting, and clearing, with
 * FileOutputTest.format doing the formatting. Direct XmlOutput instances check that plain text is
 * kept as written.
 */
package com.rendato.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error log written to XML files, chosen by the com.rendato.errorlog properties.
 */
public class XmlOutputTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;
    private static String old;

    @BeforeClass
    public static void configure() throws Exception
    {
        dir = tmp.newFolder("logs");
        // an older, closed log
        XmlOutput older = new XmlOutput(dir.getPath(), "err.xml");
        older.logEntry(null, "old entry", null);
        older.close();
        // The folder holds only that one file, and the part after "err.xml." is the name used to
        // pick this log.
        old = dir.list()[0].substring("err.xml.".length());
        // The pause separates the older log's time from the current log's, which is created later.
        Thread.sleep(5);

        System.setProperty(ErrorLogProps.OUTPUT_CLASS_PROP, XmlOutput.class.getName());
        System.setProperty(ErrorLogProps.PATH_PROP, dir.getPath());
        System.setProperty(ErrorLogProps.OUTPUT_NAME_PROP, "err.xml");
        ResourceManager.addResourceBundle("com.rendato.util.log.LogTestStrings");
    }

    @Test
    public void writesReadsAndClearsXmlLogs()
    {
        // XmlHelper writes crimson nodes only
        assertTrue(DocumentBuilderFactory.newInstance().getClass().getName().startsWith("org.apache.crimson"));
        ErrorLog.log("disk {0} full", new Object[] {"/var"});
        ErrorLog.log(Log.class, "greeting", new Object[] {"world"});
        LogOutput out = ErrorLog.getLogOutput();
        assertTrue(out instanceof XmlOutput);
        assertEquals(Arrays.asList("current", "err.xml." + old), Arrays.asList(out.getLogNames()));

        String current = FileOutputTest.format(null, true);
        // The HTML form opens with an <h3> heading and lists entries as <li> items.
        assertTrue(current, current.startsWith("<h3>Log from ") && current.contains("<li>")
            && current.contains("- disk /var full") && current.contains("- Hello world"));
        String older = FileOutputTest.format(old, false);
        // The closed log's heading gives both a start and an end, "Log from ... to ...".
        assertTrue(older, older.startsWith("Log from ") && older.contains(" to ") && older.contains("- old entry"));

        out.clearLog(old);
        // One file remains after clearing the old log: the current one.
        assertEquals(1, dir.list().length);
        out.clearAllLogs();
        // only the new current log is left
        assertEquals(1, dir.list().length);
        // After clearAllLogs a new current log is there, and it starts with its heading.
        assertTrue(FileOutputTest.format(null, false).trim().startsWith("Log from "));
    }

    @Test
    public void plainMessagesAndModulesShowAsWritten() throws Exception
    {
        XmlOutput out = new XmlOutput(tmp.newFolder("plain").getPath(), "event.xml");
        out.logEntry("NETW", "it's here", null);
        // An apostrophe and a lone brace must come out as written.
        out.logEntry(null, "a lone {", null);
        out.logEntry(null, "next", null);
        String text = FileOutputTest.format(out, null);
        assertTrue(text, text.contains("(NETW) - it's here") && text.contains("- a lone {\n"));
        // The plain form must hold no bold markup.
        assertTrue(text, text.contains("- next") && !text.contains("<b>"));
    }
}
