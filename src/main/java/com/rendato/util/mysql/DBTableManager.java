package com.rendato.util.mysql;

import com.rendato.util.log.DebugLog;

import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The DBTableManager is a support class for database classes.
 * It handles creating, deleting and examining tables in the database.
 *
 */
public class DBTableManager {
  /**
   * String separator for appending a timestamp to a key table name
   */
  public static final String TABLE_SEP = "_";


  /**
   * Set purgable table granularity to 1 week
   */
  public static final int WEEKLY = 1;

  /**
   * Set purgable table granularity to 1 month
   */
  public static final int MONTHLY = 2;

  /**
   * The default number of weeks purgable tables are retained.
   */
  public static final int DEFAULT_MAX_WEEKS = 24;

  /**
   * constant for extracting a week old timestamp
   */
  private static final long MILLIS_IN_A_WEEK = 7 * 24 * 60 * 60 * 1000L;

  /**
   * constant for extracting a 28 day old timestamps
   */
  private static final long MILLIS_IN_A_MONTH =
    MILLIS_IN_A_WEEK * 4;

  /**
   * defaults to 28 day old timestamps
   */
  private static final long DEFAULT_TABLE_GRANULARITY = MILLIS_IN_A_MONTH;

  /** The tableSchema field<br>
   * Table create schema array
   */
  private String[] tableSchema;

  /** The tableNames field<br>
   * List of expected table names array
   */
  private String[] tableNames;

  /** The potentially purgable tables field.<br>
   * List of expected table names array.  Array matches length of tableNames,
   * but only entries corresponding to tableNames indices that are purgable
   * will be filled in.
   */
  private PurgableTable[][] purgableTables;

  /**
   * The indices of all purgable tables.
   */
  private int[] purgableTableIndices;

  /**
   * The current purgable table time.
   */
  private long currentTableTime = -1;

  /**
   * The database associated with the table.
   */
  private Database db;

  /**
   * The length of time a table will contain data.
   */
  private long purgableTableGranularity = DEFAULT_TABLE_GRANULARITY;

  /**
   * The length of time old tables should be retained (dropped after this
   * amount of time has past since the table granularity period).  A value of
   * zero or less means never drop any tables.
   */
  private long maxLoggingPeriod = MILLIS_IN_A_WEEK * DEFAULT_MAX_WEEKS;

  /**
   * The module name for determining whether debugging is on.
   */
  private String debugModuleName;
  
  /**
   * Constructs a table manager with the given information.
   * @param tableSchema String array of SQL statements
   *      for table names
   * @param tableNames String array of table names
   * @param purgableTableIndices The indices of all purgable tables
   * @param db The database associated with the table
   * @param debugModuleName The identifier for the debug module.
   */
  public DBTableManager(String[] tableSchema, 
      String[] tableNames, int[] purgableTableIndices, 
      Database db, String debugModuleName) {

    this.tableSchema = tableSchema;
    this.tableNames = tableNames;
    this.debugModuleName = debugModuleName;
    this.purgableTableIndices = purgableTableIndices;
    this.db = db;
    this.purgableTables = new PurgableTable[tableNames.length][];
  }

  /**
   * Set how long purgable tables should hold data. The default is four weeks
   *   (i.e. one month tables).
   *
   * @param granularity  WEEKLY for one week tables, otherwise one month tables
   */
  public void setPurgableTableGranularity(int granularity) {
    if (granularity == WEEKLY) {
      purgableTableGranularity = MILLIS_IN_A_WEEK;
    }
    else {
      purgableTableGranularity = MILLIS_IN_A_MONTH;
    }
  }

  /**
   * Sets how long old table data should be retained. A value of zero or less
   * means retain old tables forever. The default retention period is 24 weeks.
   *
   * @param numWeeks  the number of weeks to retain purgable tables
   */
  public void setMaxLoggingPeriod(int numWeeks) {
    this.maxLoggingPeriod = numWeeks * MILLIS_IN_A_WEEK;
  }

  /**
   * Based on the index and time, create an SQL statement to create the table.
   *
   * @param tableIndex  the index for the table
   * @param time  the timestamp to assign to the table name, or zero for
   *   none
   * @param statement  the statement to use to create the table
   * @return the table name, possibly with a timestamp
   */
  private String createTable(int tableIndex, long time, Statement statement)
      throws Throwable {
    String createSchema = tableSchema[tableIndex];
    String tableName = tableNames[tableIndex];
    if (time > 0) {
      createSchema =
          MessageFormat.format(tableSchema[tableIndex], Long.toString(time));
      tableName = tableNames[tableIndex] + TABLE_SEP + time;
    }
    if (debugOn()) log("SQL: " + createSchema);
    statement.addBatch(createSchema);
    db.addTable(tableName);
    return tableName;
  }

  private boolean isPurgableTableIndex(int index) {
    boolean result = false;
    for (int i=0; i < purgableTableIndices.length; i++) {
      if (index == purgableTableIndices[i]) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Creates the non-purgable tables if they don't already exist.
   */
  public void createTables()
      throws Throwable {
    Statement statement = null;
    currentTableTime = -1;
    Arrays.fill(purgableTables, null);

    db.clearTables();
    // Get list of tables already in the database
    String[] tableArray = db.getTables();
    List tableList = Arrays.asList(tableArray);

    for (int i = 0; i < tableNames.length; i++) {
      // Add table names not already in db to batch
      if (!isPurgableTableIndex(i)) {
        if (!tableList.contains(tableNames[i])) {
          if (statement == null) statement = db.openStatement();
          createTable(i, 0, statement);
        }
      }
    }

    if (statement != null) {
      try {
        db.writeBatch(statement);
      }
      finally {
        db.closeStatement(statement);
      }
    }
  }


  /**
   * Returns the purgable table time associated with the given table name.
   *   
   * @param tableName the given table name
   * @return  the time parsed from the table name
   */
  public long extractTableTime(String tableName) {
    int sepIndex = tableName.lastIndexOf(TABLE_SEP);
    return Long.parseLong(tableName.substring(sepIndex + 1));
  }

  /**
   * Returns true if the table name is the base name of the given table index,
   * the separator and a time, as createTable names a purgable table.
   */
  private boolean isPurgableTableName(String tableName, int tableIndex) {
    return tableName.matches(Pattern.quote(tableNames[tableIndex] + TABLE_SEP) + "[0-9]+");
  }

  /**
   * Returns all purgable tables for the given table index.
   * The array is sorted from oldest to newest table time.
   *
   * @param tableIndex  the table index
   * @return list of purgable tables.
   */
  public PurgableTable[] getAllPurgableTables(int tableIndex) 
    throws Throwable {
    return getAllPurgableTables(tableIndex, null);
  }
  
  /**
   * Returns all purgable tables for the given table index.
   * The array is sorted from oldest to newest table time.
   *
   * @param tableIndex  the table index
   * @param tables list of all tables, or null if it should be fetched.
   * @return list of purgable tables.
   */
  private PurgableTable[] getAllPurgableTables(int tableIndex, String[] tables) 
    throws Throwable {
    PurgableTable[] tableArray = purgableTables[tableIndex];
    if (tableArray != null) return tableArray;

    if (tables == null) tables = db.getTables();
    ArrayList tableList = new ArrayList(tables.length);

    for (int i = 0; i < tables.length; i++) {
      if (isPurgableTableName(tables[i], tableIndex)) {
        long startTime = extractTableTime(tables[i]);
        long endTime = Long.MAX_VALUE;
        if (((i + 1) < tables.length) &&
            isPurgableTableName(tables[i + 1], tableIndex)) {
          endTime = extractTableTime(tables[i + 1]) - 1;
        }
        tableList.add(new PurgableTable(tables[i], startTime, endTime,
                                        tableList.size()));
      }
    }
    tableArray = new PurgableTable[tableList.size()];
    tableArray = (PurgableTable[]) tableList.toArray(tableArray);
    Arrays.sort(tableArray);
    purgableTables[tableIndex] = tableArray;
    return tableArray;
  }

  /**
   * Returns the earliest purgable table time for the given table index.
   *
   * @param tableIndex  the table index
   * @return  the earliest purgable table time as epoch milliseconds
   */
  public long getEarliestPurgableTableTime(int tableIndex) throws Throwable {
    PurgableTable[] tableArray = getAllPurgableTables(tableIndex);
    long time = 0;
    if (tableArray.length > 0)
      time = tableArray[0].getStartTime();
    return time;
  }

  /**
   * Searches the given purgable tables array and returns the tables whose
   * time range lies partially or entirely within the given start and end
   * times.
   *
   * @param purgableTables  the list of purgable tables
   * @param startDateTime  the search start time as epoch millisecond or zero
   * @param endDateTime  the search end time as epoch millisecond or zero
   * @return  purgable table list matching the search criteria
   */
  public PurgableTable[] getPurgableTableRange(PurgableTable[] purgableTables,
      long startDateTime, long endDateTime) {
    if (endDateTime <= 0) {
      endDateTime = Long.MAX_VALUE;
    }

    ArrayList tableList = new ArrayList(purgableTables.length);
    for (int i = 0; i < purgableTables.length; i++) {
      if ((purgableTables[i].getStartTime() <= endDateTime) &&
          (purgableTables[i].getEndTime() >= startDateTime)) {
        tableList.add(purgableTables[i]);
      }
    }
    PurgableTable[] tableArray = new PurgableTable[tableList.size()];
    return (PurgableTable[]) tableList.toArray(tableArray);
  }

  /**
   * Returns the purgable table that times falls between in the given list.
   *
   * @param purgableTables  the list of tables to search through
   * @param time  the time to match as an epoch millisecond
   * @return  the purgable table that matches the given time or null
   */
  public PurgableTable findTableByTime(PurgableTable[] purgableTables,
                                       long time) {
    PurgableTable retTable = null;
    for (int i = purgableTables.length - 1; i >= 0; i--) {
      if (time >= purgableTables[i].getStartTime()) {
        retTable = purgableTables[i];
        break;
      }
    }
    return retTable;
  }

  /**
   * Returns the purgable table name that times falls between in all the tables.
   *
   * @param tableIndex  the table index
   * @param time  the time to match as an epoch millisecond
   * @return  the purgable table name that matches the given time or null
   */
  public String getPurgableTableName(int tableIndex, long time) {
    try {
      PurgableTable table = findTableByTime(getAllPurgableTables(tableIndex), time);
      return (table != null)? table.getName() : null;
    }
    catch (Throwable e) {
      return null;
    }
  }

  /**
   * Returns the current purgable table for writing new rows.
   * 
   * @param tableIndex  the table index
   * @return  the current purgable table
   */
  public PurgableTable getCurrentPurgableTable(int tableIndex) {
    PurgableTable table = null;
    try {
      PurgableTable[] tableArray = getAllPurgableTables(tableIndex);
      if (tableArray.length > 0)
        table = tableArray[tableArray.length - 1];
    } catch (Throwable e) {
    }
    return table;
  }

  /**
   * Ensures that enough dated data tables exist, given the table granularity
   * and retention preferences.  The time parameter is used to dynamically
   * add or remove tables from the database.  Call this method at every
   * purgable granularity call period of the input of time (the default value
   * is four weeks).
   *
   * @param time  the timestamp to use instead of the current system time
   * @return true if a new table was created
   */
  public boolean createNewPurgableTables(long time)
      throws Throwable {
    boolean result = false;
    if (time == 0) {
      time = System.currentTimeMillis();
    }
    PurgableTable currentTable = 
      getCurrentPurgableTable(purgableTableIndices[0]);
    if ((currentTableTime < 0) && (currentTable != null))
      currentTableTime = extractTableTime(currentTable.getName());

    if (time < currentTableTime) {
      PurgableTable[] 
        tableArray = getAllPurgableTables(purgableTableIndices[0]);
      if ((time >= tableArray[0].getStartTime()) ||
          ((maxLoggingPeriod > 0) &&
           ((time + maxLoggingPeriod) < currentTableTime))) {
        // A backdated time covered by an existing table or older than the
        // retention period, so no table is created for it.
        time = Long.MIN_VALUE;
      }
    }

    if ((currentTable == null) ||
        ((currentTableTime + purgableTableGranularity) <= time)) {
      // Current table is out of date
      result = true;
      currentTableTime = time;

      // Create new print table with ddl statement(s)
      Statement statement = db.openStatement();

      try {
        for (int i=0; i < purgableTableIndices.length; i++) {
          createTable(purgableTableIndices[i], currentTableTime, statement);
              purgableTables[purgableTableIndices[i]] = null;
        }

        // Purge expired tables if requested
        purgeTables(statement);

        db.writeBatch(statement);
      }
      catch (Throwable e) {
        // The tables may not be made or dropped, so the table list and the
        // current table time are read from the database again next time.
        db.clearTables();
        currentTableTime = -1;
        if (db.isClosed()) {
          // Database logging suspended or is shutting down. Rethrow the failure.
          throw e;
        }
        // Database logging error: no new table is reported
        result = false;
      }
      finally {
        db.closeStatement(statement);
      }
    }

    return result;
  }

  /**
   * Drops tables that should be purged based on the table time and purge
   * value.
   * 
   * @param statement  a write statement that was created from openStatement.
   */
  private void purgeTables(Statement statement)
      throws Throwable {
    if (maxLoggingPeriod <= 0) return;

    for (int i=0; i < purgableTableIndices.length; i++) {
      PurgableTable[] 
        tableArray = getAllPurgableTables(purgableTableIndices[i]);
      
      for (int j = 0; j < tableArray.length; j++) {
        if ((tableArray[j].getEndTime() < Long.MAX_VALUE) &&
            ((tableArray[j].getEndTime() + maxLoggingPeriod) < currentTableTime)) {
          String command = "DROP TABLE " + tableArray[j].getName();
          if (debugOn()) log("SQL: " + command);
          statement.addBatch(command);
          db.removeTable(tableArray[j].getName());
        }
      }
      purgableTables[purgableTableIndices[i]] = null;
    }
  }

  private boolean debugOn() {
    return ((DebugLog.DEBUG_MIN) || (DebugLog.DEBUG_MOD) ||
            (DebugLog.DEBUG_MAX)) &&
        ((debugModuleName == null) || (DebugLog.debugOn(debugModuleName)));
  }

  private void log(String text) {
    DebugLog.log((debugModuleName != null) ? debugModuleName : "DB", text);
  }
  
}
