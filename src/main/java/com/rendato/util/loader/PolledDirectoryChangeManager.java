package com.rendato.util.loader;

import java.io.File;
import java.util.Timer;

/**
 * This class polls a directory to determine when files change.
 * This class scans through a directory and manages the files in that directory.
 * The directory will be scanned for updates in files and directory contents
 * periodically at the polling interval.
 */
public class PolledDirectoryChangeManager extends DirectoryChangeManager {

  private Timer timer = null;
  private long pollInterval;
  private PollDirectoryTimerTask pollTask = null;

  public PolledDirectoryChangeManager(Timer timer, long pollInterval) {
    // Defaults to the working directory from "user.dir", read at construction.
    this(getCurrentDir(), timer, pollInterval);
  }

  public PolledDirectoryChangeManager(String dirName, Timer timer, long pollInterval) {
    this(getDirFile(dirName), timer, pollInterval);
  }

  public PolledDirectoryChangeManager(File directory, Timer timer, long pollInterval) {
    this.pollInterval = pollInterval;
    // Set listener timer...
    if (timer == null)
      timer = new Timer(true);
    this.timer = timer;
    setDirectory(directory);
  }

  /**
   * This method does an initial scan of the directory (to populate the
   * table of files) and turns on polling.
   * If a file is freshly added, a notification event is sent.
   * If a file is removed or renamed/moved, a delete event is sent.
   * If a file is modified, a changed event is sent.
   */
  public void start() {
    // TODO: First check modification date? (during constructor?)
    // TODO: Must have load of all config managers invoked AFTER start for root manager (in case other managers haven't started).
    scanDirectory();
    startPolling();
  } // end start.

  /**
   * This optional method allows a user to embed a Manager in an
   * instance and initially scan it before needing to expose it.
   */
  public void scanDirectory() {
    checkDir();
  }

  /**
   * This method activates polling of the directory. It starts polling
   * at the current polling interval.
   */
  synchronized public void startPolling() {
    // Repeated calls are no-ops, so only one task polls the directory.
    if (pollTask == null) {
      pollTask = new PollDirectoryTimerTask(this);
      // The first poll comes one interval after scheduling; the interval must be positive.
      timer.schedule(pollTask, pollInterval, pollInterval);
    }
  }
  /**
   * This method stops (actually disables) polling of the directory.
   */
  synchronized public void stopPolling() {
    if (pollTask != null) {
      // A cancelled TimerTask cannot be rescheduled, so startPolling builds a new one.
      pollTask.cancel();
      pollTask = null;
    }
  }
  /**
   * This method changes the interval at which the directory is polled.
   */
  synchronized public void setPollInterval(long pollInterval) {
    this.pollInterval = pollInterval;
    // Restarts the schedule from now, and turns polling on even if it was stopped.
    stopPolling();
    startPolling();
  }
  /**
   * This method returns the interval at which the directory is polled.
   */
  public long getPollInterval() {
    return pollInterval;
  }

  private static String getCurrentDirName() {
    return System.getProperty("user.dir");
  }
  private static File getCurrentDir() {
    return getDirFile(getCurrentDirName());
  }
  private static File getDirFile(String fileName) {
    return new File(fileName);
  }

} // end PolledDirectoryChangeManager class.
