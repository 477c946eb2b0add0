package com.rendato.util.loader;

import com.rendato.util.Lock;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;

/**
 * This class manages listeners that get notified when a file changes.
 * Actually, file changes are detected by polling the file to determine
 * modification time and length changes.
 * The polling interval is controlled by a Timer and polling interval
 * can be specified and/or dynamically changed.
 * Note: Polling can also be disabled and file changes can be determined
 * by manually invoking the scanFile method (for example when a user selects
 * guiMenu operation like "File Refresh" or "View Refresh").
 *
 */
public class FileChangeManager {

  // File change type:
  private static final int NONE = 0; // File did not exist and still doesn't alternatively it did exist and still does without a change.
  private static final int ADDED = 1; // File now exists (but didn't previously exist).
  private static final int REMOVED = 2; // File previously existed but no longer does.
  private static final int CHANGED = 3; // File exists and it has changed since the last check.

  /**
   * Shared daemon timer for every manager built without its own timer; as a daemon thread it does
   * not keep the JVM alive.
   */
  private static Timer globalTimer = new Timer(true);

  private File theFile = null;
  private long lastModified = 0;
  private long length = 0;
  /**
   * lastModified and length are compared only while exists is true; when the file is absent both
   * are held at zero.
   */
  private boolean exists = false;

  private Timer timer;
  private long pollInterval;
  private PollFileTimerTask pollTask = null;
  private Lock notificationLock;
  /**
   * Guarded by its own monitor. checkFile copies it before calling listeners, so listener code
   * never runs while this monitor is held.
   */
  private Collection listenerList = new ArrayList();

  static {
    ResourceManager.addResourceBundle("com.rendato.util.loader.properties.loader");
  }

  public FileChangeManager(String fileName, Timer timer, long pollInterval) {
    // Serializes checkFile and startNoNotify, so a state update and the notifications it causes
    // happen as one step.
    notificationLock = new Lock(getClass(), fileName);
    theFile = new File(fileName);
    this.pollInterval = pollInterval;
    // Set listener timer...
    if (timer == null)
      timer = globalTimer;
    this.timer = timer;

  } // end constructor.

  public File getFile() {
    return theFile;
  }

  /**
   * This method does an initial scan of the file and turns on polling.
   * If the file exists and was not seen before, a notification is sent to
   * all registered listeners.
   * If the file is missing or deleted, notifications will be
   * sent to listeners when it is detected (either via
   * this Manager's poll or via scan invoked otherwise).
   */
  public void start() {
    // TODO: First check modification date? (during constructor?) > first do the following three lines?
    scanFile();
    startPolling();
  } // end start.

  /**
   * This method does an initial check of the file (to
   * record its current state) and turns on polling.
   * Note that notifications are NOT sent to anyone in this method.
   */
  public void startNoNotify() {
    // Records the baseline under the same lock as checkFile. Polling starts only afterwards, so
    // the first poll compares against this state and a file that was already present is not
    // reported as added.
    notificationLock.lock();
    boolean existsNow = theFile.exists(); // manual file check.
    if (existsNow) {
     exists = true;
     lastModified = theFile.lastModified();
     length = theFile.length();
    }

    notificationLock.unlock();

    // TODO: First check modification date? (during constructor?) > first do the following three lines?
    startPolling();

  } // end startNoNotify.

  /**
   * This optional method allows a user to embed a Manager in an
   * instance and initially scan it before needing to expose it.
   * Changes are only sent to listeners registered at the time of the scan.
   */
  public void scanFile() {
     checkFile();
  }

  /**
   * This method activates polling of the file. It starts polling
   * at the current polling interval.
   */
  synchronized public void startPolling() {
    // Repeated calls are no-ops; a second task would poll the same file twice per interval.
    if (pollTask == null) {
      pollTask = new PollFileTimerTask(this);
      // The first check runs one interval after scheduling, not immediately. Timer.schedule
      // rejects a non-positive interval with IllegalArgumentException.
      timer.schedule(pollTask, pollInterval, pollInterval);
    }
  }
 /**
  * This method stops (actually disables) polling of the file.
  */
  synchronized public void stopPolling() {
    if (pollTask != null) {
      // A cancelled TimerTask cannot be scheduled again, so startPolling always builds a new task.
      pollTask.cancel();
      pollTask = null;
    }
  }
  /**
   * This method changes the interval at which the file is polled.
   */
  synchronized public void setPollInterval(long pollInterval) {
    this.pollInterval = pollInterval;
    // Restarting makes the next poll a full interval from now. It also turns polling on if it was
    // stopped.
    stopPolling();
    startPolling();
  }
  /**
   * This method returns the interval at which the file is polled.
   */
  public long getPollInterval() {
    return pollInterval;
  }

  /**
   * This method adds a listener that gets notified of changes to the file.
   * Listeners are called in the order that they are added.
   * When the listener is added and the file currently exists, it is
   * notified once that the file was added.
   * Listener processing shall complete as soon as is reasonable.
   */
  public void addFileChangeListener(FileChangeListener listener) {
    // Held like checkFile, so a poll cannot report the same addition or a removal in between.
    notificationLock.lock();
    synchronized (listenerList) {
      listenerList.add(listener);
    }
    // Only a file that is already present is reported to the new listener; nothing is sent if the
    // file is absent.
    if (exists)
      notifyListener(listener, ADDED);
    notificationLock.unlock();
  }

  /**
   * This method removes a listener so that it is no longer notified of changes.
   */
  public void removeFileChangeListener(FileChangeListener listener) {
    synchronized (listenerList) {
      listenerList.remove(listener);
    }
  }

  /**
   * This method checks whether the file was added, removed or changed
   * (modification time or length) since the last check and notifies
   * all registered listeners of any such change.
   */
  protected void checkFile() {
    notificationLock.lock();
    // Example: the last check saw length 100, and now the length is 120 with the same modification
    // time. That is CHANGED, and 120 is stored. A rewrite that keeps both the time and the length
    // is not reported.
    int type = NONE; // File did not exist and still doesn't alternatively it did exist and still does without a change.
    boolean existsNow = theFile.exists();
    if (existsNow && !exists) {
      exists = true;
      lastModified = theFile.lastModified();
      length = theFile.length();
      type = ADDED; // file now exists (but didn't previously exist).
    }
    else if (!existsNow && exists) {
      exists = false;
      lastModified = 0; // always zero.
      length = 0; // always zero.
      type = REMOVED; // file previously existed but no longer does.
    }
    // Else ((existsNow && exists) || (!existsNow && !exists)):
    // file exists and did previously;
    // (or file does not now and did not previously exist)
    // therefore check for file modification change.
    else if (existsNow && exists && (lastModified != theFile.lastModified() || length != theFile.length())) {
      lastModified = theFile.lastModified();
      length = theFile.length();
      type = CHANGED; // file exists and it has changed since the last check.
    }
    if (type != NONE) {
      // Copy listener references for notification: (allows notifications without holding the listener list lock)
      Object[] listeners = null;
      // Listeners are notified in the order they were added, using the list as it was when copied.
      synchronized (listenerList) {
        listeners = listenerList.toArray();
      }
      // Now notify listeners:
      for (int i=0; i < listeners.length; i++) {
        // Get listener:
        FileChangeListener listener = (FileChangeListener)listeners[i];
        // Now perform notification to listener:
        notifyListener(listener, type); // also logs errors thrown in attempt at method notification.
      }
    }
    notificationLock.unlock();

  } // checkFile

  /**
   * A throwing listener is logged and does not stop notification of the others. A NONE type calls
   * nothing.
   */
  private void notifyListener(FileChangeListener listener, int type) {
    try {
      if (type == ADDED)
        listener.fileAdded(theFile);
      else if (type == REMOVED)
        listener.fileRemoved(theFile);
      else if (type == CHANGED)
        listener.fileChanged(theFile);
    }
    catch (Throwable e) {
      // Only ADDED, REMOVED and CHANGED reach listener calls, so any type other than the first two
      // is labelled fileChanged.
      Object[] data = new Object[] {listener.getClass().getName(), (type == ADDED)? "fileAdded" : ((type == REMOVED)? "fileRemoved" : "fileChanged")};
      ErrorLog.logException(FileChangeManager.class, "error1", data, e, true);
    }
  } // end notifyListener.

} // end FileChangeManager class.
