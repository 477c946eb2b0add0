/*
 * Checks that DBManager.verifySchema builds tables from declared schemas and later migrates them
 * when a schema's version changes. ShopManager declares the same items and notes tables in two
 * shapes, chosen by its flag. The test verifies the first shape and compares DESCRIBE output. It
 * then verifies the second shape on the same database and checks that columns were added, retyped,
 * re-indexed and made nullable, and that getSQLColumnType reports the new JDBC types.
 */
package com.rendato.util.mysql;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.ClassRule;
import org.junit.Test;

public class DBManagerTest
{
    @ClassRule
    public static MariaDbServer server = new MariaDbServer();

    /** The schemas of a shop database in its first and second version. */
    static class ShopManager extends DBManager
    {
        ShopManager(Database db, boolean second)
        {
            super(db, null);
            // Only items changes version with the flag, so a second manager on the same database
            // finds items at a new version, while notes stays ORIGINAL in both shapes.
            Schema items = new Schema("items", second ? VERSION_TWO : ORIGINAL);
            items.addColumn(new SchemaColumn("id", AUTO_INCREMENT_COUNTER, PRIMARY_KEY, NOT_INDEXED, NULL_NOT_ALLOWED));
            items.addColumn(new SchemaColumn("name", VARCHAR_255, NOT_PRIMARY_KEY, second ? NOT_INDEXED : INDEXED, NULL_ALLOWED));
            if (second) {
                // Price goes between name and qty, so in the second shape price is column 3 and
                // qty column 4, the positions the test later passes to getSQLColumnType.
                items.addColumn(new SchemaColumn("price", DOUBLE, NOT_PRIMARY_KEY, NOT_INDEXED, NULL_ALLOWED));
            }
            items.addColumn(new SchemaColumn("qty", second ? BIG_INTEGER : INTEGER, NOT_PRIMARY_KEY, INDEXED, NULL_ALLOWED));
            // The null flag is the shape flag itself: DESCRIBE shows note as NO first and YES
            // after migration.
            items.addColumn(new SchemaColumn("note", VARCHAR_255, NOT_PRIMARY_KEY, second ? INDEXED : NOT_INDEXED, second));
            addSchema(items);
            Schema notes = new Schema("notes", ORIGINAL);
            notes.addColumn(new SchemaColumn("id", INTEGER, PRIMARY_KEY, NOT_INDEXED, NULL_NOT_ALLOWED));
            notes.addColumn(new SchemaColumn("body", TEXT, NOT_PRIMARY_KEY, NOT_INDEXED, NULL_ALLOWED));
            addSchema(notes);
        }
    }

    /** Field, type, null and key of each column, as DESCRIBE reports them. */
    private static String describe(Database db, String table) throws Throwable
    {
        Statement statement = db.openStatement();
        ResultSet rs = db.read(statement, "DESCRIBE " + table);
        String s = "";
        while (rs.next()) {
            // DESCRIBE's first four columns are Field, Type, Null and Key; Key is empty for an
            // unindexed column, which leaves a space before the bar, as in "note varchar(255) NO
            // |".
            s += rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + "|";
        }
        db.closeStatement(statement);
        return s;
    }

    @Test
    public void verifySchemaCreatesAndMigratesTables() throws Throwable
    {
        Database db = MariaDbServer.database("shop", false);
        new ShopManager(db, false).verifySchema();
        // MUL marks a non-unique index, so name and qty are indexed here; the
        // AUTO_INCREMENT_COUNTER id reports as int(10) unsigned, while the INTEGER id of notes
        // reports as int(11).
        assertEquals("id int(10) unsigned NO PRI|name varchar(255) YES MUL|qty int(11) YES MUL|note varchar(255) NO |",
                     describe(db, "items"));
        assertEquals("id int(11) NO PRI|body text YES |", describe(db, "notes"));

        ShopManager second = new ShopManager(db, true);
        second.verifySchema();
        // After migration name has lost its index, note has gained one, and qty has become
        // bigint(20).
        assertEquals("id int(10) unsigned NO PRI|name varchar(255) YES |price double YES |"
                     + "qty bigint(20) YES MUL|note varchar(255) YES MUL|", describe(db, "items"));
        assertEquals(Types.DOUBLE, second.getSQLColumnType("items", 3));
        assertEquals(Types.BIGINT, second.getSQLColumnType("items", 4));
    }
}
