package com.rendato.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a given suffix, such as ".xml".
 */
public class SuffixFilenameFilter implements FilenameFilter
{
	private String suffix;

	/**
	 * @param suffix the ending a file name must have to be accepted.
	 */
	public SuffixFilenameFilter(String suffix)
	{
		this.suffix = suffix;
	}

	/**
	 * @return true when the name ends with the suffix.
	 */
	public boolean accept(File dir, String name)
	{
		return name.endsWith(suffix);
	}
}
