/*
 * Static builders for SQLScriptRunner, every one of them with debug turned off. The production
 * builders derive the MySQL directory and the "my-spectrum.cnf" defaults file from one root
 * directory. That root is either passed in or read from the installation's SPECROOT property. The
 * development builders take the MySQL directory, the full script directory and the defaults file
 * as given.
 */
package com.rendato.util.mysql;

import com.rendato.util.environment.InstallEnvironment;
import com.rendato.util.environment.InstallEnvironmentException;

import java.io.File;

public class SQLScriptRunnerFactory
{
    public static final SQLScriptRunner newProductionScriptRunner(File    scriptDir,
                                                                  String  userName,
                                                                  String  password)
        throws InstallEnvironmentException
    {
        InstallEnvironment  ie = InstallEnvironment.getInstance();
    
        // The root comes from the SPECROOT property of the shared InstallEnvironment instance.
        File  specRootDir = new File(ie.getProperty("SPECROOT"));
    
        return newProductionScriptRunner(specRootDir, scriptDir, userName, password);
    }

    public static final SQLScriptRunner newProductionScriptRunner(File    specRootDir,
                                                                  File    scriptDir,
                                                                  String  userName,
                                                                  String  password)
    {
        // For example, a root of "/opt/app" gives "/opt/app/mysql" and
        // "/opt/app/mysql/my-spectrum.cnf".
        File  mySqlDir = new File(specRootDir, "mysql");
    	File  defaultsFile = new File(mySqlDir, "my-spectrum.cnf");

        // The script directory is taken as relative to the root, so "scripts/db" becomes
        // "/opt/app/scripts/db".
        return new SQLScriptRunner(mySqlDir, new File(specRootDir, scriptDir.getPath()), defaultsFile,
                                   userName, password, false);
    }

    public static final SQLScriptRunner newDevelopmentScriptRunner(File   mySqlDir,
                                                                   File   fullScriptDir,
                                                                   File   defaultsFile,
                                                                   String userName,
                                                                   String password)
    {
        // Nothing is resolved here. A null defaultsFile makes the runner leave out
        // --defaults-file.
        return new SQLScriptRunner(mySqlDir, fullScriptDir, defaultsFile, userName, password, false);
    }

    public static final SQLScriptRunner newDevelopmentScriptRunner(File   mySqlDir,
                                                                   File   fullScriptDir,
                                                                   File   defaultsFile,
                                                                   String userName,
                                                                   String password,
                                                                   String hostName,
                                                                   int    port)
    {
        // A null hostName or a port of 0 or less leaves out that option.
        return new SQLScriptRunner(mySqlDir, fullScriptDir, defaultsFile, userName, password, hostName, port, false);
    }

}
