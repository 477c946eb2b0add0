package com.rendato.util.log;

/**
 * System property keys for the debug log, for example com.rendato.debuglog.path.
 */
public class DebugLogProps {
	public static final String BASE_NAME = "com.rendato.debuglog";
	public static final String PATH_PROP = BASE_NAME + ".path";
	public static final String OUTPUT_CLASS_PROP = BASE_NAME + ".outputClass";
	public static final String OUTPUT_NAME_PROP = BASE_NAME + ".name";
}
