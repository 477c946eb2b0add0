package com.rendato.util.loader;

import java.util.TimerTask;

/**
 * This class is used to implement polling of the directory.
 * Each time a poll is done, it calls the checkDir method of the
 * DirectoryChangeManager this task was associated with.
 */
class PollDirectoryTimerTask extends TimerTask {

  private PolledDirectoryChangeManager manager = null;

  PollDirectoryTimerTask(PolledDirectoryChangeManager manager) {
    this.manager = manager;
  }

  /**
   * Runs on the timer's thread, so a slow checkDir delays other tasks on that timer.
   */
  public void run() {
    manager.checkDir();
  }

} // end PollDirectoryTimerTask class.
