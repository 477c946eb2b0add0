package com.rendato.util.loader;

import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extends <code>ClassLoadedManager</code> to be a directory change
 * listener and to manage the adding, removing and changes to the
 * files and jarfiles containing the java class files.
 */
public class DirectoryClassLoadedManager extends ClassLoadedManager implements DirectoryChangeListener {


  static {

    // load the resources bundle

    ResourceManager.addResourceBundle("com.rendato.util.loader.properties.loader");
  }


  /** Directory watcher. */

  protected PolledDirectoryChangeManager watch = null;


  /**
   * List of new files, used during the start of a directory change
   * scan. If new java files are found, the files are stored, and not
   * load until the end of the directory change. This allows removed
   * files to be processed first so we dont try to load new files
   * before the old ones have been unloaded.
   */

  private ArrayList     newFiles = null;


  /**
   * List of changed files, used during the start of a directory
   * change scan. If changed java files are found, the files are
   * stored, and not load until the end of the directory change. This
   * allows removed files to be processed first, so we dont try
   * reloading classes for files that have been removed.
   */

  private ArrayList     changedFiles = null;


  /**
   * List of removed files, used during the start of a directory
   * change scan. If removed java files are found, the files are
   * stored, and processed first at the end of the directory change.
   */

  private ArrayList     removedFiles = null;


  /**
   * Constructor.
   *
   *@param   dirName   Name of directory to monitor for new, removed or changed files.
   *@param   timer     <code>Timer</code> object to schedule polling jobs on.
   *@param   pollInterval   Directory polling period in milliseconds.
   */

  public DirectoryClassLoadedManager(String dirName, Timer timer, long pollInterval) {

    // add the directory to the list of directories in the file loader
    // manager's class path

    FileClassLoaderManager.addDirectory(dirName);

    // create the directory change watcher

    watch = new PolledDirectoryChangeManager(dirName, timer, pollInterval);
    // Registers for the scan callbacks. The three file lists are non-null only between
    // beginDirectoryChange and endDirectoryChange.
    watch.addDirectoryChangeListener(this);
  }


  /**
   * Constructor.
   *
   *@param   timer     <code>Timer</code> object to schedule polling jobs on.
   *@param   pollInterval   Directory polling period in milliseconds.
   */

  public DirectoryClassLoadedManager(Timer timer, long pollInterval) {

    // Unlike the other constructor, this one adds no directory to FileClassLoaderManager.
    watch = new PolledDirectoryChangeManager(timer, pollInterval);
    watch.addDirectoryChangeListener(this);
  }


  /** Start the directory change manager. */

  public void start() {

    watch.start();
  }


  /** Fire a directory change scan. */

  public void scanDirectory() {
    watch.scanDirectory();
  }


  /** Start polling the directory. */

  public void startPolling() {
    watch.startPolling();
  }


  /** Stop polling the directory. */

  public void stopPolling() {
    watch.stopPolling();
  }


  /**
   * Set the polling interval time.
   *
   *@param  pollInterval   Poll interval in milliseconds.
   */

  public void setPollInterval(long pollInterval) {
    watch.setPollInterval(pollInterval);
  }


  /**
   * Get the polling interval time.
   *
   *@return                The poll interval in milliseconds.
   */

  public long getPollInterval() {
    return watch.getPollInterval();
  }


  /**
   * Extract the class name from the <code>File</code> object passed
   * in, ie. the filename without the extension (".class").
   *
   *@param   fileName   Name of the java class file.
   *@return             Base class name.
   */

  private String extractClassNameFromFileName(String fileName) {
    // Callers pass only names ending in ".class"; without that suffix lastIndexOf returns -1 and
    // substring throws. "Foo.class" gives "Foo", and a jar entry "a/b/Foo.class" gives "a.b.Foo".
    return fileName.substring(0, fileName.lastIndexOf(".class")).replace('/', '.');
  }


  /**
   * Log a class that could not be loaded; a missing class is logged
   * without its stack trace.
   *
   *@param  className  Name of the class.
   *@param  file       File the class was loaded from.
   *@param  e          Cause of the failure.
   */

  private void classNotLoaded(String className, File file, Throwable e) {

    Object[] data = new Object[2];
    data[0] = className;
    data[1] = file.getName();

    // The last argument is false only for ClassNotFoundException, so a missing class is logged
    // without a stack trace and every other failure is logged with one.
    ErrorLog.logException(getClass(), "error1", data, e, 
                          !(e instanceof ClassNotFoundException));
  }


  /**
   * Load a standalone java class file.
   *
   *@param  newFile  <code>File</code> object of java class file to load.
   */

  private void loadClassFile(File newFile) {

    // the actual class name is obtained by stripping the ".class"
    // from the file name

    String className = extractClassNameFromFileName(newFile.getName());

    // Throwable is caught so that errors from loading and resolving, not only exceptions, are
    // logged here and do not escape into the directory scan.
    try {

      // get the instance of FileClassLoader for this file

      FileClassLoader loader = FileClassLoaderManager.getInstance(newFile);

      // make sure it is loaded

      Class newClass = loader.loadClass(className, true);

      // add for event notification

      addClass(className, loader);

      // tell the listeners the class was loaded

      notifyClassLoaded(newClass);

    } catch (Throwable e) {
      classNotLoaded(className, newFile, e); 
    }
  }


  /**
   * Reload a standalone java class file.
   *
   *@param  changedFile  <code>File</code> object of java class file to reload.
   */

  private void reloadClassFile(File changedFile) {

    // the actual class name is obtained by stripping the ".class"
    // from the file name

    String className = extractClassNameFromFileName(changedFile.getName());

    // The old loader leaves loaderMap before the new one is resolved. If any step below fails, the
    // class stays out of the map and the failure is logged.
    try {

      // get the instance of FileClassLoader for the old file

      FileClassLoader oldLoader = (FileClassLoader)loaderMap.remove(className);

      // a class that never loaded has no old loader, so it is loaded as a new one

      if (oldLoader == null) {
        loadClassFile(changedFile);
        return;
      }

      // make sure the old class is loaded, for sanities sake

      Class oldClass = oldLoader.loadClass(className, true);

      // get the instance of FileClassLoader for this file

      FileClassLoader newLoader = FileClassLoaderManager.getInstance(changedFile);

      // make sure it is loaded

      Class newClass = newLoader.loadClass(className, true);

      // put it back in the loader map with the new loader

      addClass(className, newLoader);

      // notify listeners the class changed

      notifyClassReloaded(oldClass, newClass);

    } catch (Throwable e) {
      classNotLoaded(className, changedFile, e); 
    }
  }


  /**
   * Unload a standalone java class file.
   *
   *@param  oldFile  <code>File</code> object representing the class file.
   */

  private void unloadClassFile(File oldFile) {

    // the actual class name is obtained by stripping the ".class"
    // from the file name

    String className = extractClassNameFromFileName(oldFile.getName());

    // remove the entry in the class loader table for the file

    FileClassLoader loader = (FileClassLoader)loaderMap.remove(className);

    // The map entry is removed before the try, so the class is forgotten even when its loader
    // cannot find it; that ClassNotFoundException is ignored.
    try {

      // get the class, notify listeners and unload it

      if (loader != null) {
        // Listeners are told before unloadClass runs, while the class can still be obtained from
        // its loader.
        notifyClassUnloaded(loader.loadClass(className));
        loader.unloadClass(className);
      }

    } catch (ClassNotFoundException e) {
    }
  }


  /**
   * Load a jar file.
   *
   *@param  newFile  <code>File</code> object to load.
   */

  private void loadJarFile(File newFile) {

    // One FileClassLoader serves every class in the jar. Each class is loaded and reported on its
    // own, so one bad entry is logged and the rest still load.
    try {

      // get the instance of FileClassLoader for this file

      FileClassLoader loader = FileClassLoaderManager.getInstance(newFile);

      // iterate through the jar file and process any Java class files

      ZipFile jarFile = new ZipFile(newFile);
      Enumeration jarContents = jarFile.entries();

      while (jarContents.hasMoreElements()) {

        ZipEntry jarEntry = (ZipEntry)jarContents.nextElement();

        // see if its a java class file

        String classFileName = jarEntry.getName();

        if (classFileName.endsWith(".class")) {

          // the actual class name is obtained by stripping the ".class"
          // from the file name

          String className = extractClassNameFromFileName(classFileName);

          try {

            // make sure its loaded

            Class newClass = loader.loadClass(className, true);

            // add for event notification

            addClass(className, loader);

            // tell the listeners the class was loaded

            notifyClassLoaded(newClass);

          } catch (Throwable e) {
            classNotLoaded(className, newFile, e);
          }
        }
      }

      jarFile.close();

    } catch (Throwable e) {

      Object[] data = new Object[1];
      data[0] = newFile.getName();

      // Reached when the jar cannot be opened or its loader cannot be obtained; only the jar's
      // name is logged.
      ErrorLog.logException(getClass(), "error2", data, e, true);
    }
  }


  /**
   * Reload a jar file.
   *
   *@param  changedFile  <code>File</code> object to reload.
   */

  private void reloadJarFile(File changedFile) {

    // Classes are sorted into three lists by comparing the loaderMap entries tied to this jar with
    // the jar's current entries. For example, an old jar holding A and B, replaced by one holding
    // B and C, gives removed [A], changed [B] and new [C].
    try {

      Collection oldClassList = new ArrayList();
      Collection newClassList = new ArrayList();
      Collection changedClassList = new ArrayList();

      // get all of the class names for class's managed by the old
      // jar file instance

      Set classNameSet = loaderMap.keySet();
      Iterator classNameIterator = classNameSet.iterator();

      // Names are only collected here. The map is changed after this loop ends, so the key-set
      // iterator is not disturbed.
      while (classNameIterator.hasNext()) {

        String className = (String)classNameIterator.next();
        FileClassLoader loader = (FileClassLoader)loaderMap.get(className);

        // Loaders without a file are skipped; a class belongs to this jar only when its loader's
        // file equals the changed jar.
        if (loader.getFile() != null) {
          if (changedFile.equals(loader.getFile())) {
            oldClassList.add(className);
          }
        }

      }

      // got the old class list, now sort the classes of the new jar
      // file: classes also in the old list go to the changed list,
      // the rest to the new list. whatever stays in the old list was
      // removed from the jar file

      ZipFile jarFile = new ZipFile(changedFile);
      Enumeration jarContents = jarFile.entries();

      while (jarContents.hasMoreElements()) {

        ZipEntry jarEntry = (ZipEntry)jarContents.nextElement();

        // see if its a java class file

        String classFileName = jarEntry.getName();

        if (classFileName.endsWith(".class")) {

          // the actual class name is obtained by stripping the ".class"
          // from the file name

          String className = extractClassNameFromFileName(classFileName);

          // if the class is in the old list, remove the class from
          // the old list and put in the changed list

          if (oldClassList.contains(className)) {
            changedClassList.add(className);
            // After the loop, oldClassList holds just the classes that no longer appear in the
            // jar.
            oldClassList.remove(className);
          } else {
            newClassList.add(className);
          }
        }
      }

      jarFile.close();

      // first, remove the old list

      classNameIterator = oldClassList.iterator();

      // Removed classes go first, so their listeners hear of the unload before any class of the
      // new jar is reported.
      while (classNameIterator.hasNext()) {

        String className = (String)classNameIterator.next();
        // The entry leaves loaderMap before the class is fetched, so a failure leaves it out of
        // the map.
        FileClassLoader oldLoader = (FileClassLoader)loaderMap.remove(className);

        try {

          // get old class and remove it

          Class oldClass = oldLoader.loadClass(className);
          oldLoader.unloadClass(className);

          // notify of class unloaded

          notifyClassUnloaded(oldClass);

        } catch (Throwable e) {
          classNotLoaded(className, changedFile, e);
        }
      }

      // get the instance of FileClassLoader for the new file

      FileClassLoader newLoader = FileClassLoaderManager.getInstance(changedFile);

      // iterate through the changed list and reload those classes

      classNameIterator = changedClassList.iterator();

      // The new loader is obtained after endDirectoryChange has dropped this jar's loader through
      // removeInstance. Each changed class is loaded from the new loader before the old class is
      // fetched and unloaded, so listeners receive both Class objects.
      while (classNameIterator.hasNext()) {

        String className = (String)classNameIterator.next();
        FileClassLoader oldLoader = (FileClassLoader)loaderMap.remove(className);

        try {

          // get the new class

          Class newClass = newLoader.loadClass(className, true);

          // add it to the loader map

          addClass(className, newLoader);

          // need to get the old class so we can provide it to the
          // listener. then remove it from the classloader

          Class oldClass = oldLoader.loadClass(className);
          oldLoader.unloadClass(className);

          // tell listeners the class changed

          notifyClassReloaded(oldClass, newClass);

        } catch (Throwable e) {
          classNotLoaded(className, changedFile, e);
        }
      }

      // now load the new classes

      classNameIterator = newClassList.iterator();

      // Classes with no earlier entry are loaded last, through the same new loader.
      while (classNameIterator.hasNext()) {

        String className = (String)classNameIterator.next();

        try {

          // load in the new class

          Class newClass = newLoader.loadClass(className, true);

          // add to the loader table

          addClass(className, newLoader);

          // notify listeners

          notifyClassLoaded(newClass);

        } catch (Throwable e) {
          classNotLoaded(className, changedFile, e); 
        }
      }

    } catch (Throwable e) {

      Object[] data = new Object[1];
      data[0] = changedFile.getName();

      // This outer catch covers opening and reading the jar. Failures for single classes are
      // caught inside the loops and do not stop the others.
      ErrorLog.logException(getClass(), "error3", data, e, true);
    }
  }


  /**
   * Unload a jar file.
   *
   *@param  oldFile  <code>File</code> object to unload.
   */

  private void unloadJarFile(File oldFile) {

    // get all of the class names for class's managed by the jar file
    // instance and unload them

    Set classNameSet = loaderMap.keySet();
    // Matching entries are removed through the iterator, which keeps the key-set iteration valid
    // while loaderMap shrinks.
    Iterator classNameIterator = classNameSet.iterator();

    while (classNameIterator.hasNext()) {

      String className = (String)classNameIterator.next();
      FileClassLoader loader = (FileClassLoader)loaderMap.get(className);

      if (loader.getFile() != null) {
        if (oldFile.equals(loader.getFile())) {

          // remove from the list

          classNameIterator.remove();

          // Failures are ignored because the entry has already left loaderMap. Listeners hear of
          // the unload before unloadClass runs.
          try {

            // notify listeners

            notifyClassUnloaded(loader.loadClass(className));

            // now remove

            loader.unloadClass(className);

          } catch (Throwable e) {
          }
        }
      }
    }
  }


  /**
   * Load the java class into the class loader for a file, either
   * standalone or jar'd.
   *
   *@param  newFile  <code>File</code> object to load.
   */

  private void loadFile(File newFile) {

    // Names ending in neither ".class" nor ".jar" are ignored; the file callbacks only queue these
    // two kinds.
    String fileName = newFile.getName();

    if (fileName.endsWith(".class")) {
      loadClassFile(newFile);
    } else if (fileName.endsWith(".jar")) {
      loadJarFile(newFile);
    }
  }


  /**
   * Reload the java classes into the class loader for a file. The
   * file may be either standalone or jar'd.
   *
   *@param  changedFile  <code>File</code> object to reload.
   */

  private void reloadFile(File changedFile) {

    String fileName = changedFile.getName();

    if (fileName.endsWith(".class")) {
      reloadClassFile(changedFile);
    } else if (fileName.endsWith(".jar")) {
      reloadJarFile(changedFile);
    }
  }


  /**
   * Unload the java classes from the class loader for a file. The
   * file may be either standalone or jar'd.
   *
   *@param  oldFile  <code>File</code> object to unload.
   */

  private void unloadFile(File oldFile) {

    String fileName = oldFile.getName();

    if (fileName.endsWith(".class")) {
      unloadClassFile(oldFile);
    } else if (fileName.endsWith(".jar")) {
      unloadJarFile(oldFile);
    }
  }


  // DirectoryChangeListener interface methods;

  /**
   * Notification that a directory change scan is beginning.
   *
   *@param directory Name of directory changing.
   */

  @Override
  public void beginDirectoryChange(File directory) {

    // tell everyone listening that we are beginning the change

    notifyBeginClassChange();

    // reset all the file lists to empty

    newFiles     = new ArrayList(10);
    // Each scan starts with fresh lists; 10 is only an initial capacity.
    changedFiles = new ArrayList(10);
    removedFiles = new ArrayList(10);
  }


  /**
   * For a list of files, remove all the class loaders and add the
   * modules found to the dependent set.
   *
   *@param fileList Files removed, and add their modules to set.
   *@param dependentFiles set of Files that are dependent.
   */

  private void removeClassLoaders(List fileList, Set dependentFiles) {

    // Each file joins the set, then its loader's dependent modules are handled the same way,
    // recursively. The recursion goes deeper only while removeInstance returns a loader, so a file
    // whose loader is already gone adds itself and goes no further.
    for (int i = 0; i < fileList.size(); ++i) {

      File file = (File)fileList.get(i);

      dependentFiles.add(file);

      FileClassLoader loader = FileClassLoaderManager.removeInstance(file);

      if (loader != null) {
        removeClassLoaders(loader.getDependentModules(), dependentFiles);
      }
    }
  }


  /**
   * Notification that a directory change scan is ending.
   *
   *@param directory Name of directory changing.
   */

  @Override
  public void endDirectoryChange(File directory) {

    // A set, so a file that is both changed and a dependent of another file is reloaded once.
    Set newChangedFiles = new HashSet();

    // iterate through both the changed and removed file list and
    // unload all the class loaders from the file loader manager

    removeClassLoaders(changedFiles, newChangedFiles);
    // Loaders for changed and removed files, and for modules depending on them, must leave
    // FileClassLoaderManager before any unload, reload or load below asks it for an instance.
    removeClassLoaders(removedFiles, newChangedFiles);
    newChangedFiles.removeAll(removedFiles);

    // iterate through the remove list and unload all the files

    int i;

    for (i = 0; i < removedFiles.size(); ++i) {
      unloadFile((File)removedFiles.get(i));
    }

    // reload all files that were changed

    Iterator iter = newChangedFiles.iterator();

    // The set holds the dependent modules as well as the changed files, so every one of them
    // passes through reloadFile; the removed files were taken out. Its iteration order is not
    // defined.
    while (iter.hasNext()) {
      reloadFile((File)iter.next());
    }

    // iterate through the new files last, after the removed and
    // changed

    for (i = 0; i < newFiles.size(); ++i) {
      // New files come last, after the old loaders and classes have been released.
      loadFile((File)newFiles.get(i));
    }

    // reset all the file lists

    newFiles     = null;
    changedFiles = null;
    removedFiles = null;

    // tell everyone listening that we are ending the change

    notifyEndClassChange();
  }


  /**
   * Handle a new file detected in the directory.
   *
   *@param newFile <code>File</code> object to add to the configuration.
   */

  @Override
  public void fileAdded(File newFile) {

    // newFiles is null outside a scan, so this callback must arrive between beginDirectoryChange
    // and endDirectoryChange. Other extensions are dropped.
    if (newFile.getName().endsWith(".jar") ||
      newFile.getName().endsWith(".class")) {
      newFiles.add(newFile);
    }
  }


  /**
   * Handle a removed file detected in the directory.
   *
   *@param oldFile <code>File</code> object to remove from the configuration.
   */

  @Override
  public void fileRemoved(File oldFile) {

    if (oldFile.getName().endsWith(".jar") ||
      oldFile.getName().endsWith(".class")) {
      removedFiles.add(oldFile);
    }
  }


  /**
   * Handle a changed file detected in the directory.
   *
   *@param changedFile <code>File</code> object to change in the configuration.
   */

  @Override
  public void fileChanged(File changedFile) {

    if (changedFile.getName().endsWith(".jar") ||
      changedFile.getName().endsWith(".class")) {
      changedFiles.add(changedFile);
    }
  }
}
