package com.rendato.util.corba;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: JacORB's naming service and other programs of the test class path in child
 * processes on loopback, with their output collected.
 */
public class CorbaTestSupport
{
    /** A child JVM whose output lines are collected. */
    public static class Child
    {
        public Process process;
        public final List lines = new ArrayList();

        /** Waits until a line contains the text; false after the time. */
        public boolean await(String text, long millis) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            synchronized (lines)
            {
                while (true)
                {
                    for (int i = 0; i < lines.size(); i++)
                        if (((String) lines.get(i)).contains(text))
                            return true;
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        return false;
                    lines.wait(left);
                }
            }
        }

        public void stop() throws InterruptedException
        {
            process.destroy();
            process.waitFor();
        }
    }

    /** Starts a JVM on the test class path: system properties ("-D..."), main class, arguments. */
    public static Child java(String[] props, String mainClass, String[] args) throws Exception
    {
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        cmd.addAll(Arrays.asList(props));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        final Child child = new Child();
        child.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(child.process.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                        synchronized (child.lines)
                        {
                            child.lines.add(line);
                            child.lines.notifyAll();
                        }
                }
                catch (Exception e)
                {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return child;
    }

    /** Starts JacORB's naming service on 127.0.0.1:port, its data in dir, and waits for it. */
    public static Child startNameServer(int port, File dir) throws Exception
    {
        return startNameServer("127.0.0.1", port, dir);
    }

    /** Starts JacORB's naming service on ip:port, its data in dir, and waits for it. */
    public static Child startNameServer(String ip, int port, File dir) throws Exception
    {
        Child ns = java(new String[] { "-DOAPort=" + port, "-DOAIAddr=" + ip,
            "-Djacorb.naming.db_dir=" + dir.getPath() }, "org.jacorb.naming.NameServer", new String[0]);
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            try
            {
                new Socket(ip, port).close();
                return ns;
            }
            catch (Exception e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The ORB settings of a process on the given loopback address using that naming service. */
    public static Properties orbProps(int nsPort, String ip)
    {
        Properties p = new Properties();
        p.setProperty("ORBInitRef.NameService", "corbaloc::127.0.0.1:" + nsPort + "/NameService");
        p.setProperty("OAIAddr", ip);
        p.setProperty(CORBAHelper.ORB_AGENT_PORT, "" + nsPort);
        return p;
    }

    /** The same settings as system properties for a child JVM. */
    public static String[] orbArgs(int nsPort, String ip)
    {
        Properties p = orbProps(nsPort, ip);
        List args = new ArrayList();
        for (Object key : p.keySet())
            args.add("-D" + key + "=" + p.getProperty((String) key));
        return (String[]) args.toArray(new String[0]);
    }
}
