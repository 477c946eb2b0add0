/*
 * Covers the install helpers against real files and processes in a temporary folder. FileIOApp
 * reads one script and writes its edits to another file. ScriptFileParser then edits that output
 * in place. OtherUtils copies and deletes a directory tree. LaunchProcess runs shell scripts and
 * is checked for exit codes, for the stdout and stderr it keeps for later calls, for a missing
 * program, and for output larger than a pipe holds.
 */
package com.rendato.util.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallFilesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders, so nested names such as src/sub/b.txt work.
     */
    private File write(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private String read(File f) throws Exception
    {
        return Files.readString(f.toPath());
    }

    @Test
    public void fileIOAppAndScriptFileParserWriteTheirEdits() throws Exception
    {
        File in = write("start.sh", "#!/bin/sh\nHOME=/old\nrun  PORT  now\n");
        File out = new File(tmp.getRoot(), "out.sh");
        FileIOApp app = new FileIOApp(in.getPath(), out.getPath());
        assertEquals("/old", app.searchAndReturnValue("HOME="));
        // The expected output shows the edited line rejoined with single spaces: "run  PORT  now"
        // becomes "run 8080 now".
        app.searchAndReplace("PORT", "8080");
        // The new line goes directly after the line holding the token.
        app.appendLineAfterToken("HOME=", "export HOME");
        // Edits go to the output path; the input file is only read.
        app.dumpDataToAppropriateFile();
        assertEquals("#!/bin/sh\nHOME=/old\nexport HOME\nrun 8080 now\n", read(out));

        ScriptFileParser parser = new ScriptFileParser(out.getPath());
        // The token that follows 8080 on its line is returned.
        assertEquals("now", parser.searchAndReturnNextToken("8080"));
        parser.searchAndReplaceLine("HOME=", "HOME=/new");
        // Position 2 becomes the second line, ahead of the replaced HOME line.
        parser.insertLineAt(2, "# set up");
        parser.dumpDataToAppropriateFile();
        assertEquals("#!/bin/sh\n# set up\nHOME=/new\nexport HOME\nrun 8080 now\n", read(out));
    }

    @Test
    public void otherUtilsCopiesAndDeletesATree() throws Exception
    {
        write("src/a.txt", "A");
        write("src/sub/b.txt", "B");
        File dst = new File(tmp.getRoot(), "dst/copy");
        // The parent "dst" does not exist beforehand, so the copy must create it.
        OtherUtils.copyDirectory(new File(tmp.getRoot(), "src"), dst);
        assertEquals("A", read(new File(dst, "a.txt")));
        assertEquals("B", read(new File(dst, "sub/b.txt")));

        // Deleting the copy reports success and leaves the source tree alone.
        assertTrue(OtherUtils.deleteDirectory(dst));
        assertFalse(dst.exists());
        assertTrue(new File(tmp.getRoot(), "src/sub/b.txt").exists());
    }

    @Test
    public void launchProcessReturnsExitCodeAndOutput() throws Exception
    {
        // The script echoes its argument to stdout and a line to stderr, then exits with code 3.
        File script = write("job.sh", "echo \"out $1\"\necho oops >&2\nexit 3\n");
        ArrayList cmd = new ArrayList(List.of("/bin/sh", script.getPath(), "x"));
        // The exit code is returned, and both streams are kept for the static getters below.
        assertEquals(3, LaunchProcess.launchAndGetOutput(cmd));
        assertEquals("out x\n", LaunchProcess.getOutput());
        assertEquals("oops\n", LaunchProcess.getErrorOutput());
        assertEquals(3, LaunchProcess.launchAndWait(cmd));
        // A program that does not exist gives -1.
        assertEquals(-1, LaunchProcess.launchAndWait(new ArrayList(List.of(new File(tmp.getRoot(), "none").getPath()))));
    }

    @Test(timeout = 30000)
    public void launchProcessTakesMuchOutputAndArgumentsWithSpaces() throws Exception
    {
        // 100 kB on each stream, more than a pipe holds
        File script = write("much.sh", "yes e | head -n 50000 >&2\nyes o | head -n 50000\necho \"$1\"\n");
        // "a b" is one list element and must reach the script as one argument.
        ArrayList cmd = new ArrayList(List.of("/bin/sh", script.getPath(), "a b"));
        assertEquals(0, LaunchProcess.launchAndGetOutput(cmd));
        assertEquals(100000, LaunchProcess.getErrorOutput().length());
        assertTrue(LaunchProcess.getOutput().endsWith("o\na b\n"));
        assertEquals(0, LaunchProcess.launchAndWait(cmd));
    }
}
