/*
 * Checks that the error log writes to standard error when it has no output properties, and that
 * the event log falls back to standard error when its output class cannot be found. It also checks
 * debug levels and modules. captureErr swaps System.err for a buffer while the code runs and
 * restores it in a finally block; OneClickLoggerTest uses it as well.
 */
package com.rendato.util.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendato.util.resource.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The logs with no output properties (standard error) and with a bad output class.
 */
public class LogTest
{
    @BeforeClass
    public static void configure()
    {
        // The class does not exist, so the event log must report it and fall back.
        System.setProperty(EventLogProps.OUTPUT_CLASS_PROP, "com.rendato.util.log.NoSuchOutput");
        ResourceManager.addResourceBundle("com.rendato.util.log.LogTestStrings");
    }

    /**
     * The old stream comes back even if the runnable throws, so a failing test cannot leave
     * System.err redirected.
     */
    static String captureErr(Runnable r)
    {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try
        {
            r.run();
        }
        finally
        {
            System.setErr(old);
        }
        return buf.toString();
    }

    @Test
    public void logsGoToStandardError()
    {
        String err = captureErr(() -> {
            ErrorLog.log("disk {0} full", new Object[] {"/var"});
            ErrorLog.log(Log.class, "greeting", new Object[] {"world"});
            EventLog.log("started");
        });
        assertTrue(err, err.contains(" - disk /var full") && err.contains(" - Hello world"));
        // the bad output class is reported and the event log writes to standard error
        assertTrue(err, err.contains("NoSuchOutput - using default") && err.contains(" - started"));
        // The fallback output is StdErrOutput.
        assertTrue(EventLog.getLogOutput() instanceof StdErrOutput);
    }

    @Test
    public void debugModuleAndLevel()
    {
        // the default level is MAXIMUM with every lower flag set
        assertTrue(DebugLog.getDebugLevel() == DebugLog.DEBUG_MAX_VAL && DebugLog.DEBUG_MIN && DebugLog.DEBUG_MOD);
        // The module is added switched on; its entries are expected to show the thread name and
        // the tag NETW.
        DebugLog.addModule("net", null, "network", true);
        // Lowering the level to MOD must clear DEBUG_MAX while DEBUG_MIN and DEBUG_MOD stay set.
        DebugLog.setDebugLevel(DebugLog.DEBUG_MOD_VAL);
        String err = captureErr(() -> DebugLog.log("net", "link up"));
        assertTrue(err, err.contains("(" + Thread.currentThread().getName() + ") (NETW) - link up"));
        assertTrue(DebugLog.debugOn("net") && DebugLog.DEBUG_MIN && DebugLog.DEBUG_MOD && !DebugLog.DEBUG_MAX);
    }

    @Test
    public void removingAModuleSwitchesNoOtherOn()
    {
        // Module state is static, so every module is switched off first and the test starts from a
        // known state.
        DebugLog.setModuleState(DebugLog.ALL_MODULES_NAME, false);
        DebugLog.addModule("disk", null, "disk", false);
        DebugLog.addModule("tmp", null, "temporary", false);
        // Removing one module must not switch on another module or the all-modules flag.
        DebugLog.removeModule("tmp");
        assertFalse(DebugLog.debugOn("disk") || DebugLog.allModulesOn());
    }
}
