package com.rendato.util.log;

import java.util.Locale;

/**
	EventLog post events in the same way as ErrorLog however it is assumed that events will
	be read on screen or via email notification, not printed from files.  Therefore if text is
	rendered in HTML format the user must supply the <PRE> tags themselves.
*/
public class EventLog extends Log {
	// Used on if html is true
	private static final String PRE_BTAG = "<pre>";
	private static final String PRE_ETAG = "</pre>";

	/**
	 * Built when the class loads, so the output is chosen from the com.rendato.eventlog properties
	 * set at that moment.
	 */
	private static EventLog eventLog = new EventLog();
	private static boolean html = false;

	/**
		Creates an EventLog.  Information is obtained from System properties.
	*/
	private EventLog() {
		super(EventLogProps.BASE_NAME, ".", "event.log");
	}

	public static void log(Class loggingClass, String propertyTag, Object[] data) {
		eventLog.logEntry(null, loggingClass, propertyTag, data);
	}

	public static void log(Class loggingClass, String propertyTag) {
		eventLog.logEntry(null, loggingClass, propertyTag, null);
	}

	public static void log(String text) {
		eventLog.logEntry(null, text);
	}

	/**
	 * With data, text is used as a MessageFormat pattern. A pattern that fails to format is logged
	 * as it is.
	 */
	public static void log(String text, Object[] data) {
		eventLog.logEntry(null, text, data);
	}

	public static LogOutput getLogOutput() {
		return eventLog.output;
	}
	
	/** 
		Flushes log entries to disk and closes file descriptors.  File descriptors will be
		lazily reopened on next call to logging methods.
	*/
	public static void close() {
		eventLog.output.close();
	}
	
	/**
		Sets the locale to use when formatting dates
		@param	locale  New locale
	*/
	public static void setLocale(Locale locale) {
		eventLog.output.setLocale(locale);
	}
}
