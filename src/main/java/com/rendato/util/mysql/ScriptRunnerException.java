/*
 * Checked exception whose four constructors pass any message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package com.rendato.util.mysql;

/**
 * A Java Exception thrown by {@link SQLScriptRunner} Errors.
 */
public class ScriptRunnerException extends Exception {
	/**
	 * Fixed id keeps serialized instances compatible while this value stays unchanged.
	 */
	private static final long serialVersionUID = 2389918751860711945L;

	public ScriptRunnerException() {
		super();
	}
	public ScriptRunnerException(String message, Throwable cause) {
		super(message, cause);
	}
	public ScriptRunnerException(String message) {
		super(message);
	}
	public ScriptRunnerException(Throwable cause) {
		super(cause);
	}
}
