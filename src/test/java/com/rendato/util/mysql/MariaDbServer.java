package com.rendato.util.mysql;

import com.rendato.util.httpd.HttpTestSupport;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * Test helper: a private MariaDB server (Debian's mariadb-server) in a temporary data directory
 * on a loopback port, with a user that has a password. Port, user and password are read from the
 * system properties com.rendato.test.mysql.{port,user,password} when given, else chosen here and
 * set as those properties. A test class holds it as its @ClassRule.
 */
public class MariaDbServer extends ExternalResource
{
    public static final String PORT = "com.rendato.test.mysql.port";
    public static final String USER = "com.rendato.test.mysql.user";
    public static final String PASSWORD = "com.rendato.test.mysql.password";

    private File dir;
    private Process process;

    /** Makes the data directory, starts the server and adds the test user. */
    @Override
    protected void before() throws Exception
    {
        dir = Files.createTempDirectory("mariadb").toFile();
        System.setProperty(PORT, System.getProperty(PORT, "" + HttpTestSupport.freePort()));
        System.setProperty(USER, System.getProperty(USER, "tester"));
        System.setProperty(PASSWORD, System.getProperty(PASSWORD, "pw" + System.nanoTime()));
        Process install = new ProcessBuilder(program("mariadb-install-db"), "--no-defaults",
            "--datadir=" + dir + "/data", "--auth-root-authentication-method=normal")
            .redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
        if (install.waitFor() != 0) {
            throw new IllegalStateException(FileUtils.readFileToString(new File(dir, "install.log"), "UTF-8"));
        }
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        Connection c = DriverManager.getConnection(url() + "/mysql?user=root&password=");
        PreparedStatement create = c.prepareStatement("CREATE USER ?@'%' IDENTIFIED BY ?");
        create.setString(1, user());
        create.setString(2, password());
        create.executeUpdate();
        PreparedStatement grant = c.prepareStatement("GRANT ALL PRIVILEGES ON *.* TO ?@'%'");
        grant.setString(1, user());
        grant.executeUpdate();
        c.close();
    }

    public static int port()
    {
        return Integer.getInteger(PORT);
    }

    public static String user()
    {
        return System.getProperty(USER);
    }

    public static String password()
    {
        return System.getProperty(PASSWORD);
    }

    /** The server URL without a database, as Database takes it. */
    public static String url()
    {
        return Database.PROTOCOL + "//127.0.0.1:" + port();
    }

    /** A Database on the test server with the test user. */
    public static Database database(String name, boolean useTempDB)
    {
        return new Database(Database.DRIVER_NAME, url(), user(), password(), name, useTempDB, null);
    }

    /** Path of an installed program, looked up in PATH, /usr/sbin and /usr/bin. */
    public static String program(String name)
    {
        String path = System.getenv("PATH") + File.pathSeparator + "/usr/sbin" + File.pathSeparator + "/usr/bin";
        for (String d : path.split(File.pathSeparator)) {
            if (new File(d, name).canExecute()) {
                return new File(d, name).getPath();
            }
        }
        throw new IllegalStateException(name + " not found: install mariadb-server and mariadb-client");
    }

    /** Starts the server on the data directory and waits until it takes connections. */
    public void start() throws Exception
    {
        process = new ProcessBuilder(program("mariadbd"), "--no-defaults", "--datadir=" + dir + "/data",
            "--user=root", "--port=" + port(), "--bind-address=127.0.0.1", "--socket=" + dir + "/s.sock",
            "--skip-name-resolve").redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", port()).close();
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException(FileUtils.readFileToString(new File(dir, "server.log"), "UTF-8"));
                }
            }
        }
    }

    /** Stops the server; the data directory stays for a restart. */
    public void stop() throws Exception
    {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    /** Stops the server and removes its data directory. */
    @Override
    protected void after()
    {
        try {
            stop();
            FileUtils.deleteDirectory(dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
