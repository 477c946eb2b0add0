package com.rendato.util.log;

import java.util.HashMap;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Class that allows logging of messages and allows
 * filtering based on loglevels.  This class is based on the Log interface
 * which is part of the Apache commons-logging.jar distribution.
 */
public class OneClickLogger implements org.apache.commons.logging.Log {
	public static HashMap<String,OneClickLogger> loggerMap = new HashMap<String,OneClickLogger>();

	private String category;
		
        private static Log errorLog = new OneClickLoggerErrorLog();

	/** Error log that also records the name of the logging thread. */
	static class OneClickLoggerErrorLog extends Log {

		/**
		 * Constructor for a OneClickLoggerErrorLog
		 */
		protected OneClickLoggerErrorLog() {			
			super(ErrorLogProps.BASE_NAME, ".", "error.log");

			output.setLogThreadName(true);
		}
	}	
	
	public static OneClickLogger getLogger(String category) {
		OneClickLogger logger;
		synchronized (OneClickLogger.loggerMap) {
			logger = loggerMap.get(category);
			if (logger == null) {
				logger = new OneClickLogger(category);
				OneClickLogger.loggerMap.put(category, logger);
			}
		}
		return logger;
	}
	
	public static OneClickLogger getLogger(Class category) {
		return getLogger(category.getName());
	}
	
	private OneClickLogger(String category) {
		this.category = category;
	}	
	
    /**
     * Return whether debugging is on and the debug level >= 1.
     *
     * @return boolean for whether debugging is on and the debug level >= 1.
     */
    public boolean isDebugEnabled() {
		return DebugLog.debugOn(category) && DebugLog.getDebugLevel() >= DebugLog.DEBUG_MIN_VAL;
    }

    /**
     * Return whether info logging is on. Always true if we have a logger.
     * 
     * @return boolean for whether info logging is on.
     */
    public boolean isInfoEnabled() {
    	return true;
    }

    /**
     * Log a debug message
     *
     * @param message <code>Object</code> to convert to a String for logging.
     */
	public void debug(Object message) {
		if (isDebugEnabled()) {
			doDebugLog(message, "DEBUG", null);
		}
	}

    /**
     * Log a debug message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     * @param throwable  <code>Throwable</code> to convert to a stack trace.
     */
    public void debug(Object message, Throwable throwable) {  
    	if (isDebugEnabled()) {
	       	doDebugLog(message, "DEBUG", throwable);
    	}
    }

    /**
     * Log an info message 
     *
     * @param message  <code>Object</code> to convert to a <code>String</code>
     * for logging.
     */
	public void info(Object message) {
		if (isInfoEnabled()) {
    		doDebugLog(message, "INFO", null);
		}	
	}

    /**
     * Log an info message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     * @param throwable  <code>Throwable</code> to convert to a stack trace.
     */
	public void info(Object message, Throwable throwable) {
		if( isInfoEnabled() )
			doDebugLog(message, "INFO", throwable);
	}

    /**
     * Log an error message 
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     */

    public void error(Object message) {
        if (isErrorEnabled()) {
		    doErrorLog(message, "ERROR", null);
        }
    }

    /**
     * Log an error message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code>
     * for logging.
     * @param t  <code>Throwable</code> to convert to a stack trace.
     */
 
    public void error(Object message, Throwable t) { 
        if (isErrorEnabled()) {
    	    doErrorLog(message, "ERROR", t);
        }
    }

    /**
     * Log a fatal message 
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     */
	public void fatal(Object message) {
		if( isFatalEnabled() )
    		doErrorLog(message, "FATAL", null);
	}

    /**
     * Log a fatal message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code>
     * for logging.
     * @param throwable  <code>Throwable</code> to convert to a stack trace.
     */
	public void fatal(Object message, Throwable throwable) {
		if (isFatalEnabled()) {
			doErrorLog(message, "FATAL", throwable);
		}
	}

    /**
     * Return whether error logging is on. Always true if we have a logger.
     * 
     * @return boolean for whether error logging is on.
     */
    public boolean isErrorEnabled() {
    	return true;
    }

    /**
     * Return whether fatal logging is on. Always true if we have a logger.
     * 
     * @return boolean for whether fatal logging is on.
     */
    public boolean isFatalEnabled() {
    	return isErrorEnabled();
    }

    /**
     * Return whether debugging is on and the debug level >= 3.
     *
     * @return boolean for whether debugging is on and the debug level >= 3.
     */
	public boolean isTraceEnabled() {
		return DebugLog.debugOn(category) && DebugLog.getDebugLevel() >= DebugLog.DEBUG_MAX_VAL;
	}

    /**
     * Return whether warn logging is on. Always true if we have a logger.
     * 
     * @return boolean for whether warn logging is on.
     */
    public boolean isWarnEnabled() {
    	return isErrorEnabled();
    }

    /**
     * Log a trace message 
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     */
	public void trace(Object message) {
		if (isTraceEnabled()) {
			doDebugLog(message, "TRACE", null);
		}
	}

    /**
     * Log a trace message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code>
     * for logging.
     * @param throwable  <code>Throwable</code> to convert to a stack trace.
     */
	public void trace(Object message, Throwable throwable) {
		if (isTraceEnabled()) {
			doDebugLog(message, "TRACE", throwable);
		}
	}

    /**
     * Log a warning message 
     *
     * @param message  <code>Object</code> to convert to a <code>String</code> 
     * for logging.
     */
	public void warn(Object message) {
		if( isWarnEnabled() )
    		doErrorLog(message, "WARN", null);
	}

    /**
     * Log a warning message
     *
     * @param message  <code>Object</code> to convert to a <code>String</code>
     * for logging.
     * @param t  <code>Throwable</code> to convert to a stack trace.
     */
 
    public void warn(Object message, Throwable t) { 
        if (isWarnEnabled()) {
    	    doErrorLog(message, "WARN", t);
        }
    }


	/**
	 * This method formats the message to log using DebugLog class as output.
	 */
	private void doDebugLog(Object message, String severity, Throwable t) {
		StringBuffer sb = new StringBuffer();
		sb.append("(" + severity + ") - ");
		sb.append(message);

		if( t != null) {
			sb.append("\nCaused by: ");
			sb.append(ExceptionUtils.getStackTrace(t));
		}
		
		DebugLog.log(category, sb.toString());		
	}

	/**
	 * This method formats a message to log using the errorLog as output.
	 */
	private void doErrorLog(Object message, String severity, Throwable t) {
		StringBuffer sb = new StringBuffer();
		sb.append("(" + severity + ") - ");
		sb.append(message);

		if( t != null) {
			sb.append("\nCaused by: ");
			sb.append(ExceptionUtils.getStackTrace(t));
		}
		
		errorLog.logEntry(category, sb.toString());
	}		
}
