/*
 * Tests DBTableManager's time-split tables: a fixed settings table plus one alarm_log table per
 * week, made from a template whose {0} takes the time passed to createNewPurgableTables. With
 * weekly granularity and a maximum logging period of 1, each new week's table makes the oldest one
 * go, so at most two log tables stay. A table that is already gone when its turn to be dropped
 * comes makes the call report false.
 */
package com.rendato.util.mysql;

import static org.junit.Assert.*;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

public class DBTableManagerTest
{
    @ClassRule
    public static MariaDbServer server = new MariaDbServer();

    @Test
    public void purgableTablesAreMadeAndDroppedByPeriod() throws Throwable
    {
        Database db = MariaDbServer.database("logs", false);
        DBTableManager manager = new DBTableManager(
            new String[] {"CREATE TABLE alarm_log_settings (name VARCHAR(40) PRIMARY KEY)",
                          "CREATE TABLE alarm_log_{0} (id INT PRIMARY KEY)"},
            new String[] {"alarm_log_settings", "alarm_log"}, new int[] {1}, db, null);
        manager.setPurgableTableGranularity(DBTableManager.WEEKLY);
        manager.setMaxLoggingPeriod(1);
        manager.createTables();
        long t0 = 1700000000000L;
        long week = 7 * 24 * 3600 * 1000L;
        assertTrue(manager.createNewPurgableTables(t0));
        // A time 1000 ms later falls in the same week, so no table is made and the call returns
        // false.
        assertFalse(manager.createNewPurgableTables(t0 + 1000));
        assertTrue(manager.createNewPurgableTables(t0 + week));
        assertTrue(manager.createNewPurgableTables(t0 + 2 * week));

        db.clearTables();
        // Three weeks have been logged, but only the two newest tables remain; the t0 table went
        // when the t0 + 2 weeks table was made.
        assertEquals(Arrays.asList("alarm_log_" + (t0 + week), "alarm_log_" + (t0 + 2 * week), "alarm_log_settings"),
                     Arrays.asList(db.getTables()));
        // t0 + week + 5 ms falls inside the week that began at t0 + week, so that table is the one
        // returned.
        PurgableTable table = manager.findTableByTime(manager.getAllPurgableTables(1), t0 + week + 5);
        assertEquals("alarm_log_" + (t0 + week), table.getName());

        // a table to purge that is already gone fails the batch
        Statement statement = db.openStatement();
        db.write(statement, "DROP TABLE alarm_log_" + (t0 + week));
        db.closeStatement(statement);
        // The call returns false, yet the next assertion shows that the new week's table was still
        // made.
        assertFalse(manager.createNewPurgableTables(t0 + 3 * week));
        assertEquals(Arrays.asList("alarm_log_" + (t0 + 2 * week), "alarm_log_" + (t0 + 3 * week), "alarm_log_settings"),
                     Arrays.asList(db.getTables()));
    }
}
