/*
 * Runs SQL scripts through the installed mysql client via SQLScriptRunnerFactory and MySQLUtils,
 * with SPECROOT pointing at a temporary install tree. The tree holds a wrapper at mysql/bin/mysql
 * that logs each command line and then runs the real client, an option file giving the test
 * server's host and port, and the scripts folder. The test checks that the factory refuses to work
 * without SPECROOT, that a script creates a database, that a missing script throws, that large
 * output completes, and that the password never appears on a command line.
 */
package com.rendato.util.mysql;

import static org.junit.Assert.*;

import com.rendato.util.environment.InstallEnvironmentException;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLScriptRunnerTest
{
    @ClassRule
    public static MariaDbServer server = new MariaDbServer();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void scriptsRunThroughTheMysqlClient() throws Throwable
    {
        // The first check needs SPECROOT to be absent, so the test runs only when the environment
        // does not set it.
        Assume.assumeTrue(System.getenv("SPECROOT") == null);
        File scripts = new File("scripts");
        try {
            SQLScriptRunnerFactory.newProductionScriptRunner(scripts, MariaDbServer.user(), MariaDbServer.password());
            fail("no SPECROOT, yet a runner");
        } catch (InstallEnvironmentException expected) {
        }

        File root = tmp.newFolder("robin", "specroot");
        new File(root, "mysql/bin").mkdirs();
        // the client, started through a script that notes its command line
        File client = new File(root, "mysql/bin/mysql");
        File commandLines = new File(root, "commands.txt");
        // The wrapper appends its arguments to commands.txt and then execs the real client with
        // the same arguments, so the final checks can read every command line used.
        FileUtils.writeStringToFile(client, "#!/bin/sh\necho \"$@\" >> " + commandLines + "\nexec "
                                    + MariaDbServer.program("mysql") + " \"$@\"\n", "UTF-8");
        client.setExecutable(true);
        // The option file supplies the client's host and port, since the runner gets only user,
        // password and script.
        FileUtils.writeStringToFile(new File(root, "mysql/my-spectrum.cnf"),
                                    "[client]\nhost=127.0.0.1\nport=" + MariaDbServer.port() + "\n", "UTF-8");
        File script = new File(root, "scripts/make.sql");
        FileUtils.writeStringToFile(script, "CREATE DATABASE IF NOT EXISTS scripted;\n"
                                    + "CREATE TABLE IF NOT EXISTS scripted.made (id INT PRIMARY KEY);\n", "UTF-8");
        // SPECROOT is set only after the refused call, so the same factory call now succeeds.
        System.setProperty("SPECROOT", root.getPath());

        SQLScriptRunner runner =
            SQLScriptRunnerFactory.newProductionScriptRunner(scripts, MariaDbServer.user(), MariaDbServer.password());
        runner.runScript("make.sql");
        // The runner was given the relative path scripts, yet make.sql is found under SPECROOT's
        // scripts folder.
        assertArrayEquals(new String[] {"made"}, MariaDbServer.database("scripted", false).getTables());
        try {
            runner.runScript("missing.sql");
            fail("a missing script ran");
        } catch (ScriptRunnerException expected) {
        }
        // executeSQLScript takes the root and the script's full path and returns 0 for a script
        // that ran.
        assertEquals(0, MySQLUtils.executeSQLScript(root.getPath(), MariaDbServer.user(), MariaDbServer.password(),
                                                    script.getPath(), false));
        // output beyond the pipe's buffer
        File big = new File(root, "scripts/big.sql");
        // The selected value is 200000 characters, more than a pipe buffer holds, so the run must
        // read the client's output while it runs; the 60 s timeout turns a hang into a failure.
        FileUtils.writeStringToFile(big, "SELECT REPEAT('x', 200000);\n", "UTF-8");
        runner.runScript("big.sql");
        assertEquals(0, MySQLUtils.executeSQLScript(root.getPath(), MariaDbServer.user(), MariaDbServer.password(),
                                                    big.getPath(), false));
        String commands = FileUtils.readFileToString(commandLines, "UTF-8");
        // "-e source" shows that scripts are passed to the client as a source command.
        assertTrue(commands, commands.contains("-e source"));
        // No logged command line may contain the password.
        assertFalse(commands, commands.contains(MariaDbServer.password()));
    }
}
