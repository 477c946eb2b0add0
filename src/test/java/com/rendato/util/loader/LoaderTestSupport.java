package com.rendato.util.loader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Test helper: compiles classes, writes jars and files, captures System.err (where the error log
 * writes by default).
 */
public class LoaderTestSupport
{
    /** Compiles pairs of class path ("p/Foo") and source into dir/out; returns that folder. */
    public static File compile(File dir, String... pathAndSource) throws IOException
    {
        File out = new File(dir, "out");
        out.mkdirs();
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(out.getPath());
        for (int i = 0; i < pathAndSource.length; i += 2)
        {
            File f = write(new File(dir, "src/" + pathAndSource[i] + ".java"), pathAndSource[i + 1]);
            args.add(f.getPath());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    /** Writes a jar of pairs of entry name and content (a File to copy, or a String). */
    public static File jar(File jar, Object... nameAndContent) throws IOException
    {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            for (int i = 0; i < nameAndContent.length; i += 2)
            {
                out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                Object c = nameAndContent[i + 1];
                out.write(c instanceof File ? Files.readAllBytes(((File) c).toPath()) : ((String) c).getBytes("UTF-8"));
            }
        }
        return touch(jar);
    }

    public static File write(File f, String text) throws IOException
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return touch(f);
    }

    private static long stamp = System.currentTimeMillis();

    /** Moves the time stamp on, so a rewrite within one clock tick is still seen as a change. */
    public static File touch(File f)
    {
        f.setLastModified(stamp += 10000);
        return f;
    }

    /** Sends System.err to the returned buffer. */
    public static ByteArrayOutputStream captureErr()
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        return err;
    }
}
