/*
 * Configures the error log through system properties to write text files via FileOutput in a
 * temporary folder, seeded with an older file err.log.<OLD>. The tests check the log name list,
 * HTML and plain formatting of the current and old logs, and clearing one log or all of them.
 * Direct FileOutput instances also check that a second output of the same name writes a newer
 * file, that logging works after a clear, and that it works after close.
 */
package com.rendato.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error log written to text files, chosen by the com.rendato.errorlog properties.
 */
public class FileOutputTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the suffix of the seeded file's name, and it is what formatOutput and clearLog take
     * to name that log.
     */
    private static final String OLD = "1000000000000";
    private static File dir;

    @BeforeClass
    public static void configure() throws Exception
    {
        dir = tmp.newFolder("logs");
        Files.write(new File(dir, "err.log." + OLD).toPath(), "old entry\n".getBytes());
        // These properties are set before any test logs, so ErrorLog is expected to pick
        // FileOutput, the folder and the name.
        System.setProperty(ErrorLogProps.OUTPUT_CLASS_PROP, FileOutput.class.getName());
        System.setProperty(ErrorLogProps.PATH_PROP, dir.getPath());
        System.setProperty(ErrorLogProps.OUTPUT_NAME_PROP, "err.log");
        // The bundle supplies the text for the "greeting" key, which the assertions expect to read
        // "Hello world".
        ResourceManager.addResourceBundle("com.rendato.util.log.LogTestStrings");
    }

    /**
     * Formats the error log's own output; a null logNameExt means the current log.
     */
    static String format(String logNameExt, boolean html)
    {
        StringWriter w = new StringWriter();
        ErrorLog.getLogOutput().formatOutput(new PrintWriter(w), html, Locale.US, logNameExt);
        return w.toString();
    }

    @Test
    public void writesReadsAndClearsTextLogs()
    {
        ErrorLog.log("disk {0} full", new Object[] {"/var"});
        ErrorLog.log(Log.class, "greeting", new Object[] {"world"});
        LogOutput out = ErrorLog.getLogOutput();
        assertTrue(out instanceof FileOutput);
        // "current" comes first, then older logs by their full file name.
        assertEquals(Arrays.asList("current", "err.log." + OLD), Arrays.asList(out.getLogNames()));

        String current = format(null, true);
        // The HTML form starts with <pre>, each entry shows " - message", and {0} is filled in.
        assertTrue(current, current.startsWith("<pre>") && current.contains(" - disk /var full")
            && current.contains(" - Hello world"));
        assertEquals("old entry", format(OLD, false).trim());

        out.clearLog(OLD);
        assertFalse(new File(dir, "err.log." + OLD).exists());
        out.clearAllLogs();
        // clearAllLogs removes every file, the current one included.
        assertEquals(0, dir.list().length);
    }

    static String format(LogOutput out, String logNameExt)
    {
        StringWriter w = new StringWriter();
        out.formatOutput(new PrintWriter(w), false, Locale.US, logNameExt);
        return w.toString();
    }

    @Test
    public void listsNewerFileAndShowsEntriesAfterClear() throws Exception
    {
        String path = tmp.newFolder("two").getPath();
        FileOutput out = new FileOutput(path, "error.log");
        out.logEntry(null, "first", null);
        // The pause separates the two outputs' start times, so the second one's file counts as
        // newer.
        Thread.sleep(5);
        // a second output of the same log, as OneClickLogger keeps, writes a newer file
        FileOutput second = new FileOutput(path, "error.log");
        second.logEntry(null, "adapter failed", null);
        String[] names = out.getLogNames();
        // The first output lists the second's file as an older log beside its own current one.
        assertEquals(Arrays.asList("current", second.fileName), Arrays.asList(names));
        // The log name passed in is the file name without its "error.log." prefix.
        assertTrue(format(out, second.fileName.substring("error.log.".length())).contains("adapter failed"));

        // A null name clears the current log, and the output must still accept entries afterwards.
        out.clearLog(null);
        out.logEntry(null, "after clear", null);
        assertTrue(format(out, null).contains("after clear"));
        out.clearAllLogs();
        out.logEntry(null, "after clear all", null);
        assertTrue(format(out, null).contains("after clear all"));
    }

    @Test
    public void closeKeepsTheEntriesAndViewsCloseTheFile() throws Exception
    {
        FileOutput out = new FileOutput(tmp.newFolder("three").getPath(), "event.log");
        out.logEntry(null, "before close", null);
        // After close, further entries are still kept, and both show up in the current log.
        out.close();
        out.logEntry(null, "after close", null);
        String text = format(out, null);
        assertTrue(text, text.contains("before close") && text.contains("after close"));
        // Counting this process's open descriptors works only on Linux; the count must not grow
        // when a view is formatted.
        int open = new File("/proc/self/fd").list().length;
        format(out, null);
        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}
