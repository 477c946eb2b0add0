package com.rendato.util.mysql;

import com.rendato.util.log.DebugLog;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.log.EventLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A Database class for connecting to MySQL databases. This class handles all
 * of the connecting and disconnecting to the MySQL server.  A lost connection
 * is detected before each read and write and re-established when possible.
 *
 */

public class Database {
    protected static final String DRIVER_NAME = "com.mysql.jdbc.Driver";
    protected static final String PROTOCOL = "jdbc:mysql:";
    private static final String INSERT_INTO_USERS_SUFFIX =
        "'Y','Y','Y','Y','Y','Y','Y','N','N','N','N','Y','Y','Y','Y','N','Y','Y','N','Y','Y','','','','',0,0,0);";

    protected static final String DEFAULT_HOST = "localhost";

    private static final String MYSQL_DATABASE_NAME = "mysql"; // MySQL is only accessible through this database
    private static final int CONNECT_INTERVAL = 10 * 1000; // Max time between connect attempts
    private static final String SQL_SHOW_TABLES = "SHOW TABLES";
    /** System property naming the server account that create() falls back to; root by default. */
    public static final String ADMIN_USER = "com.rendato.mysql.adminUser";
    /** System property holding that account's password; root by default. */
    public static final String ADMIN_PASSWORD = "com.rendato.mysql.adminPassword";

    public static String DEBUG_MODULE_NAME = "MysqlDB";

    static {
        DebugLog.addModule(DEBUG_MODULE_NAME,
                           "MYSQL",
                           "MySQL Base Database class",
                           false);
    }

    private Connection connection = null; // current connection to "driverName"
    private String driverName = null; // name of jdbc driver to use
    private String url = null; // url. Usually PROTOCOL + "//" + host_name
    private String databaseName = null; // name of the database
    private String userName = null; // user name for database
    private String password = null; // password of database
    /**
     * Set once a connection exception has been logged while closed, and reset by connect().
     * Repeated failures during one outage are therefore logged only once.
     */
    private boolean loggedConnectionEx = false;
    /**
     * Becomes true after the first successful connect to a database other than mysql. From then
     * on, reconnect() connects instead of calling create().
     */
    private boolean databaseExists = false;
    private TemporaryDB tempDB;
    /**
     * Maps each open Statement to its DBAccessContext. If the connection drops before
     * closeStatement(), the context can be handed to the temporary database.
     */
    private HashMap contextMap = new HashMap();
    /**
     * Starts at 0, so the first reconnect attempt is never throttled.
     */
    private long lastReconnectTime = 0;
    private Throwable lastConnectEx;
    private boolean useTempDB = false;
    /**
     * Cache of table names, with null meaning not loaded. It is filled once from SHOW TABLES and
     * then kept current only by addTable and removeTable.
     */
    private HashSet tableSet = null;
    private String debugModuleName;
    private String debugLogPrefix = DEBUG_MODULE_NAME;
    protected Exception driverException = null;

    /**
     * Create a MySQL database control object.  This method sets up the driver
     * information for access to the Database.  It does not connect to the
     * database.
     *
     * @param driverName
     *          - name of the SQL driver.
     * @param url
     *          - url of the MySQL server, without the database name.
     * @param userName
     *          - name of the user with access to the MySQL server.
     * @param password
     *          - password associated with this account.
     * @param databaseName
     *          - name of the database to be accessed.
     * @param useTempDB
     *          - if true, temporary database files will be used to log database commands
     *            that could not be executed because the database connection was lost
     * @param debugModuleName
     *          - if non-null, add debug logging info only when this module is turned on
     */
    public Database(String driverName,
                    String url,
                    String userName,
                    String password,
                    String databaseName,
                    boolean useTempDB,
                    String debugModuleName) {

        // Setup the MySQL Driver
        try {
            // A driver that fails to load does not stop construction. The failure is kept in
            // driverException and surfaces later, when the first connect fails.
            Class.forName (driverName).newInstance ();
        } catch (Exception e)  {
            driverException = e; // Save what went wrong

            e.printStackTrace();
        }
    	this.driverName = driverName;
        this.databaseName = databaseName;
        this.url = url;
    	this.userName = userName;
    	this.password = password;
        this.useTempDB = useTempDB;
        this.debugModuleName = debugModuleName;
        if (debugModuleName != null) {
            // For example, a module named "Alarms" gives the prefix "MysqlDB:Alarms".
            debugLogPrefix = DEBUG_MODULE_NAME + ":" + debugModuleName;
        }

        if (useTempDB) {
            tempDB = new TemporaryDB(this, debugModuleName);
        }
    }

    public String getUserName () {
    	return(userName);
    }
    public void setUserName (String _userName) {

        userName = _userName;
    }
    public void setPassword (String _password) {

        password = _password;
    }
    public String getPassword () {
    	return(password);
    }
    public String getDatabaseName () {
    	return(databaseName);
    }


    /**
     * Has the database connection been closed;
     * return: boolean, true on error
     */
    public boolean isClosed() {
        // Besides answering, this probes the server and, on any failure, drops the connection and
        // calls dbConnectionLost(). Callers should expect that side effect.
        boolean connClosed = false;

        if (connection == null) {
            connClosed = true;
        } else {
            try {
                connClosed = connection.isClosed();
                if (!connClosed) {
                    // connection.isClosed() can report an open connection after the server has
                    // gone away, so a trivial query confirms it is really usable.
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("SELECT 1");
                    rs.close();
                    statement.close();
                }
            } catch (Throwable e) {
                if (debugOn()) {
                    log("Database.isClosed: Connection reset due to: \"" + e.getMessage()+"\"... reconnecting");
                    e.printStackTrace();
                }
                connClosed = true;
                connection = null;
                dbConnectionLost();
            }
        }

    	return(connClosed);
    }
    /**
     * Log an SQL exception that prevented a Database method
     * from completing successfully.
     *
     * While the connection stays closed, only the first exception is logged.
     *
     * return: true if the exception is an SQL exception
     */
    public boolean logException(Throwable e) {
        // Non-SQL exceptions are never logged here and give false.
        boolean result = false;

        if (e instanceof SQLException) {
            result = true;

            boolean log = true;
            // An open connection always logs. While closed, only the first exception is logged
            // until connect() succeeds again.
            if (isClosed()) {
                log = !loggedConnectionEx;
                loggedConnectionEx = true;
            }

            if (log) {
                ErrorLog.logException("", e, false);
            }
        }

        return result;
    }
    /**
     * This private method is called by create. It should only be called
     * if the mySQL user does not yet exist.
     */
    private void createUser(String host, String userName, String password, Statement statement) throws Throwable {
        // The query and insert target the "user" table, so the connection must be on the mysql
        // database. No row is added when one already exists for this user and host.
        String command = "SELECT User FROM user WHERE User=? AND Host=?";

        PreparedStatement query = statement.getConnection().prepareStatement(command);
        query.setString(1, userName);
        query.setString(2, host);
        ResultSet rs = query.executeQuery();

		if (!rs.next()) {
            command = "INSERT INTO user VALUES(?,?,PASSWORD(?)," + INSERT_INTO_USERS_SUFFIX;

            PreparedStatement insert = statement.getConnection().prepareStatement(command);
            insert.setString(1, host);
            insert.setString(2, userName);
            insert.setString(3, password);
			insert.executeUpdate();
            insert.close();
		}
        query.close();
    }

    /**
     * Create a new database.
     *
     * This method creates a new database and, if that fails, a user,
     * either of which may already exist.
     *
     * @param dbUserToAdd
     *          - name of MySQL user to create.
     * @param dbPasswordToAdd
     *          - password of user.
     */

    protected void create(String dbUserToAdd, String dbPasswordToAdd) throws Throwable {
        // connect() builds its URL from databaseName, so the name is swapped to mysql for the
        // duration. Because the field then holds this constant, connect() also skips
        // restoreContexts(). The finally block restores the name and leaves the connection null on
        // every path; once the database is made, the last step connects to it.
        String saveDatabaseName = databaseName;
        databaseName = MYSQL_DATABASE_NAME; // MySQL functionality is only available from the mysql database

        try {
            if (debugOn()) {
                log("creating DB: " + saveDatabaseName);
            }

            connect();

            Statement statement = connection.createStatement();

            write(statement, "CREATE DATABASE IF NOT EXISTS " + saveDatabaseName);

            statement.close();
            disconnect();
        } catch (Exception e) {

    		// First, try to create the user and then the database

            try {
                if (debugOn()) {
                    log("DB Create Failed.  Creating user: " + dbUserToAdd);
                }
                // Runs only when creating the database as the configured user failed. A separate
                // connection as the server's administrator (the system properties ADMIN_USER and
                // ADMIN_PASSWORD, root and root by default) adds the user, and then creation is retried.
                Connection tempConnection = DriverManager.getConnection(url + "/" + MYSQL_DATABASE_NAME +
                                                                                "?user=" + System.getProperty(ADMIN_USER, "root") +
                                                                                "&password=" + System.getProperty(ADMIN_PASSWORD, "root"));
                Statement statement = tempConnection.createStatement ();

        		if (dbUserToAdd != null && dbPasswordToAdd != null) {
                    createUser("localhost", dbUserToAdd, dbPasswordToAdd, statement);
        			statement.executeUpdate("FLUSH PRIVILEGES");
                }
        		statement.close();
        		tempConnection.close();
             } catch (Exception eNew) {

                if (debugOn()) {
                    log("User create failed, exiting!");
                    eNew.printStackTrace();
                }
                // When user creation also fails, the original database-creation exception is
                // rethrown, not this one.
                throw e;
            }

            // User creation succeeded: Now, try again to create the database

            try {
                if (debugOn()) {
                    log("User created, retrying to create DB: " + saveDatabaseName);
                }
                connect();

                Statement statement = connection.createStatement();

                write(statement, "CREATE DATABASE IF NOT EXISTS " + saveDatabaseName);
                statement.close();
                disconnect();

            } catch (Exception eNew) {
                connection = null;
                databaseName = saveDatabaseName;
                throw(eNew);
            }
        } finally {
            connection = null;
            databaseName = saveDatabaseName;
        }
        connect();
    }

    /**
     * Destroy an existing database.
     *
     * @param databaseName
     *       name of the database to be dropped from the database management system
     */

    public void destroy (String databaseName) throws Throwable {
        // Same name swap as in create(), so DROP DATABASE runs from the mysql database. The name
        // is restored and the connection closed whether or not the drop succeeds.
        String saveDatabaseName = this.databaseName;
        this.databaseName = MYSQL_DATABASE_NAME; // MySQL functionality is only available from the mysql database
        try {
            connect();
            Statement statement = openStatement();
            write(statement, "DROP DATABASE " + databaseName);
            closeStatement(statement);
        } finally {
            if (connection != null) {
                disconnect();
            }
            this.databaseName = saveDatabaseName;
        }
    }

    /**
     * Connect to the database given driver and database names
     */

    public void open() throws Throwable {
        connect();
    }

    /**
    * Disconnect from the database
    */

    public void close() throws Throwable {
        // Saved contexts are replayed before disconnecting, while a connection can still be made.
        restoreContexts();
        if (connection != null) {
            disconnect();
        }
    }

    /**
     * Create the database if it does not exist
     */

    public void create() throws Throwable {
        create(userName, password);
    }

    public void saveContext(DBAccessContext context) {

        // A context is saved only when a temporary database is enabled, the target is not mysql,
        // and the connection is actually down. restoreContexts() may have cleared tempDB, so it is
        // recreated here.
        if (useTempDB) {
            if (context != null) {
                if (databaseName != MYSQL_DATABASE_NAME) {
                    if (isClosed()) {
                        if (tempDB == null) {
                            tempDB = new TemporaryDB(this,debugModuleName);
                        }
                        tempDB.write(context);
                    }
                }
            }
        }
    }

    private void restoreContexts() {

        if (tempDB != null) {
            TemporaryDB saveTempDB = tempDB;
        	// Until restore() finishes, tempDB stays null. A later saveContext() creates a fresh
        	// one.
        	tempDB = null; // avoid saving failed write commands while in restore
            try {
                // restore() gets its chance even when create() fails, because every error in this
                // block is discarded. The context map is cleared afterwards either way.
                if (isClosed()) {
                    create();
                }
                saveTempDB.restore();
            } catch (Throwable e) {
            }
            contextMap.clear();
        }
    }

    private void saveStatementContext(Statement statement) {

        // Removing the entry ensures a statement's context is saved at most once.
        if (statement != null && isClosed()) {
            DBAccessContext context = (DBAccessContext)contextMap.remove(statement);
            saveContext(context);
        }
    }


    protected void reconnect() throws Throwable {
        reconnect(null);
    }

    /**
     * Attempts are throttled to one per CONNECT_INTERVAL. For example, after an attempt at 5000
     * ms, calls before 15000 ms rethrow the last failure without trying. When a statement is
     * given, its context is saved before any throw.
     */
    private void reconnect(Statement statement) throws Throwable {

        if (isClosed()) {
            if (debugOn()) {
                log("Database.reconnect: connection lost!");
            }
            connection = null;
            long currentTime = System.currentTimeMillis();
            if (lastReconnectTime + CONNECT_INTERVAL > currentTime) {
                saveStatementContext(statement);
                throw((lastConnectEx != null) ? lastConnectEx : new SQLException("SQL connection lost"));
            }
            lastReconnectTime = currentTime;
            try {

                // Until this object has once connected to its database, a lost connection is
                // handled by create(), which also makes the user if needed.
                if (databaseName != MYSQL_DATABASE_NAME && !databaseExists) {
                    if (debugOn()) {
                        log("Trying to create to new DB: " + databaseName);
                    }
                    create();
                } else {
                    if (debugOn()) {
                        log("Trying to reconnect to existing DB: " + databaseName);
                    }
                    connect();
                }

            } catch (Throwable e) {
                lastConnectEx = e;
                saveStatementContext(statement);
                throw e;
            }
        }
    }

    public Statement openStatement() throws Throwable {

        reconnect();
	    return(connection.createStatement());
    }

    /**
     * The context is registered against the statement for later saving. If no statement can be
     * made, the context is saved at once and the error rethrown.
     */
    public Statement openStatement(DBAccessContext context) throws Throwable {

        Statement statement = null;

        try {
            reconnect();
            statement = connection.createStatement();
            if (context != null) {
                contextMap.put(statement, context);
            }
            return statement;
        } catch (Throwable e) {
            saveContext(context);
            throw e;
        }
    }

    public PreparedStatement prepareStatement(String command) throws Throwable {

        reconnect();
	    return(connection.prepareStatement(command));
    }

    public PreparedStatement prepareStatement(String command, int autoKeys) throws Throwable {

        reconnect();
	    return(connection.prepareStatement(command,autoKeys));
    }

    public void closeStatement(Statement statement) throws Throwable {

        if (statement != null) {
       	    // Dropping the context here means a statement closed normally is never replayed.
       	    contextMap.remove(statement);
            statement.close();
        }
    }

    /**
    *  When overridden in derived classes, will be called when a query fails
    * due to a broken MySQL (SQL) connection.
     */
    protected void dbConnectionLost() {
    }

    /**
     * This always rethrows. Only an SQLException that leaves the connection closed also drops the
     * connection, saves the statement's context and calls dbConnectionLost().
     */
    private void processException(Throwable e, Statement statement) throws Throwable {
    	if (e instanceof SQLException) {
    		try {
                if (connection.isClosed()) {
					lastConnectEx = e;
					EventLog.log ("The connection to the SQL server has been lost");
					connection = null;
                    saveStatementContext(statement);
                    dbConnectionLost();
    			}
    		} catch (Throwable tempE) {
    		}
    	}
        throw e;
    }

    /**
     * Method to read from the sql database.
     *
     * @param statement
     *      - database statement
     * @param command
     *      - command to be executed.
     * return: the results of the query.
     */
    public ResultSet read (Statement statement,
    					  String command) throws Throwable {
        if (debugOn()) {
            log("SQL: " + command);
        }
        reconnect();
    	try {
	        return(statement.executeQuery(command));
    	} catch (Throwable e) {
            // Reads pass no statement, so no context is saved for them. The return below is never
            // reached because processException always throws.
            processException(e, null);
    	}
    	return(null);
    }

    public ResultSet read(PreparedStatement statement) throws Throwable {
        if (debugOn()) {
            log("SQL: " + statement);
        }
        reconnect();
        try {
            return (statement.executeQuery());
        } catch (Throwable e) {
            processException(e, null);
        }
        return (null);
    }

    /**
     * Method to write to the sql database.
     *
     * @param statement
     *      - database statement
     * @param command
     *      - command to be executed.
     *
     * returns number of rows affected.
     */
    public int write (Statement statement, String command) throws Throwable {
        if (debugOn()) {
            log("SQL: " + command);
        }
        // Only this write variant passes its statement on, so a context registered through
        // openStatement(context) can be saved on failure.
        reconnect(statement);
        try {
            return(statement.executeUpdate(command));
        } catch (Throwable e) {
    		processException(e, statement);
    	}

    	// Never reached, since processException always throws.
    	return(-3);
    }

    public int write(PreparedStatement statement) throws Throwable {
        // PreparedStatement writes and batches pass no statement, so no context is saved for them.
        reconnect();
        if (debugOn()) {
            log("SQL: " + statement);
        }

        try {
            return(statement.executeUpdate());
        } catch (Throwable e) {
            processException(e, null);
        }
        return(-3);
    }

    /**
     * Method to write a batch of commands to the database
     *
     * @param statement
     *      - database statement
     * returns array of number of rows affected.
     */
    public int[] writeBatch(Statement statement) throws Throwable {
        reconnect();
        if (debugOn()) {
            log("SQL: " + statement);
        }
        try {
            return (statement.executeBatch());
        } catch (Throwable e) {
            processException(e, null);
        }

        return (null);
    }

    /**
     * Adds a single table to the current set of tables for the database.
     */
    public void addTable(String tableName) throws Throwable {
        // Only the cached set changes here; no table is created.
        initTableSet();
        tableSet.add(tableName);
    }

    /**
     * Removes a table from the current set of tables for the database.
     */
    public void removeTable(String tableName) {
        // With no cache loaded this does nothing, and the next load reads the server again.
        if (tableSet != null) {
            tableSet.remove(tableName);
        }
    }
    /*
     * Sets up the tableSet for future queries of table names.
     * Also validates that the database exists if it hasn't already been verified.
     */
    private void initTableSet() throws Throwable {

        if (tableSet == null) {
            // The set is assigned after the query. If the read throws, nothing is cached and the
            // next call reads the server again.
            HashSet tables = new HashSet();

            Statement statement = openStatement();
            
            ResultSet rs = read(statement, SQL_SHOW_TABLES);
            
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            closeStatement(statement);
            tableSet = tables;
        }
    }
    /**
     * Checks to see if a table exists within the database.
     *
     * @param name
     *      - Name of the table,
     *
     * return: true if the table exists and false if it doesn't.
     */
    public boolean tableExists(String name) throws Throwable {

        initTableSet();

        return tableSet.contains(name);
    }

    /**
     * Clears the current table list.  This allows the table list to be refreshed the next time it is queried.
     */
    public void clearTables() {
        tableSet = null;
    }

    // This method returns a list of table names in the connected database
    public String[] getTables() throws Throwable {

        initTableSet();

        // This returns a sorted copy, so callers can change it without touching the cache.
        String[] tables = (String[])tableSet.toArray(new String[tableSet.size()]);

        Arrays.sort(tables);

        return tables;
    }

    /**
     * Connect to the mysql database.
     */
    private void connect() throws Throwable {
        // A non-null connection is reused as is. Use reconnect() when it may have dropped.
        if (connection != null) {
            return;
        }

        try {
            connection = DriverManager.getConnection (url + "/" + databaseName +
                                                                "?user=" + userName +
                                                                "&password=" + password);
            if(debugOn()) {
                EventLog.log ("Successfully opened database " + databaseName);
            }
            loggedConnectionEx = false;
            lastConnectEx = null;
            // Reaching the real database replays any contexts saved while it was unreachable.
            if (databaseName != MYSQL_DATABASE_NAME) {
                databaseExists = true;
            	restoreContexts();
            }
        } catch (Throwable t) {
            throw t;
        }
    }


    /**
     * Disconnect from the mysql database.
     */
    private void disconnect () throws Throwable {
        try {
            connection.close ();
            connection = null; // Clear old connection

            if (debugOn()) {
                EventLog.log ("Successfully closed database " + databaseName);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    private boolean debugOn()
    {
      // Logging needs the global maximum switch, this class's module and, when given, the caller's
      // module.
      return DebugLog.DEBUG_MAX && DebugLog.debugOn(DEBUG_MODULE_NAME) &&
        (debugModuleName == null || DebugLog.debugOn(debugModuleName));
    }

    private void log(String text) {
        DebugLog.log(debugLogPrefix, "(" + debugLogPrefix + ") - " + text);
    }
}
