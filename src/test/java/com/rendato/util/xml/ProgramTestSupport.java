package com.rendato.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a main class of the library as its own program, as the README starts it.
 */
public class ProgramTestSupport
{
    /** The JDK SAX parser for jdom, as every launch sets it. */
    public static final String SAX =
        "-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";

    /**
     * Runs java with the test classpath in dir; the arguments are JVM options, the class and its
     * arguments. Returns stdout and stderr together.
     */
    public static String run(File dir, String... args) throws Exception
    {
        List cmd = new ArrayList(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SAX));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
        }
        return out;
    }
}
