package com.rendato.util.log;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * A LogOutput class that does output to System.err.
 *
 * @see LogOutput
 * @see Log
 * @see DebugLog
 */


public class StdErrOutput extends LogOutput {

    /**
     * Constructs a StdErrOutput object.  
     *
     * @param path path parameter is ignored for this method.
     * @param logName logName parameter is ignored for this method.
     */
    public StdErrOutput(String path, String logName) {
    }

	/**
	 * Write the message data to the log.
	 *
	 * @param moduleName name of the module to make search for the messages easier
	 * @param msg the message string
	 * @param data This is an array of data objects that will be put into the
	 * data section. This is intended to store all of the parameters
	 */
    @Override
    public void logEntry(String moduleName, String msg, Object[] data) {
        System.err.println(formatMessage(moduleName, msg, data));
    }
    
	/**
	 * Write the message data to the log
	 *
	 * @param moduleName name of the module to make search for the message easier
	 * @param loggingClass the Class that is doing the debug logging. A message
	 * property tag is searched for in the corresponding properties file.
	 * @param propertyTag the message's property tag
	 * @param data This is an array of objects that will be put into the data
	 * section.  This intendend to store all of the parameters
	 * 
	 */
    @Override
    public void logEntry(String moduleName, Class loggingClass, String propertyTag,
	                     Object[] data) {
        String msg = getResourceString(loggingClass, propertyTag);
        System.err.println(formatMessage(moduleName, msg, data));
    }

	/***************************************************************************
	 *
	 * Unimplemented methods inherited from LogOutput
	 *  - clearAllLogs()
	 *  - formatOutput(PrintWriter out, boolean html, Locale locale, String logNameExt)
	 *  - clearLog(String logNameExt)
	 *  - close()
	 *
	 **************************************************************************/

	/**
	 * Format the log output
	 *
	 * @param out the PrintWriter to write to
	 * @param html sets the output to be HTML or not
	 * @param locale the Locale to use for output
	 */
	@Override
	public void formatOutput(PrintWriter out, boolean html, Locale locale, String logNameExt) {
		out.println("Log is output to standard error");
	}
	
    /**
     * This method does nothing.
     *
     * @param logNameExt parameter not used.
     */
    @Override
    public void clearLog(String logNameExt) {
    }

	/**
	 * This method does nothing.
	 *
	 */
	@Override
	public void clearAllLogs() {
	}

	/**
	 * This method does nothing.
	 *
	 */
	@Override
	public void close() {
	}
}
