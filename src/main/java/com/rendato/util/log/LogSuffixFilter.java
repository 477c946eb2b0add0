package com.rendato.util.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the log files of one start time: a log file is named
 * <code>&lt;logname&gt;.&lt;suffix&gt;</code>.
 */
class LogSuffixFilter implements FilenameFilter {
	String fileNameSuffix;

	LogSuffixFilter(String fileNameSuffix) {
		this.fileNameSuffix = "." + fileNameSuffix;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(fileNameSuffix);
	}
}
