package com.rendato.util.mysql;

import com.rendato.util.install.LaunchProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * DRIVER_NAME and PROTOCOL here repeat the values in Database.
 */
public class MySQLUtils
{
    public static final String DRIVER_NAME = "com.mysql.jdbc.Driver";
    public static final String PROTOCOL = "jdbc:mysql:";

    private static String pathToMysqlEXE = null;
    private static String mysqlDefaultsFile = null;

    /**
     * Method used to return the location of the MySql executable. If the executable does not exist, a null value will be
     * returned.
     *
     * @param installDir
     * @param findDeamon
     * @return The executable or a null value if not found.
     * @throws Throwable
     */
    public static File findMysqlExecutable ( String installDir, boolean findDeamon ) throws Throwable
    {
        File mysqlFile = null;

        String mysqlExc = null;
        String exe = null;
        String mysqld = null;

        // Any os.name containing "win", case ignored, selects Windows file names.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1) {
            exe = ".exe";
            mysqld = "mysqld-nt.exe";
        } else {
            exe = "";
            mysqld = "mysqld";
        }
        String mysql = "mysql"  + exe;

        // The result is always installDir + "/mysql/bin/" + the name, or null when that file does
        // not exist.
        if ( findDeamon)
            mysqlExc = installDir.concat("/mysql/bin/" + mysqld);
        else
            mysqlExc = installDir.concat("/mysql/bin/" + mysql );

        mysqlFile = new File ( mysqlExc );
        if ( !mysqlFile.exists() )
            mysqlFile = null;

        return ( mysqlFile );
    }

    /***
     * The purpose of this method is to execute a given sql script using the underlying MySql client, mysql
     * and a mysql command line argument.
     *
     * @param installDir The install directory for the MySql installation.
     * @param userName The user name to use to execute the script.   The proper MySql permissions are required for
     * the user to execute the given script.
     * @param password      - password associated with the user
     * @param fullPathToSQLScript
     * @param debug           - true to print the MySql command line and the result of the exec
     * @return  1 if the mysql client was not found, otherwise the exit value of the mysql client process
     * as described in java.lang.Process (0 if the script was successfully run)
     * @throws Throwable
    */
    public static int executeSQLScript ( String installDir, String userName, String password,
                                                                    String fullPathToSQLScript, boolean debug ) throws Throwable {

        int sResult = 1; // Used to store the result of the exec

        // Both paths are cached in static fields, so the first installDir that finds a client is
        // used for every later call. A miss leaves them null and is retried next call.
        if ( pathToMysqlEXE == null ){
            File mysqlExeFile = findMysqlExecutable ( installDir, false );
            pathToMysqlEXE = mysqlExeFile != null ? mysqlExeFile.getAbsolutePath() : null;

            // From the executable, get the config file for mysql to ensure mysql is not affected by anything in
            // the user's environment
            if (pathToMysqlEXE != null) {
                // This replaces the last "bin" folder and the file name. For example,
                // "/opt/x/mysql/bin/mysql" gives "/opt/x/mysql/my-spectrum.cnf".
                mysqlDefaultsFile = pathToMysqlEXE.replaceFirst("bin[/\\\\][^/\\\\]*$", "my-spectrum.cnf");
            }
        }

        if ( pathToMysqlEXE != null){
            // The mysql client requires --defaults-file to be the first option. The password
            // goes in the client's environment (MYSQL_PWD), not on its command line.
            String[] arguments = new String[] {
                pathToMysqlEXE,
                    "--defaults-file=" + mysqlDefaultsFile,
                    "-u" + userName,
                    "-e",
                    "source " + fullPathToSQLScript
            };

            if ( debug ) {
                System.out.print ( "Executing command: \n     " );
                for ( int i = 0 ; i < arguments.length ; i++ )
                    // the password is not on the command line, and any "-p" option is masked in print
                    System.out.print ( ( arguments[i].startsWith("-p") ? "-p****" : arguments[i] ) + " " );
                System.out.print ( "\n" );
            }

            ProcessBuilder builder = new ProcessBuilder(arguments);
            if ( password != null )
                builder.environment().put("MYSQL_PWD", password);
            Process process = builder.start();
            // Output is read while the process runs, stderr by its own thread, so the client never
            // blocks on a full pipe; it is printed only in debug mode.
            BufferedReader stdoutRdr = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader stderrRdr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuffer errors = new StringBuffer();
            Thread errorReader = LaunchProcess.drain(stderrRdr, errors);

            String line = null;
            while ( (line = stdoutRdr.readLine()) != null )
                if ( debug )
                    System.out.println ( line );

            errorReader.join();
            sResult =  process.waitFor();
            stdoutRdr.close();
            stderrRdr.close();

            if ( debug ){
                System.out.print ( errors );

                System.out.println ( fullPathToSQLScript + " exitValue: " + sResult );
            }
        }

        return ( sResult );
    }

    /**
     * Cleans a string to be MySql and ANSI SQL friendly.
     * @param origString The string to be cleaned.
     * @return The cleaned string.
     */
    public static String cleanString( String origString )
    {
        // Each ' becomes \' and each \ becomes \\, handled in order of position. For example,
        // a'b\c gives a\'b\\c. Null gives null, and a string with neither character is returned
        // unchanged.
        String workString = origString;

        if ( workString == null )
            return null;

        int quote = workString.indexOf( "'" );
        int slash = workString.indexOf( "\\" );

        if( quote < 0 && slash < 0 )
            return workString;

        int last = -1;
        StringBuffer sb = new StringBuffer();
        while ( quote >= 0 || slash >= 0 )
        {
            // A quote is taken first when no backslash remains or the quote comes earlier.
            if ( slash < 0 || ( quote >= 0 && quote < slash ) )
            {
                sb.append( workString.substring( last + 1, quote ) );
                sb.append( "\\'" );
                last = quote;
            }
            else
            {
                sb.append( workString.substring( last + 1, slash ) );
                sb.append( "\\\\" );
                last = slash;
            }

            quote = workString.indexOf( "'", last + 1 );
            slash = workString.indexOf( "\\", last + 1 );
        }

        sb.append( workString.substring( last + 1 ) );
        return sb.toString();
    }
}
