package com.rendato.util.mysql;

import com.rendato.util.log.DebugLog;
import com.rendato.util.log.ErrorLog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores database access contexts in a file to be executed later.
 */
class TemporaryDB {

	// Fields
	private Database          db;
	/**
	 * Relative path, so it resolves against the process working directory, e.g. database "x" gives
	 * "x_tempdb".
	 */
	private String            tempFileName;

    private ObjectOutputStream ostream;

    // Debug
    private String            debugModuleName;

    // Constants
    private static final String TEMP_NAME_SUFFIX = "_tempdb";

	/**
	 * Create an instance of a temporary db.
	 */
	TemporaryDB(Database db, String debugModuleName) {
		this.db              = db;
        this.debugModuleName = debugModuleName;
        this.tempFileName    = db.getDatabaseName() + TEMP_NAME_SUFFIX;
	}

	/**
	 * Log this context by serializing it to a file.
	 */
	synchronized void write(DBAccessContext context) {
		// A null context is dropped silently and does not open the file.
		if ( context == null ) {
			return;
		}
		// The file is opened on the first write, not at construction. FileOutputStream truncates
		// an existing file, so restore() must run before the first write or any saved contexts are
		// lost.
		if (ostream == null) {
            try {
                FileOutputStream fs = new FileOutputStream(tempFileName);
                ostream = new ObjectOutputStream(fs);
            } catch (Throwable e) {
                // ostream stays null here, so the next write tries to open the file again.
                ErrorLog.log("TemporaryDB: could not create file " + tempFileName + " for writing: " + e);
            }
		}
        if (ostream != null) {
            try {
                if (debugOn()) {
                    log("TemporaryDB: saving context: " + context);
                }
                ostream.writeObject(context);
            } catch (Throwable e) {
                ErrorLog.log("TemporaryDB: error writing to file " + tempFileName + ": " + e);
            }
		}
	}

	/**
	 * Read the temporary db file and restore the database.
	 */
	synchronized void restore() {

		// Close output stream
		if ( ostream != null ) {
			// Closing flushes buffered objects to the file before it is read back. Clearing
			// ostream makes the next write start a fresh file.
			try {
				ostream.close();
			}
			catch ( Throwable e ) {
			}
			ostream = null;
		}

		FileInputStream istream = null;
		try {

			// Open file
			istream = new FileInputStream(tempFileName);
			// All contexts go into one ObjectOutputStream, so one ObjectInputStream reads the
			// whole file in write order.
			ObjectInputStream oistream = new ObjectInputStream(istream);

			// Read the objects from the file until an EOF is reached
			while (true) {
				DBAccessContext context = (DBAccessContext) oistream.readObject();
                if (debugOn()) {
                    log("TemporaryDB: restored context: " + context);
                }
				// A failing context is logged and skipped so the remaining contexts still run.
				try {
					context.execute(db);
				} catch (Throwable e) {
					ErrorLog.logException("TemporaryDB: context " + context + " threw exception: ", e, true);
				}
			}

		} catch (Throwable e) {

            // The loop only ends by an exception. EOF is the normal end and a missing file means
            // nothing was saved, so neither is logged.
            if (!(e instanceof EOFException) && !(e instanceof FileNotFoundException)) {
                ErrorLog.log("TemporaryDB: error reading file " + tempFileName + ": " + e);
            }

            // Close the file and delete it
            if ( istream != null ) {
                // The file is deleted only if it was opened. Any read error, including corrupt or
                // wrongly typed data, also deletes it and drops the unread contexts.
                try { istream.close(); } catch ( Throwable e2 ) {}
                try {
                    File file = new File(tempFileName);
                    file.delete();
                } catch ( Throwable e2 ) {}
            }
		}
	}

	/**
	 * Return true if debugging is on
	 */
	private boolean debugOn() {
		// Needs a global debug level, and when a module name is set, that module must be enabled
		// too.
		return (DebugLog.DEBUG_MIN || DebugLog.DEBUG_MOD || DebugLog.DEBUG_MAX) &&
                (debugModuleName == null || DebugLog.debugOn(debugModuleName));
	}
	/**
	 * Log a debug message
	 */
	private void log(String text) {
		DebugLog.log((debugModuleName != null) ? debugModuleName : "TEMPDB", text);
	}
}
