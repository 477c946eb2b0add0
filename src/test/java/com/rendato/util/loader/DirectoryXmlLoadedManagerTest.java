/*
 * Checks that a directory-watching XML manager hands the elements of a listened-for tag to its
 * listener, along with the loader of the module they came from. The sources are loose XML files
 * and the module.xml entry of jars. An edited file is expected to be reported as a reload with
 * both old and new nodes, and a deleted one as an unload. A malformed file is expected to be
 * reported on System.err and to produce no event. The properties files inside a module jar must
 * feed ResourceManager, and replacing the jar must replace those strings.
 */
package com.rendato.util.loader;

import static com.rendato.util.loader.LoaderTestSupport.*;
import static org.junit.Assert.*;

import com.rendato.util.resource.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DirectoryXmlLoadedManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records each call as "call module names". */
    static class Recorder implements XmlLoadedListener
    {
        List<String> events = new ArrayList<String>();
        static String names(NodeList nodes)
        {
            // Only the first node's name attribute is recorded, and an empty node list gives an
            // empty string.
            return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute("name");
        }
        /**
         * The module names seen in the assertions are the bare file names, such as a.xml and
         * m.jar.
         */
        public void xmlLoaded(String tag, NodeList nodes, FileClassLoader loader) { events.add("loaded " + loader.getModuleName() + " " + names(nodes)); }
        public void xmlReloaded(String tag, NodeList o, FileClassLoader ol, NodeList n, FileClassLoader nl) { events.add("reloaded " + nl.getModuleName() + " " + names(o) + ">" + names(n)); }
        public void xmlUnloaded(String tag, NodeList nodes, FileClassLoader loader) { events.add("unloaded " + loader.getModuleName() + " " + names(nodes)); }
        /**
         * Begin and end calls are not recorded, so the list holds only per-module events.
         */
        public void beginXmlChange() {}
        public void endXmlChange() {}
    }

    @Test
    public void xmlFilesAndModuleJarsReachTheirListeners() throws Exception
    {
        File dir = tmp.newFolder("modules");
        File a = write(new File(dir, "a.xml"), "<module><widget name=\"plain\"/></module>");
        // This file is left unclosed on purpose, so parsing it fails.
        write(new File(dir, "bad.xml"), "<module><widget>");
        jar(new File(dir, "m.jar"), "module.xml", "<module><widget name=\"jarred\"/></module>",
            "mod/text.properties", "mod.greeting=Hello from the jar\n", "mod/old.properties", "mod.old=Old\n");

        ByteArrayOutputStream err = captureErr();
        DirectoryXmlLoadedManager manager = new DirectoryXmlLoadedManager(dir.getPath(), null, 60000);
        Recorder r = new Recorder();
        manager.addXmlLoadedListener(r, "widget");
        manager.scanDirectory();
        assertTrue(r.events.containsAll(List.of("loaded a.xml plain", "loaded m.jar jarred")));
        // Exactly two events show that the malformed file added none.
        assertEquals(2, r.events.size());
        assertTrue(err.toString().contains("Could not parse the XML file bad.xml"));
        // The jar's text.properties entry is readable through ResourceManager right after the
        // scan.
        assertEquals("Hello from the jar", ResourceManager.getString("mod.greeting"));

        r.events.clear();
        write(a, "<module><widget name=\"edited\"/></module>");
        manager.scanDirectory();
        // One reload carries both the old name "plain" and the new "edited".
        assertEquals(List.of("reloaded a.xml plain>edited"), r.events);

        r.events.clear();
        err.reset();
        a.delete();
        manager.scanDirectory();
        assertEquals(List.of("unloaded a.xml edited"), r.events);
        assertEquals(Set.of("m.jar"), manager.getLoadedModules());
        // Unloading a.xml also drops its loader from the shared FileClassLoaderManager.
        assertFalse(FileClassLoaderManager.getManager().getLoadedFiles().contains(a));
        assertEquals("", err.toString());

        // a module that is only asked for is not added
        manager.printXMLDocument("typo.xml", new PrintWriter(new StringWriter()));
        // Asking to print a document that is not in the directory must not register a loader for
        // it.
        assertFalse(FileClassLoaderManager.getManager().getLoadedFiles().contains(new File(dir, "typo.xml")));

        // a module jar replaced by a new file answers its new strings
        File next = jar(tmp.newFile("next.jar"), "module.xml", "<module><widget name=\"jarred\"/></module>",
            "mod/text.properties", "mod.greeting=Hello v2\n");
        // next.jar was touched to a later time when written, so the moved file counts as a change
        // of m.jar.
        Files.move(next.toPath(), new File(dir, "m.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        manager.scanDirectory();
        assertEquals("Hello v2", ResourceManager.getString("mod.greeting"));
        // The new jar has no mod.old, and getString then answers the key itself, so the old jar's
        // strings are gone.
        assertEquals("mod.old", ResourceManager.getString("mod.old"));
    }
}
