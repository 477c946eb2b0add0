/*
 * Checks that the polled directory and single-file change managers report additions, changes and
 * removals in order. Scans are triggered by calling the scan methods directly after each file
 * edit, rather than waiting. A recorder listener turns each file callback into a string such as
 * "added f.txt", and the list is compared at the end.
 */
package com.rendato.util.loader;

import static com.rendato.util.loader.LoaderTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangeManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records file calls as "added f.txt" and so on. */
    static class Recorder implements DirectoryChangeListener, FileChangeListener
    {
        /**
         * Only file events are recorded, since the directory begin and end callbacks do nothing.
         */
        List<String> events = new ArrayList<String>();
        public void beginDirectoryChange(File d) {}
        public void endDirectoryChange(File d) {}
        public void fileAdded(File f) { events.add("added " + f.getName()); }
        public void fileRemoved(File f) { events.add("removed " + f.getName()); }
        public void fileChanged(File f) { events.add("changed " + f.getName()); }
    }

    @Test
    public void directoryChangesAreReported() throws Exception
    {
        File dir = tmp.newFolder();
        PolledDirectoryChangeManager manager = new PolledDirectoryChangeManager(dir.getPath(), null, 60000);
        Recorder r = new Recorder();
        manager.addDirectoryChangeListener(r);
        // The first scan of the empty folder sets a baseline and reports nothing.
        manager.scanDirectory();
        File f = write(new File(dir, "f.txt"), "one");
        manager.scanDirectory();
        // Rewriting with longer content is what has to produce the "changed" event.
        write(f, "one two");
        manager.scanDirectory();
        f.delete();
        manager.scanDirectory();
        // Exactly three events in order, one for each edit; the baseline scan added none.
        assertEquals(List.of("added f.txt", "changed f.txt", "removed f.txt"), r.events);
    }

    @Test
    public void fileChangesAreReported() throws Exception
    {
        File f = new File(tmp.getRoot(), "g.txt");
        // The file does not exist yet, so the first scan records its absence and the next scan
        // reports it as added.
        FileChangeManager manager = new FileChangeManager(f.getPath(), null, 60000);
        Recorder r = new Recorder();
        manager.addFileChangeListener(r);
        manager.scanFile();
        write(f, "one");
        manager.scanFile();
        write(f, "one two");
        manager.scanFile();
        f.delete();
        manager.scanFile();
        assertEquals(List.of("added g.txt", "changed g.txt", "removed g.txt"), r.events);
    }
}
