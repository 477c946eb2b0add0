package com.rendato.util.log;

import java.lang.reflect.Constructor;

/**
	Log base class which loads specific LogOutput class if supplied.  Sub-classes are
	free to implement any methods needed by that type of log, provided these methods
	call one of the logEntry methods.
*/
public class Log {
	public static final String PATH = "path";
	public static final String NAME = "name";
	public static final String OUTPUT_CLASS = "outputClass";

	// Interface for disk log management
	protected LogOutput output = null;

	/**
		Creates a Log.  Information is obtained from System properties.
	*/
	protected Log(String propertyBaseName, String defaultPath, String defaultName) {
		// The class named in the outputClass property must be a LogOutput with a public (String,
		// String) constructor. It receives the path and name properties, or the defaults when they
		// are unset.
		String outputClassName = null;

		try {
			outputClassName = System.getProperty(propertyBaseName + "." + OUTPUT_CLASS);

			if(outputClassName != null) {
				Class outputClass = Class.forName(outputClassName);
				Class [] paramTypes = {String.class, String.class};
				Constructor ctor = outputClass.getConstructor(paramTypes);
				String path = System.getProperty(propertyBaseName + "." + PATH);
				String name = System.getProperty(propertyBaseName + "." + NAME);

				if(path == null) {
					path = defaultPath;
				}

				if(name == null) {
					name = defaultName;
				}

				output = (LogOutput)ctor.newInstance(path, name);
			}
		} catch(Throwable e) {
			// Not an error if we failed because of a security exception
			if(!(e instanceof SecurityException)) {
				System.err.println(getClass().getName() + ": Failed to instantiate LogOutput class " +
					outputClassName + " - using default");
				e.printStackTrace();
			}
		}

		// After construction, output is never null.
		if(output == null) {
			output = new StdErrOutput(defaultPath, defaultName);
		}
	}

	// Quotes single quotes and left curly braces in the message so that MessageFormat
	// treats them as literal text rather than as quoting or substitution markers.
	private String escapeMessageFormatChars(String message) {
		StringBuffer buf = null;
		String sub = null;
		int lastIndex = 0;

		for(int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);

			if(c == '\'' || c == '{') {
				if(buf == null) {
					buf = new StringBuffer();
				}

				if(lastIndex <= i - 1) {
					sub = message.substring(lastIndex, i);
					buf.append(sub);
				}

				buf.append('\'');
				buf.append(c);

				if(c == '{') {
					buf.append('\'');
				}

				lastIndex = i + 1;
			}
		}

		if(buf != null && lastIndex < message.length()) {
			sub = message.substring(lastIndex);
			buf.append(sub);
		}

		return buf != null ? buf.toString() : message;
	}

	// log events from subclasses
	protected void logEntry(String moduleName, String text) {
		output.logEntry(moduleName, text, null);
	}

	protected void logEntry(String moduleName, String text, Object[] data) {
		output.logEntry(moduleName, text, data);
	}

	protected void logEntry(String moduleName, Class loggingClass, String propertyTag, Object[] data) {
		output.logEntry(moduleName, loggingClass, propertyTag, data);
	}
	
}
