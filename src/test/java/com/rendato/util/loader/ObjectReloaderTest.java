/*
 * Checks that ObjectReloader copies a Serializable object into the class of another loader,
 * keeping its field values, array contents included. That loader is the fresh one the manager
 * creates for a jar after its old loader was removed. Calling it twice shows that the reloader can
 * be reused and that each call copies the object's state at that moment. It also checks that its
 * writer thread is a daemon.
 */
package com.rendato.util.loader;

import static com.rendato.util.loader.LoaderTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectReloaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesAnObjectWithAnArrayIntoTheNewLoader() throws Exception
    {
        File out = compile(tmp.newFolder(), "r/Bag", "package r; public class Bag implements java.io.Serializable { public int[] values = {1, 2}; }");
        File jar = jar(tmp.newFile("bag.jar"), "r/Bag.class", new File(out, "r/Bag.class"));
        // The original object is created through the jar's first loader, before that loader is
        // removed.
        Object bag = FileClassLoaderManager.getInstance(jar).loadClass("r.Bag").getConstructor().newInstance();
        // The jar is reloaded: its old loader leaves the manager and a new one takes its place.
        FileClassLoaderManager.removeInstance(jar);
        FileClassLoader newLoader = FileClassLoaderManager.getInstance(jar);
        ObjectReloader reloader = new ObjectReloader(newLoader);
        assertTrue("the writer thread must not keep the JVM alive", reloader.writeThread.isDaemon());

        Object copy = reloader.reloadObject(bag);
        // The copy's class must be defined by the new loader, not the old one.
        assertSame(newLoader, copy.getClass().getClassLoader());
        assertArrayEquals(new int[] {1, 2}, (int[]) copy.getClass().getField("values").get(copy));

        ((int[]) bag.getClass().getField("values").get(bag))[0] = 7;
        // The same reloader is used again after the original array was changed, and the copy must
        // show the new value 7.
        copy = reloader.reloadObject(bag);
        assertArrayEquals(new int[] {7, 2}, (int[]) copy.getClass().getField("values").get(copy));
    }
}
