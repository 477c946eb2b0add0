/*
 * Checks that a directory-watching class manager reports the classes it finds, in loose class
 * files and in jars, to a listener registered for an interface, and that it reports later changes.
 * Each scanDirectory call is expected to wrap its events in one begin and one end call. Rewriting
 * a jar is expected to give a reload, and deleting it an unload. A broken class file is expected
 * to load once it is mended. The static FileClassLoaderManager must resolve classes by name from
 * added directories. Every class is compiled with the system compiler into a temporary folder, and
 * LoaderTestSupport.touch moves each written file's time stamp on, so every rewrite counts as a
 * change.
 */
package com.rendato.util.loader;

import static com.rendato.util.loader.LoaderTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryClassLoadedManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the calls it gets, one string each. */
    static class Recorder implements ClassLoadedListener
    {
        /**
         * Holds the calls in the order they arrive, so tests can compare whole sequences or check
         * the first and last entries.
         */
        List<String> events = new ArrayList<String>();
        public void beginClassChange() { events.add("begin"); }
        public void endClassChange() { events.add("end"); }
        public void classLoaded(Class c) { events.add("loaded " + c.getName()); }
        /**
         * The appended boolean is o != n, so "reloaded p.Footrue" means the reload handed over a
         * Class object distinct from the old one.
         */
        public void classReloaded(Class o, Class n) { events.add("reloaded " + n.getName() + (o != n)); }
        public void classUnloaded(Class c) { events.add("unloaded " + c.getName()); }
    }

    @Test
    public void jarAndClassFileAreLoadedReloadedAndUnloaded() throws Exception
    {
        // Both classes implement Runnable, the interface the listener is registered for below; Foo
        // sits in package p and Bar in the default package.
        File out = compile(tmp.newFolder(), "p/Foo", "package p; public class Foo implements Runnable { public void run() {} }",
            "Bar", "public class Bar implements Runnable { public void run() {} }");
        File dir = tmp.newFolder("classes");
        // Foo is reachable only through the jar and Bar only as a loose class file, so both kinds
        // of module are covered.
        File jar = jar(new File(dir, "lib.jar"), "p/Foo.class", new File(out, "p/Foo.class"));
        Files.copy(new File(out, "Bar.class").toPath(), new File(dir, "Bar.class").toPath());

        // The buffer is checked after the three scans to prove that none of them wrote an error.
        ByteArrayOutputStream err = captureErr();
        // Nothing is scanned until scanDirectory is called, so each step below triggers its scan
        // by hand.
        DirectoryClassLoadedManager manager = new DirectoryClassLoadedManager(dir.getPath(), null, 60000);
        Recorder r = new Recorder();
        manager.addClassLoadedListener(r, Runnable.class);
        manager.scanDirectory();
        assertEquals("begin", r.events.get(0));
        // containsAll is used because the test does not fix the order in which the two modules are
        // visited.
        assertTrue(r.events.containsAll(List.of("loaded p.Foo", "loaded Bar")));
        assertEquals("end", r.events.get(r.events.size() - 1));

        r.events.clear();
        // The jar is rewritten with the same class plus an extra entry, and jar() touches it to a
        // later time, so the next scan treats it as changed.
        jar(jar, "p/Foo.class", new File(out, "p/Foo.class"), "readme.txt", "version 2");
        manager.scanDirectory();
        assertEquals(List.of("begin", "reloaded p.Footrue", "end"), r.events);

        r.events.clear();
        // Only Foo's module goes away; Bar.class is untouched and must produce no event.
        jar.delete();
        manager.scanDirectory();
        assertEquals(List.of("begin", "unloaded p.Foo", "end"), r.events);
        assertEquals("", err.toString());

        // a class whose loader has no file names no module
        manager.addClass("NoFile", new FileClassLoader(null) { protected byte[] loadClassData(String n) { return null; } });
        // Only the loose class file is left as a module once lib.jar has been unloaded.
        assertEquals(Set.of("Bar.class"), manager.getLoadedModules());
    }

    @Test
    public void aClassFileThatFailedToLoadIsLoadedWhenItIsMended() throws Exception
    {
        File out = compile(tmp.newFolder(), "Fix", "public class Fix implements Runnable { public void run() {} }");
        File dir = tmp.newFolder("classes");
        // Fix.class first holds plain text, so the first scan cannot define a class from it.
        File fix = write(new File(dir, "Fix.class"), "not a class yet");

        // The failure of the first scan goes into this buffer, which is never checked.
        captureErr();
        DirectoryClassLoadedManager manager = new DirectoryClassLoadedManager(dir.getPath(), null, 60000);
        Recorder r = new Recorder();
        manager.addClassLoadedListener(r, Runnable.class);
        manager.scanDirectory();
        // Clearing here leaves only the events of the scan after the repair.
        r.events.clear();
        // Copying over the text file alone could land within the same clock tick; touch gives it a
        // later stamp, so the scan sees a change.
        touch(Files.copy(new File(out, "Fix.class").toPath(), fix.toPath(), StandardCopyOption.REPLACE_EXISTING).toFile());
        manager.scanDirectory();
        // Fix counts as newly loaded, not reloaded, because the earlier attempt never produced a
        // class.
        assertEquals(List.of("begin", "loaded Fix", "end"), r.events);
    }

    @Test
    public void forNameFindsAClassOfAJarInALoaderDirectory() throws Exception
    {
        File out = compile(tmp.newFolder(), "q/Baz", "package q; public class Baz {}");
        File dir = tmp.newFolder("lib");
        File jar = jar(new File(dir, "baz.jar"), "q/Baz.class", new File(out, "q/Baz.class"));
        // The directory is registered with the static manager, so it stays known to every later
        // lookup in the same JVM.
        FileClassLoaderManager.addDirectory(dir.getPath());

        Class c = FileClassLoaderManager.forName("q.Baz");
        assertEquals(jar, ((FileClassLoader) c.getClassLoader()).getFile());
        // getClassList is keyed by the jar's path and lists the class names found in it.
        assertEquals(List.of("q.Baz"), FileClassLoaderManager.getManager().getClassList(jar.getPath()));

        // a class of a package, in a class file of its own
        File qux = new File(dir, "Qux.class");
        // Qux belongs to package q, yet its class file lies at the top of the directory rather
        // than under q/, and it appears only after addDirectory was called.
        Files.copy(compile(tmp.newFolder(), "q/Qux", "package q; public class Qux {}").toPath().resolve("q/Qux.class"), qux.toPath());
        assertEquals(qux, ((FileClassLoader) FileClassLoaderManager.forName("q.Qux").getClassLoader()).getFile());
    }

    @Test
    public void aClassFileServesOnlyItsOwnClass() throws Exception
    {
        File plain = tmp.newFolder("plain");
        // The plain folder holds a default-package Twin, and twinlib holds a jar with r.Twin, so
        // the two share a simple name.
        Files.copy(compile(tmp.newFolder(), "Twin", "public class Twin {}").toPath().resolve("Twin.class"), new File(plain, "Twin.class").toPath());
        File lib = tmp.newFolder("twinlib");
        File jar = jar(new File(lib, "twin.jar"), "r/Twin.class", new File(compile(tmp.newFolder(), "r/Twin", "package r; public class Twin {}"), "r/Twin.class"));
        FileClassLoaderManager.addDirectory(plain.getPath());
        FileClassLoaderManager.addDirectory(lib.getPath());

        assertEquals("Twin", FileClassLoaderManager.forName("Twin").getName());
        // r.Twin must come from the jar, not from plain/Twin.class, even though the simple names
        // match.
        assertEquals(jar, ((FileClassLoader) FileClassLoaderManager.forName("r.Twin").getClassLoader()).getFile());
    }
}
