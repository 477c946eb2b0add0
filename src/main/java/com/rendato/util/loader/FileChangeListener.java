package com.rendato.util.loader;

import java.io.File;

/**
 * Interface to implement the notification of a new, changed or
 * removed file.
 */

public interface FileChangeListener {

  /**
   * Notification that a new file is there.
   *
   *@param newFile <code>File</code> object to add to the configuration.
   */

  void fileAdded(File newFile);


  /**
   * Notification that a file was removed.
   *
   *@param oldFile <code>File</code> object to remove from the configuration.
   */

  void fileRemoved(File oldFile);


  /**
   * Notification that a file changed.
   *
   *@param changedFile <code>File</code> object that changed.
   */

  void fileChanged(File changedFile);
}
