package com.rendato.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
	Error log.
*/
public class ErrorLog extends Log {
	// Used on if html is true
	private static final String PRE_BTAG = "<pre>";
	private static final String PRE_ETAG = "</pre>";

	/**
	 * Built when the class loads, so the com.rendato.errorlog properties must be set before
	 * ErrorLog is first used.
	 */
	private static ErrorLog errorLog = new ErrorLog();
	/**
	 * Affects only stack traces built by stackTraceToString. Once formatHTML sets it, nothing in
	 * this class clears it.
	 */
	private static boolean html = false;

	/**
		Creates an ErrorLog.  Information is obtained from System properties.
	*/
	private ErrorLog() {
		super(ErrorLogProps.BASE_NAME, ".", "error.log");
	}

	public static void log(Class loggingClass, String propertyTag, Object[] data) {
		errorLog.logEntry(null, loggingClass, propertyTag, data);
	}

	public static void log(Class loggingClass, String propertyTag) {
		errorLog.logEntry(null, loggingClass, propertyTag, null);
	}

	public static void log(String text) {
		errorLog.logEntry(null, text);
	}

	public static void log(String text, Object[] data) {
		errorLog.logEntry(null, text, data);
	}

	/**
	 * The PrintWriter does not flush by itself, so the flush before reading the stream is required
	 * or the text stays buffered.
	 */
	private static String stackTraceToString(Throwable e) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(stream);

		if(html) {
			writer.print(PRE_BTAG);
		}
		e.printStackTrace(writer);
		if(html) {
			writer.print(PRE_ETAG);
		}
		writer.flush();

		return stream.toString();
	}

	/**
		Logs an Exception with a supplied message.
		@param	loggingClass  Class for which message should be obtained from resource bundle
		@param	propertyTag  Resource bundle property tag for message
		@param	data  Array of objects used during message formatting.  Requires that the message has
			parameter fields supplied
		@param	e  The exception being logged
		@param	stackTrace	Log a stack trace if true, otherwise just a class and message if any
	*/
	public static void logException(Class loggingClass, String propertyTag, Object[] data, Throwable e, boolean stackTrace) {
		// A null exception logs nothing, not even the message.
		if(e == null) {
			return;
		}

		Object[] newData = null;

		// The exception text goes in as the last argument, so the message needs a placeholder at
		// index data.length: {2} when two items are passed, {0} when data is null.
		if(data == null) {
			newData = new Object[1];
		} else {
			newData = new Object[data.length + 1];
			System.arraycopy(data, 0, newData, 0, data.length);
		}

		if(stackTrace) {
			newData[newData.length - 1] = stackTraceToString(e);
		} else {
			newData[newData.length - 1] = e.toString();
		}

		errorLog.logEntry(null, loggingClass, propertyTag, newData);
	}

	/**
		Logs an Exception with the default message
		@param	loggingClass  Class for which message should be obtained from resource bundle
		@param	propertyTag  Resource bundle property tag for message
		@param	e  The exception being logged
		@param	stackTrace	Log a stack trace if true, otherwise just a class and message if any
	*/
	public static void logException(Class loggingClass, String propertyTag, Throwable e, boolean stackTrace) {
		logException(loggingClass, propertyTag, null, e, stackTrace);
	}

	/**
		Logs an Exception
		@param	text  Text written to log in addition to exception text.
		@param	e	The exception being logged
		@param	stackTrace	If true, stack trace is logged after text.
	*/
	public static void logException(String text, Throwable e, boolean stackTrace) {
		// Text and exception are joined with no separator. A null e throws NullPointerException
		// here.
		if (stackTrace) {
			// No data is passed, so braces and quotes in the trace are written as they are, not
			// parsed by MessageFormat.
			errorLog.logEntry(null, text + stackTraceToString(e));
		}
		else {
			errorLog.logEntry(null, text + e.toString());
		}	
	}	
	
	public static LogOutput getLogOutput() {
		return errorLog.output;
	}
	
	/** 
		Flushes log entries to disk and closes file descriptors.  File descriptors will be
		lazily reopened on next call to logging methods.
	*/
	public static void close() {
		errorLog.output.close();
	}
	
	/**
		Sets the locale to use when formatting timestamps
		@param	locale  New locale
	*/
	public static void setLocale(Locale locale) {
		errorLog.output.setLocale(locale);
	}

	/**
		Enables html output
		*/
	public static void formatHTML() {
		html = true;
	}
}
