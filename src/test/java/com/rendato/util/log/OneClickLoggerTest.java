/*
 * Checks that a OneClickLogger got for a class sends an error to the error log, here standard
 * error, with its category, an ERROR tag, the message and its cause. Its debug calls stay silent
 * until a debug module named after the category is added and switched on, and then show the
 * module's tag.
 */
package com.rendato.util.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OneClickLoggerTest
{
    @Test
    public void errorGoesToErrorLogAndDebugFollowsItsModule()
    {
        String category = OneClickLoggerTest.class.getName();
        OneClickLogger logger = OneClickLogger.getLogger(OneClickLoggerTest.class);
        String err = LogTest.captureErr(() -> {
            logger.error("failed", new IllegalStateException("bad state"));
            // No debug module exists yet for this category, so this entry must not appear.
            logger.debug("hidden");
            DebugLog.addModule(category, "OCL", "one click", true);
            logger.debug("shown");
        });
        // The cause is expected on the next line, after "Caused by:".
        assertTrue(err, err.contains("(" + category + ") - (ERROR) - failed\nCaused by: java.lang.IllegalStateException: bad state"));
        assertFalse(err, err.contains("hidden"));
        assertTrue(err, err.contains("(OCL) - (DEBUG) - shown"));
    }
}
