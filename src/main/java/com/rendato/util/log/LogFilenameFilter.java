/*
 * Accepts only file names starting with a given prefix; FileOutput uses it to list and delete its
 * log files.
 */
package com.rendato.util.log;

import java.io.File;
import java.io.FilenameFilter;

class LogFilenameFilter implements FilenameFilter {
	String fileNamePrefix;
	
	LogFilenameFilter(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}
	
	public boolean accept(File dir, String name) {
		// The match is case-sensitive.
		return name.startsWith(fileNamePrefix);
	}
}
