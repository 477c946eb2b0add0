package com.rendato.util.loader;

import java.util.TimerTask;

/**
 * This class is used to implement polling of the file.
 * Each time a poll is done, it calls the checkFile method of the
 * FileChangeManager this task was associated with.
 */
class PollFileTimerTask extends TimerTask {

  private FileChangeManager manager = null;

  PollFileTimerTask(FileChangeManager manager) {
    this.manager = manager;
  }

  /**
   * Runs on the timer's thread; checkFile takes the notification lock, so a poll waits for a
   * manual scan already in progress.
   */
  public void run() {
    manager.checkFile();
  }

} // end PollFileTimerTask class.
