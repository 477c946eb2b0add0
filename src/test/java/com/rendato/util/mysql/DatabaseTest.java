/*
 * Runs Database against the shared live MariaDB server. The first test covers opening a missing
 * database, creating it through the first statement, plain, prepared and batched writes, reads,
 * listing tables, closing and reopening, and dropping. The second covers the temporary-database
 * mode: a write made while the server is stopped fails but is saved to a local file, then replayed
 * and the file removed once the server is back. Each test uses its own database name, so the tests
 * share the class-wide server without touching each other's data.
 */
package com.rendato.util.mysql;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;

public class DatabaseTest
{
    @ClassRule
    public static MariaDbServer server = new MariaDbServer();

    /** Adds one row to the rows table; saved to the temporary database when it can't. */
    static class AddRow implements DBAccessContext
    {
        public void execute(Database db) throws Throwable
        {
            // Passing this as the context ties the statement to this job, and the row count after
            // the restart shows the failed insert was later run again.
            Statement statement = db.openStatement(this);
            db.write(statement, "INSERT INTO buffered_rows () VALUES ()");
            db.closeStatement(statement);
        }
    }

    private static String names(ResultSet rs) throws SQLException
    {
        String s = "";
        while (rs.next()) {
            s += rs.getString(1) + " ";
        }
        // Trimming drops the last separator space; a result with no rows gives an empty string.
        return s.trim();
    }

    @Test
    public void createWriteReadBatchTablesDestroy() throws Throwable
    {
        Database db = MariaDbServer.database("jobs", false);
        try {
            db.open();
            fail("a missing database opened");
        } catch (SQLException e) {
            // Opening a database that does not exist fails with the server's error rather than
            // creating it.
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown database"));
        }
        // the first statement creates the database and ends connected
        Statement statement = db.openStatement();
        db.write(statement, "CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20))");
        PreparedStatement insert = db.prepareStatement("INSERT INTO items VALUES (?, ?)");
        insert.setInt(1, 1);
        insert.setString(2, "one");
        // Writing through a prepared statement returns its update count, one row here.
        assertEquals(1, db.write(insert));
        for (int i = 2; i <= 3; i++) {
            insert.setInt(1, i);
            insert.setString(2, i == 2 ? "two" : "three");
            insert.addBatch();
        }
        // The two batched rows give an array of two counts, one for each addBatch.
        assertEquals(2, db.writeBatch(insert).length);
        assertEquals("one two three", names(db.read(statement, "SELECT name FROM items ORDER BY id")));
        PreparedStatement query = db.prepareStatement("SELECT name FROM items WHERE id > ? ORDER BY id");
        query.setInt(1, 2);
        assertEquals("three", names(db.read(query)));
        assertArrayEquals(new String[] {"items"}, db.getTables());
        db.closeStatement(statement);
        db.close();
        try {
            // Dropping a database name that does not exist throws an SQLException.
            db.destroy("nosuch");
            fail("a missing database was dropped");
        } catch (SQLException expected) {
        }
        // Reopening after close reaches the same database, so the rows written before are still
        // there.
        db.open();
        assertEquals("one", names(db.read(db.openStatement(), "SELECT name FROM items WHERE id = 1")));
        db.destroy("jobs");
        try {
            // A new Database object is needed because db has just dropped its database.
            MariaDbServer.database("jobs", false).open();
            fail("a destroyed database opened");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown database"));
        }
    }

    @Test
    public void writesWhileServerIsDownReplayWhenItIsBack() throws Throwable
    {
        Database db = MariaDbServer.database("buffered", true);
        // The saved writes are expected in the working directory, in a file named after the
        // database with _tempdb appended.
        File saved = new File("buffered_tempdb");
        try {
            db.create();
            Statement statement = db.openStatement();
            db.write(statement, "CREATE TABLE buffered_rows (id INT AUTO_INCREMENT PRIMARY KEY)");
            db.closeStatement(statement);
            server.stop();
            db.clearTables();
            try {
                db.getTables();
                fail("read the tables while the server was down");
            } catch (SQLException expected) {
            }
            try {
                // The write still throws while the server is down, even though it is kept for
                // later.
                new AddRow().execute(db);
                fail("wrote while the server was down");
            } catch (SQLException expected) {
            }
            // The file's existence shows the failed write was saved.
            assertTrue(saved.exists());
            server.start();
            db.open();
            statement = db.openStatement();
            // A count of one shows the saved insert was replayed after the reopen, and the check
            // below shows the file was removed afterwards.
            assertEquals("1", names(db.read(statement, "SELECT COUNT(*) FROM buffered_rows")));
            assertTrue(db.tableExists("buffered_rows"));
            assertFalse(saved.exists());
        } finally {
            // Deleting in finally keeps a file left by a failed run from being replayed into a
            // later run.
            saved.delete();
        }
    }
}
