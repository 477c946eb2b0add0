/*
 * Checks PerfDataLogger's binary output file and its status codes. One test logs two records for
 * columns cpu and mem under one header. It reads the file back through DataInputStream, which
 * reads big-endian, checking ints, fixed-length text fields and doubles in order. The other tests
 * run the class's main in a child JVM with a chosen working directory. They check the per-day file
 * name numbered by run, the file's size, and the NO_OUT_DIR status, which is also checked on an
 * instance whose output directory can't be made.
 */
package com.rendato.util.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PerfDataLoggerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(DataInputStream in, int len) throws Exception
    {
        byte[] b = new byte[len];
        in.readFully(b);
        // ISO-8859-1 maps each byte to one char, so byte and character counts match and the zero
        // bytes survive.
        return new String(b, "ISO-8859-1");
    }

    @Test
    public void headerColumnsAndRecordsReadBack() throws Exception
    {
        File dir = tmp.newFolder("perf");
        PerfDataLogger logger = new PerfDataLogger(dir.getPath(), new String[] {"cpu", "mem"},
            Collections.singletonMap("host", "a"));
        Map<String, Number> data = new HashMap<String, Number>();
        data.put("cpu", 0.5);
        data.put("mem", 42);
        logger.addData(data);
        data.put("cpu", 0.75);
        logger.addData(data);
        logger.stop();
        assertEquals(PerfDataLogger.Status_e.ALL_OK, logger.getStatus());

        // The folder is new and holds only the log file, so its first entry is that file.
        DataInputStream in = new DataInputStream(new FileInputStream(dir.listFiles()[0]));
        assertEquals(0xe7e1e4e6, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(1, in.readInt());
        // 8 and 5 match the byte lengths read next: the header entry "host=a", a zero byte and "0"
        // is 8 bytes, and each column entry is 5.
        assertEquals(8, in.readInt());
        assertEquals(5, in.readInt());
        // The string is split so that Java does not read the zero byte and the digit 0 as one
        // octal escape.
        assertEquals("host=a\0" + "0", text(in, 8));
        assertEquals("cpu\0" + "0mem\0" + "0", text(in, 10));
        for (double cpu : new double[] {0.5, 0.75})
        {
            // Each record starts with a time in seconds, checked to within 60 s of now, followed
            // by cpu and mem as doubles.
            assertEquals(System.currentTimeMillis() / 1000.0, in.readDouble(), 60);
            assertEquals(cpu, in.readDouble(), 0);
            assertEquals(42, in.readDouble(), 0);
        }
        // End of file right after the second record shows nothing else was written.
        assertEquals(-1, in.read());
        in.close();
    }

    private static String runMain(File cwd) throws Exception
    {
        // The child uses the same java and class path, and its working directory is cwd, so main
        // writes under cwd/perf.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), PerfDataLogger.class.getName());
        pb.directory(cwd).redirectErrorStream(true);
        Process p = pb.start();
        // All output is read before waiting, so the child can't block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void mainWritesANumberedFileOfTheDay() throws Exception
    {
        File cwd = tmp.newFolder("run");
        assertTrue(runMain(cwd).contains("PerfDataLogger created: ALL_OK"));
        String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
        File file = new File(cwd, "perf/pdat_" + today + "_1.out");
        // 6 ints, 2 headers of 14 bytes, 4 columns of 7, then 10 records of 5 doubles
        assertEquals(24 + 28 + 28 + 400, Files.size(file.toPath()));
        runMain(cwd);
        // A second run on the same day gets the next number, _2.
        assertTrue(new File(cwd, "perf/pdat_" + today + "_2.out").exists());
    }

    @Test
    public void unwritableDirectoryGivesItsStatus() throws Exception
    {
        // /proc takes no new directory, even for root
        assertTrue(runMain(new File("/proc")).contains("PerfDataLogger created: NO_OUT_DIR"));
        // A regular file as the parent makes the perf directory impossible to create, and addData
        // then reports NO_OUT_DIR.
        File notADir = tmp.newFile("file");
        PerfDataLogger logger = new PerfDataLogger(new File(notADir, "perf").getPath(), new String[] {"cpu"}, null);
        logger.addData(Collections.singletonMap("cpu", 1));
        assertEquals(PerfDataLogger.Status_e.NO_OUT_DIR, logger.getStatus());
    }
}
