package com.rendato.util.log;

import com.rendato.util.resource.ResourceManager;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
	LogOutput is an abstract base class which can be used to create log output mechanisms.
	FileOutput is an implementation which writes entries to disk files.
*/
public abstract class LogOutput {
	// Log name representing current log
	public static final String CURRENT_LOG_NAME = "current";

	// Used when rendering message text
	private static final String SEP = " - ";

	// Locale to use when rendering dates in messages, etc.  Defaults to users locale.
	protected Locale locale = Locale.getDefault();

	// If true, the thread name is logged in front of each entry
	protected boolean logThreadName = false;

	/**
	 * Read when each entry is formatted, so a change applies to every entry that follows.
	 */
	public void setLogThreadName(boolean logThreadName) {
		this.logThreadName = logThreadName;
	}

	public abstract void logEntry(String moduleName, String text, Object [] data);
	public abstract void logEntry(String moduleName, Class loggingClass, String tag, Object[] data);
	public abstract void close();
	public abstract void formatOutput(PrintWriter out, boolean html, Locale newLocale, String logNameExt);
	public abstract void clearLog(String logNameExt);
	public abstract void clearAllLogs();

	/**
	 * Sets the locale for timestamps, MessageFormat arguments and resource lookups in later
	 * entries.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The default for outputs that keep no earlier logs.
	 */
	public String[] getLogNames() {
		return new String [] { CURRENT_LOG_NAME };
	}

	/**
	 * The layout is the timestamp, then an optional "(thread)", then an optional "(module)", then
	 * " - " and the message, for example "... (main) (NETW) - started".
	 */
	protected String formatMessage(String moduleName, String text, Object[] data) {
		// A new DateFormat is built for each call because DateFormat instances are not
		// thread-safe.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		StringBuffer buf = new StringBuffer();

		buf.append(df.format(new Date()));

		if(logThreadName) {
			buf.append(' ');
			buf.append('(');
			buf.append(Thread.currentThread().getName());
			buf.append(')');
		}

		if(moduleName != null && moduleName.length() > 0) {
			buf.append(' ');
			buf.append('(');
			buf.append(moduleName);
			buf.append(')');
		}

		buf.append(SEP);

		// Text is parsed as a pattern only when data is present. Without data, quotes and braces
		// come through unchanged.
		if(data != null) {
			// Guard against programmer error in argument count/arguments
			try {
				MessageFormat messageFormat = new MessageFormat(text);

				messageFormat.setLocale(locale);
				messageFormat.format(data, buf, null);
			} catch(Throwable e) {
				buf.append(text);
			}
		} else {
			buf.append(text);
		}

		return buf.toString();
	}

	protected String getResourceString(Class loggingClass, String tag) {
		// The locale selects which resource bundle variant supplies the text.
		return ResourceManager.getString(loggingClass, tag, locale);
	}
}
