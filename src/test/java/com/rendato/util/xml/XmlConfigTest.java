/*
 * Each test starts from a settings.xml of five tags written by write, an XmlConfig over it started
 * in setUp, and a listener that records each change as "tag:old->new". waitForChange takes those
 * records off the shared list in order, so a test can assert each change the config reports. The
 * tests cover typed getters, change reports for a disk edit and a save, rapid saves during
 * polling, getters during a reread, and a refused bad value.
 */
package com.rendato.util.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;
    private XmlConfig config;
    /**
     * Filled by the listener on whatever thread the config reports from and emptied by
     * waitForChange; both sides synchronize on the list itself.
     */
    private final List changes = new ArrayList();

    @Before
    public void setUp() throws Exception
    {
        file = tmp.newFile("settings.xml");
        write("5");
        config = new XmlConfig(file.getPath(), null, 50);
        config.addConfigChangeListener(new ConfigChangeListener()
        {
            public void beginConfigChange() {}
            public void endConfigChange() {}
            public void configChanged(String tag, Object oldVal, Object newVal)
            {
                synchronized (changes)
                {
                    changes.add(tag + ":" + oldVal + "->" + newVal);
                }
            }
        });
        config.start();
    }

    @After
    public void tearDown()
    {
        config.stopPolling();
    }

    private void write(String count) throws Exception
    {
        Files.writeString(file.toPath(), "<settings>\n"
            + "  <count type=\"java.lang.Integer\">" + count + "</count>\n"
            + "  <on type=\"java.lang.Boolean\">true</on>\n"
            + "  <ports type=\"java.lang.Integer[]\" delim=\";\">1;2;3</ports>\n"
            + "  <name>main</name>\n"
            + "  <secret no-display=\"yes\">x</secret>\n"
            + "</settings>\n");
    }

    /**
     * Removes the oldest recorded change, trying 100 times at 50 ms, so about five seconds. It
     * returns null on timeout so the caller's assertEquals fails.
     */
    private String waitForChange() throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            synchronized (changes)
            {
                if (!changes.isEmpty())
                {
                    return (String) changes.remove(0);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void typedGettersArraysAndNoDisplay()
    {
        assertEquals(5, config.getInteger("count", 0));
        // count is typed Integer, so getLong gives back the default 9 rather than converting 5.
        assertEquals(9L, config.getLong("count", 9L));
        assertEquals(7, config.getInteger("missing", 7));
        assertTrue(config.getBoolean("on", false));
        assertEquals("main", config.getString("name", null));
        assertArrayEquals(new Integer[] {1, 2, 3}, (Object[]) config.getObject("ports"));
        // The array is turned back into text with the tag's own delimiter, ";".
        assertEquals("1;2;3", config.configValueToString("ports"));
        String[] shown = config.getDisplayableConfigTags();
        Arrays.sort(shown);
        // secret, marked no-display, is left out of the displayable tags, but getAllConfigTags
        // still returns all five.
        assertEquals("[count, name, on, ports]", Arrays.toString(shown));
        assertEquals(5, config.getAllConfigTags().length);
    }

    @Test
    public void listenerIsToldOldAndNewValueOnDiskEditAndOnSave() throws Throwable
    {
        write("6");
        // Moving the modification time 2 s ahead makes the rewrite look newer even where the file
        // system's timestamps are too coarse to tell it from the write in setUp.
        file.setLastModified(file.lastModified() + 2000);
        assertEquals("count:5->6", waitForChange());

        // modifyValues takes parallel lists of tag names and string values; the listener must
        // report 6->8 and the file must hold the 8.
        config.modifyValues(new ArrayList(List.of("count")), new ArrayList(List.of("8")), Locale.US);
        assertEquals("count:6->8", waitForChange());
        assertEquals(8, config.getInteger("count", 0));
        assertTrue(Files.readString(file.toPath()).contains(">8</count>"));
    }

    @Test(timeout = 30000)
    public void savesThatMeetAPollAllAnswer() throws Throwable
    {
        // With the poll interval at 1, rereads run alongside 290 saves of the values 10 to 299,
        // and the last value must win.
        config.setPollInterval(1);
        for (int i = 10; i < 300; i++)
        {
            // a save stamped in the same millisecond as the last one is not newer, so not written
            Thread.sleep(1);
            config.modifyValues(new ArrayList(List.of("count")), new ArrayList(List.of("" + i)), Locale.US);
        }
        assertEquals(299, config.getInteger("count", 0));
    }

    @Test
    public void aGetterDuringARereadStillFindsTheSetting() throws Exception
    {
        config.stopPolling();
        final AtomicBoolean missed = new AtomicBoolean();
        // -1 is returned only if count is missing at some moment, since the file values written
        // below run from 0 to 399.
        Thread reader = new Thread(() -> {
            while (!Thread.interrupted())
            {
                if (config.getInteger("count", -1) == -1)
                {
                    missed.set(true);
                }
            }
        });
        reader.start();
        // Rewrites and rereads up to 400 times, stopping early once the reader has seen a miss.
        for (int i = 0; i < 400 && !missed.get(); i++)
        {
            write("" + i);
            config.readFile();
        }
        reader.interrupt();
        reader.join();
        assertFalse(missed.get());
    }

    @Test
    public void badValueIsRefusedAndTheFileIsLeftAlone() throws Throwable
    {
        String before = Files.readString(file.toPath());
        try
        {
            // many is not an Integer, so modifyValues throws; both the file text and the in-memory
            // value 5 must stay unchanged.
            config.modifyValues(new ArrayList(List.of("count")), new ArrayList(List.of("many")), Locale.US);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("The value \"many\" is not valid for the setting count.", e.getMessage());
        }
        assertEquals(before, Files.readString(file.toPath()));
        assertEquals(5, config.getInteger("count", 0));
    }
}
