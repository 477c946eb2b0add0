package com.rendato.util.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
	Log output which writes entries to a disk file.  Can write html or plain text.
*/
public class FileOutput extends LogOutput {
	// Log file directory to write log files
	protected String path;

	// Prefix for log file names in directory
	protected String logName;

	// Name of current log file
	protected String fileName;

	// Use append mode if true
	protected boolean append = false;

	// Writer for current log file
	private PrintWriter fileWriter = null;

	protected FileOutput() {
	}

	/**
	 * The file name is fixed here as logName plus the current milliseconds, so each instance
	 * writes to a new file. makeFileName uses only logName, so the later path default does not
	 * affect it.
	 */
	public FileOutput(String path, String logName) {
		this.path = path;
		this.logName = logName;
		this.fileName = makeFileName();

		if(path == null) {
			path = ".";
			this.path = path;
		}

		createDir(path);
	}

	/**
	 * append is set after the delegating constructor. The file only opens on the first entry, so
	 * the setting still takes effect.
	 */
	public FileOutput(String path, String logName, boolean append) {
		this(path, logName);
		this.append = append;
	}

	/**
	 * Failures are only printed. A missing directory shows up later when createFile fails.
	 */
	private void createDir(String name) {
		try {
			File dir = new File(name);

			dir.mkdirs();
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Opens lazily, and opens again after close. The writer flushes on println. On failure the
	 * writer stays null and the method returns false.
	 */
	private boolean createFile() {
		boolean result = true;

		if(fileWriter == null) {
			try {
				FileOutputStream fileStream = new FileOutputStream(makeFullPath(fileName), append);

				fileWriter = new PrintWriter(fileStream, true);
			} catch(Throwable e) {
				result = false;
				e.printStackTrace(System.err);
			}
		}

		return result;
	}

	protected String makeFileName(String ext) {
		return logName + "." + ext;
	}

	protected String makeFileName() {
		return makeFileName(Long.toString(System.currentTimeMillis()));
	}

	protected String makeFullPath(String name) {
		return path + File.separator + name;
	}

	// Entry point for logging
	public void logEntry(String moduleName, String text, Object [] data) {
		// The result is ignored. The null check below drops the entry when the file cannot be
		// opened.
		createFile();

		if(fileWriter != null) {
			fileWriter.println(formatMessage(moduleName, text, data));
		}
	}

	// Entry point for logging
	public void logEntry(String moduleName, Class loggingClass, String propertyTag, Object[] data) {
		createFile();

		if(fileWriter != null) {
			String text = getResourceString(loggingClass, propertyTag);

			fileWriter.println(formatMessage(moduleName, text, data));
		}
	}

	public void formatOutput(PrintWriter out, boolean html, Locale newLocale, String logNameExt) {
		String fullName = null;

		if(logNameExt == null) {
			fullName = makeFullPath(fileName);
		} else {
			fullName = makeFullPath(makeFileName(logNameExt));
		}

		if(html) {
			out.println("<pre>");
		}

		try(BufferedReader reader = new BufferedReader(new FileReader(fullName))) {
			int count = 1;

			for(;;) {
				String text = reader.readLine();

				if(text == null) {
					break;
				}

				out.println(text);
				// Printing the char '\n' through println adds a second line break, so each log
				// line is followed by a blank line.
				out.println('\n');

				// Flushes every 1000 lines to limit how much output is buffered.
				if(count++ % 1000 == 0) {
					out.flush();
				}
			}
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}

		if(html) {
			out.println("</pre>");
		}

		out.flush();
	}

	// Deletes the current log file, or the one with the given extension. The current file's
	// writer is closed first, so the next entry opens that file anew.
	public void clearLog(String logNameExt) {
		String fullName = null;

		if(logNameExt == null) {
			close();
			fullName = makeFullPath(fileName);
		} else {
			fullName = makeFullPath(makeFileName(logNameExt));
		}

		File file = new File(fullName);

		file.delete();
	}

	/**
	 * Deletes every file in path whose name starts with logName, including the current one. The
	 * writer is closed first, so the next entry opens the current file anew.
	 */
	public void clearAllLogs() {
		close();
		File currentDir = new File(path);
		String [] fileList = currentDir.list(new LogFilenameFilter(logName));

		for(int i = 0; fileList != null && i < fileList.length; i++) {
			File file = new File(path, fileList[i]);

			file.delete();
		}
	}

	// Sorts backward in time (i.e. in reverse lexographic order), from index from on
	private void sort(String[] list, int from) {
		for(int i = from; i < list.length - 1; i++) {
			for(int j = i + 1;j < list.length; j++) {
				if(list[j].compareTo(list[i]) > 0) {
					String t = list[i];

					list[i] = list[j];
					list[j] = t;
				}
			}
		}
	}

	/**
	 * "error.log.123" gives "123". A name with no dot is returned whole.
	 */
	protected String getFileNameSuffix(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Keeps one name per suffix, listing the current file first as CURRENT_LOG_NAME and the
	 * others after it in descending order. If the directory
	 * cannot be listed, only CURRENT_LOG_NAME is returned.
	 */
	public String[] getLogNames() {
		LogFilenameFilter filter = new LogFilenameFilter(logName);
		File currentDir = new File(path);
		String [] fileList = currentDir.list(filter);

		if(fileList == null) {
			fileList = new String[1];
			fileList[0] = CURRENT_LOG_NAME;
		} else {
			String suffix = getFileNameSuffix(fileName);
			HashSet suffixes = new HashSet();
			ArrayList list = new ArrayList(fileList.length);

			list.add(fileName);
			suffixes.add(suffix);

			for(int i = 0;i < fileList.length; i++) {
				suffix = getFileNameSuffix(fileList[i]);

				if(suffixes.add(suffix)) {
					list.add(fileList[i]);
				}
			}

			fileList = new String[list.size()];

			for(int i = 0;i < list.size(); i++) {
				fileList[i] = (String)list.get(i);
			}

			sort(fileList, 1);
			fileList[0] = CURRENT_LOG_NAME;
		}

		return fileList;
	}

	/**
		Flushes log entries to disk and closes file descriptors.  File descriptors will be
		lazily reopened on next call to logging methods.
	*/
	public void close() {
		// Setting the writer to null lets createFile open the file again. That reopen appends,
		// so the entries written before the close are kept.
		if(fileWriter != null) {
			fileWriter.close();
			fileWriter = null;
			append = true;
		}
	}
}
