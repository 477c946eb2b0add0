/*
 * Runs SQL script files through the mysql command-line client, one child process per script, and
 * turns any failure into a ScriptRunnerException. The constructor fixes the client path under the
 * install directory. Each runScript call resolves the script name against scriptDir and builds the
 * client's arguments: defaults file, user, optional host and port, and a "source" command. It then
 * collects the output and checks the exit value. A non-zero exit raises an exception carrying
 * everything the client printed.
 */
package com.rendato.util.mysql;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import com.rendato.util.install.LaunchProcess;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.SystemUtils;

public class SQLScriptRunner
{
    private File           mySqlInstallDir;
    private File           scriptDir;
    private String         userName;
    private String         password;
    private final boolean  debugOn;
    private File           defaultsFile;
    private File           clientFile;
    private final String   hostName;
    /**
     * A value of 0 or less means no --port option is passed, so the client falls back to its
     * defaults file or built-in port.
     */
    private int            port = -1;

    public SQLScriptRunner(File    mySqlInstallDir,
                           File    scriptDir,
                           File    defaultsFile,
                           String  userName,
                           String  password,
                           boolean debugOn)
    {
        // A null host and port -1 leave out both --host and --port.
        this(mySqlInstallDir, scriptDir, defaultsFile, userName, password, null, -1, debugOn);
    }

    public SQLScriptRunner(File    mySqlInstallDir,
                           File    scriptDir,
                           File    defaultsFile,
                           String  userName,
                           String  password,
                           String  hostName,
                           int     port,
                           boolean debugOn)
    {
        this.mySqlInstallDir = mySqlInstallDir;
        this.scriptDir = scriptDir;
        this.userName = userName;
        this.password = password;
        this.hostName = hostName;
        this.port = port;
        this.debugOn = debugOn;
        this.defaultsFile = defaultsFile;

        // The client path is fixed once here, relative to the install directory, and is not
        // checked for existence. A missing client shows up later as an IOException from starting
        // the process.
        if (SystemUtils.IS_OS_WINDOWS) {
            this.clientFile = new File(mySqlInstallDir, "bin/mysql.exe");
        } else {
            this.clientFile = new File(mySqlInstallDir, "bin/mysql");
        }
    }

    public File getMySqlInstallDir()
    {
        return this.mySqlInstallDir;
    }

    public File getScriptDir()
    {
        return this.scriptDir;
    }

    public void runScripts(String ... scriptNames) throws ScriptRunnerException
    {
        // Scripts run in the order given, and the first failure throws, so later scripts are not
        // run; an empty list does nothing.
        for (String scriptName : scriptNames) {
            runScript(scriptName, false);
        }
    }

    public void runScripts(boolean debug, String ... scriptNames) throws ScriptRunnerException
    {
        for (String scriptName : scriptNames) {
            runScript(scriptName, debug);
        }
    }

    public void runScript(String scriptName) throws ScriptRunnerException
    {
        runScript(scriptName, false);
    }

    public void runScript(String scriptName, boolean debug) throws ScriptRunnerException
    {
        // The per-call flag can only turn debug output on; it cannot silence a runner built with
        // debugOn true.
        boolean localDebugOn = this.debugOn | debug;

        File    scriptFile = new File(scriptDir, scriptName);

        // For example, "C:\db\scripts\init.sql" becomes "C:/db/scripts/init.sql", so the path
        // written into the client's source command uses forward slashes.
        String  scriptPath = FilenameUtils.separatorsToUnix(scriptFile.getPath());

        try {
            // Catching Throwable also catches the ScriptRunnerException thrown below, so callers
            // get that exception wrapped once more with the script path.
            doRunSQLScript(scriptPath, localDebugOn);
        } catch (Throwable e) {
            throw new ScriptRunnerException("Error occurred while running SQL script.\n  Script: " + scriptPath, e);
        }
    }

    private void doRunSQLScript(String  fullPathToSQLScript,
                                boolean debug) throws ScriptRunnerException
    {
        int         sResult = 1; // Used to store the result of the exec

        ArrayList<String>  args = new ArrayList<String>();

        args.add(clientFile.getPath());
        // The mysql client reads --defaults-file only as its first option, so it must stay
        // directly after the client path.
        if (defaultsFile != null) {
            args.add("--defaults-file=" + defaultsFile);
        }
        args.add("-u" + userName);
        if (hostName != null) {
            args.add("--host=" + hostName);
        }
        if (port > 0) {
            args.add("--port=" + port);
        }
        args.add("-e");
        // With -e the client runs just this one source command and exits, so its exit value
        // reflects the script.
        args.add("source " + fullPathToSQLScript);

        String[]  arguments = args.toArray(new String[0]);

        if ( debug )
        {
            System.out.print ( "Executing command: \n     " );
            for ( int i = 0 ; i < arguments.length ; i++ ) {
                // the password is not on the command line, and any "-p" option is masked in print
                System.out.print ( ( arguments[i].startsWith("-p") ? "-p****" : arguments[i] ) + " " );
            }
            System.out.print ( "\n" );
        }

        StringBuilder  stdout = new StringBuilder();
        StringBuffer  stderr = new StringBuffer();
        
        try {
            // The password goes to the client in its environment (MYSQL_PWD), where other users
            // cannot read it as they can the command line.
            ProcessBuilder  builder = new ProcessBuilder(arguments);
            if (password != null) {
                builder.environment().put("MYSQL_PWD", password);
            }
            // Output is collected in full whether or not debug is on, stderr by its own thread
            // while stdout is read here, so the client never blocks on a full pipe.
            Process process = builder.start();

            BufferedReader  stdoutRdr = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader  stderrRdr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            Thread  stderrReader = LaunchProcess.drain(stderrRdr, stderr);

            String line = null;
            while ( (line = stdoutRdr.readLine()) != null ) {
                stdout.append( line + "\n");
            }

            stderrReader.join();
            // The exit value is read only after stderr is fully drained and stdout has hit end of
            // stream.
            sResult = process.waitFor();
            stdoutRdr.close();
            stderrRdr.close();

        } catch (IOException e) {
            throw new ScriptRunnerException("Error occurred while processing SQL Script\n  Script: " +
                                            fullPathToSQLScript, e);
        } catch (InterruptedException e) {
            throw new ScriptRunnerException("Error occurred while waiting for SQL Script to finish\n  Script: " +
                                            fullPathToSQLScript, e);
        }

        // sResult keeps its initial 1 only if an exception was thrown, so reaching here means the
        // client really exited non-zero.
        if (sResult != 0) {
            throw new ScriptRunnerException("Error occurred with SQL Script\n  Script: " + fullPathToSQLScript + "\n" +
                                            "  Stdout:\n" + stdout + "\n" +
                                            "  Stderr:\n" + stderr);
        }
    }
}
