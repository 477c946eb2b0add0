/*
 * Receives a watched directory's per-file added, removed and changed events between begin and end
 * calls.
 */
package com.rendato.util.loader;

import java.io.File;

public interface DirectoryChangeListener
{
  void beginDirectoryChange(File directory);
  void endDirectoryChange(File directory);

  void fileAdded(File file);
  void fileRemoved(File file);
  void fileChanged(File file);
};
