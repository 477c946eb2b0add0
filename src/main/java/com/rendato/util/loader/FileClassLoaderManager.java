package com.rendato.util.loader;

import com.rendato.util.log.ErrorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state is static; extending ClassLoader gives access to findSystemClass and resolveClass.
 */
public class FileClassLoaderManager extends ClassLoader {

  public static final String JAR_EXT = ".jar";
  public static final String XML_EXT = ".xml";
  public static final String CLASS_EXT = ".class";
  public static final String PROP_EXT = ".properties";

  /**
   * This is the only instance of this Manager per ClassLoader, since two or more Manager instances
   * could allow duplicate classes to be loaded (with different versions of the class).
   */
  protected static FileClassLoaderManager theManager = new FileClassLoaderManager(); // TODO: THROW EXCEPTION IF TWO OR MORE EXIST !!!
  /**
   * File to FileClassLoader, guarded by its own monitor. Keys use File.equals, which compares
   * paths, so a relative and an absolute path to one file are different keys.
   */
  protected static Map fileTable = new HashMap();
  /**
   * Directories are searched in the order added; guarded by their own monitor.
   */
  protected static ArrayList directories = new ArrayList();

  protected FileClassLoaderManager() {
  }

  /**
   * This method returns the only instance of FileClassLoaderManager per ClassLoader.
   * @return The only one.
   */
  public static FileClassLoaderManager getManager() {
    return theManager;
  }

  public static void addDirectory(String newDirectoryName) {
    synchronized (directories) {
      directories.add(new File(newDirectoryName));
    }
  }

  /**
   * This method returns a table of the File objects and their
   * associated FileClassLoaders. It is called by other Loaders
   * to help locate dependencies or errors.
   * The table is copied so that it is safe for the other Loaders to read it.
   * @return The table of FileClassLoader instances = table.get(File object).
   */
  static Map getCurrentFileLoaderTable() {
    synchronized (fileTable) {
      // Shallow copy: the map is new but the loaders are shared.
      return new HashMap(fileTable);
    }
  }

  /**
   * This method returns the loader associated with the
   * file in the given table without adding a new one.
   */
  static FileClassLoader getInstance(File newFile, Map fileLoaderTable) {
    // No locking here; the caller owns the given table.
    return (FileClassLoader)fileLoaderTable.get(newFile);
  }

  /**
   * This method creates a new instance of a loader for the file type and adds it to the table.
   * @return Null if the file type is not supported.
   */
  private static FileClassLoader getNewInstance(File newFile) {
    FileClassLoader loader = null;
    // Type is chosen by name suffix. Other names, such as ".properties", get no loader, return
    // null and are not added to the table.
    if (newFile.getName().endsWith(JAR_EXT)) {
      loader = new JarFileClassLoader(newFile);
      synchronized (fileTable) {
        fileTable.put(newFile, loader);
      }
    }
    else if (newFile.getName().endsWith(CLASS_EXT)) {
      loader = new ClassFileClassLoader(newFile);
      synchronized (fileTable) {
        fileTable.put(newFile, loader);
      }
    }
    else if (newFile.getName().endsWith(XML_EXT)) {
      loader = new XmlFileClassLoader(newFile);
      synchronized (fileTable) {
        fileTable.put(newFile, loader);
      }
    }
    return loader;
  }

  /**
   * This method forces a reloading of a file by its loader.
   * @param file The file whose loader to reload.
   * @return The loader for the file.
   */
  public static FileClassLoader reloadInstance(File file) {
    FileClassLoader loader = null;
    synchronized (fileTable) {
      // Get file loader from table to use for comparison and unloading old class:
      loader = (FileClassLoader)fileTable.get(file);
      // The old loader is only dropped from the table; its dependent list and classes are left as
      // they were. The new loader defines its own Class objects, distinct from the old ones.
      if (loader != null) {
        fileTable.remove(file);
        loader = null;
      }

      // Now get new loader instance:
      loader = getNewInstance(file);
    }
    return loader;
  }

  /**
   * This method removes the specified file from the table and from the
   * dependent module lists of the other loaders.
   * This is needed when detecting many changes (e.g. in a new version of a
   * module/library) and where certain order might be needed.
   * In those cases, the classes with changes might not be able to reload if
   * other files have been changed (and have dependencies), but have not
   * yet been unloaded. E.g. if module A uses module B and both have changes
   * and the A change is loaded before B, then the old version of B will be
   * used by A until B gets reloaded. To fix that problem, use this method to
   * delete interlocked files in table.
   * @return The loader removed (the one that loaded the specified file).
   */
  public static FileClassLoader removeInstance(File file) {
    FileClassLoader loader = null;
    // Both locks are held so clearing dependents happens in the same step as the table removal.
    synchronized (theManager) {
      synchronized (fileTable) {
        // Get file loader from table:
        loader = (FileClassLoader)fileTable.get(file);
        if (loader != null) {
          fileTable.remove(file);

          // Next, a file is loaded when another file needs some/all
          // of its classes. We need to remove that deleted file from
          // class loaders that associated with that file. E.g. if
          // file A uses contains class Cb, mod B changes and is reloaded,
          // and then new SomeInterface interface is introduced, then we
          // need to remove B from A so that subsequent attempts to load
          // A will reference the new SomeInterface and not the old one
          // that was referenced when A was loaded.
          Collection loaderCollection = fileTable.values();
          Iterator loaderIterator = loaderCollection.iterator();
          while (loaderIterator.hasNext()) {
            FileClassLoader remainingLoader = (FileClassLoader)loaderIterator.next();
            // The dropped file is removed from every remaining loader's dependent list.
            remainingLoader.removeDependentModule(file);
          }

        }
      }
    }
    return loader;
  }

  /**
   * This method returns an instance of a loader for the file.
   * This object might be newly created, or an existing one may be returned.
   */
  public static FileClassLoader getInstance(File file) {
    FileClassLoader loader = null;
    synchronized (fileTable) {
      // Lookup and creation happen under one lock, so concurrent callers for the same file get the
      // same loader.
      loader = getInstance(file, fileTable);
      if (loader == null)
        loader = getNewInstance(file);
    }
    return loader;
  }

  /**
   * This method returns an instance of a loader for the file.
   * This object might be newly created, or an existing one may be returned.
   */
  public static FileClassLoader getInstance(String fileName, File directory) {
    FileClassLoader newLoader = null;
    File theFile = null;
    // With a null directory the name is resolved as given: absolute, or relative to the working
    // directory.
    if (directory != null) {
      theFile = new File(directory, fileName);
      newLoader = getInstance(theFile);
    }
    else {
      theFile = new File(fileName);
      newLoader = getInstance(theFile);
    }
    return newLoader;
  }

  private Class searchFileClassLoadersForClass(String fullClassName) throws ClassNotFoundException {
    Class theClass = null;
    Collection loaderCollection = null;
    Object[] loaders = null;
    synchronized (fileTable) {
      loaderCollection = fileTable.values();
      // Snapshot, so loadNewClass runs without holding fileTable. HashMap order is unspecified, so
      // when two files define the same class, which loader wins is not fixed.
      loaders = loaderCollection.toArray();
    }
    for (int index = 0; theClass == null && index < loaders.length; index++) {
      FileClassLoader loader = (FileClassLoader)loaders[index];
      // Defines the class in the first loader that has its bytes. XML loaders always yield null.
      theClass = loader.loadNewClass(fullClassName);
    }
    return theClass;
  }

  private Class searchFilesForClass(String fullClassName, File directoryFile) throws ClassNotFoundException {
    Class theClass = null;
    if (directoryFile != null) {
      String fileList[] = directoryFile.list();
      // A missing or unreadable directory has no files to search.
      for (int index = 0; fileList != null && theClass == null && index < fileList.length; index++) {
        File newFile = new File(directoryFile, fileList[index]);
        // Check if file is in map already:
        boolean notInTable = false;
        FileClassLoader loader = null;
        synchronized (fileTable) {
          // Only files without a loader are tried here, because known loaders were searched first.
          // Unsupported file types get a null loader and are skipped again on every search.
          if (fileTable.get(newFile) == null) {
            notInTable = true;
            // Re-enters the fileTable monitor; Java monitors are reentrant.
            loader = getInstance(newFile);
          }
        }
        // Next, if not in map, we still need to do checks:
        // NOTE: This call is outside synchronized block to avoid potential deadlocks.
        if (notInTable && (loader != null))
          theClass = loader.loadNewClass(fullClassName);
      }
    }
    return theClass;
  }

  protected Class searchFilesForClass(String fullClassName) throws ClassNotFoundException {
    Class theClass = null;
    Object[] dirArray = null;
    synchronized (directories) {
      // Snapshot, so new directories added during a search are not seen by it.
      dirArray = directories.toArray();
    }
    for (int index = 0; index < dirArray.length && theClass == null; index++) {
      File directoryFile = (File)dirArray[index];
      theClass = searchFilesForClass(fullClassName, directoryFile);
    }
    return theClass;
  }

  private Class searchForClass(String fullClassName) throws ClassNotFoundException {
    Class theClass = null;
    // First, search with ClassLoader (implemented in super class):
    try {
      // The system class path is checked first, so a class there always wins over a same-named
      // class in a module file.
      theClass = findSystemClass(fullClassName);
    }
    catch (ClassNotFoundException except) {
      // OK. Ignore this error...
    }
    // TODO: Eliminate this catch?:
    catch (Throwable e) {
      // Errors other than not-found are logged, and the search continues in module files.
      Object[] data = new Object[] {fullClassName};
      ErrorLog.logException(FileClassLoaderManager.class, "error2", data, e, true);
    }

    if (theClass == null) {
      // First search loaders already in map:
      if (theClass == null)
        theClass = searchFileClassLoadersForClass(fullClassName);

      // Next, search all paths of directories defined for those paths not in map.
      if (theClass == null)
        theClass = searchFilesForClass(fullClassName);
    } // end if system class was not already found.

    // Check class was found (return or throw error):
    if (theClass == null)
      throw new ClassNotFoundException(fullClassName);
    else {
      return theClass;
    }
  }

  /**
   * This method does the same as the static Class.forName method, but
   * will (if needed) load module generically using this loader.
   */
  public static Class forName(String className) throws ClassNotFoundException {
    // ClassLoader.loadClass(String) delegates to the two-argument loadClass below.
    return theManager.loadClass(className);
  }


  /**
   * This method recursively traverses all base classes and interfaces for this class.
   * The results are stored in the list.
   */
  private void getBaseClasses(Class theClass, List baseClassList) {
    // Stops at null (above Object, and for interfaces). The contains check skips interfaces
    // reached by several paths. Order example: for C extends B implements I, the result is C, B,
    // B's ancestors, then I.
    if (theClass != null && !baseClassList.contains(theClass)) {
      baseClassList.add(theClass);
      getBaseClasses(theClass.getSuperclass(), baseClassList);
      // Interfaces:
      Class interfaceList[] = theClass.getInterfaces();
      for (int index = 0; index < interfaceList.length; index++)
        getBaseClasses(interfaceList[index], baseClassList);
    }
  }

  /**
   * This method recursively traverses all base classes and interfaces for this class.
   * The base classes and interfaces are returned in a list.
   * Each class item is a Class object.
   */
  public static List getBaseClasses(Class theClass) {
    ArrayList baseClassList = new ArrayList(10);
    theManager.getBaseClasses(theClass, baseClassList);
    return baseClassList;
  }

  /**
   * This method searches the system, the known file loaders and the
   * registered directories for the class.
   */ // TODO: Move code from loadClass to here?
  protected Class loadClass(String fullClassName, boolean doResolve) throws ClassNotFoundException {
    // Replaces parent delegation: search order is system class path, known loaders, then
    // directories.
    Class theClass = searchForClass(fullClassName);
    if (doResolve)
      resolveClass(theClass);
    return theClass;
  }

  /**
   * This method returns a list of the list of classes loaded from the specified file.
   * @param fileName The name of the file whose loaded classes are returned.
   * @return A list of the class names (Strings).
   */
  public List getClassList(String fileName) {
    ArrayList list = new ArrayList();
    File file = new File(fileName);
    synchronized (fileTable) {
      // First, check if file is loaded:
      FileClassLoader loader = (FileClassLoader)fileTable.get(file);
      if (loader != null) {
        // file was found. Copy its class names into the new list:
        Iterator classIterator = loader.myClassList.iterator();
        while (classIterator.hasNext())
          list.add(classIterator.next());
      }
    }
    return list;
  }

  /**
   * This method returns a list of the files loaded by this loader.
   * Each file in the list is a java.io.File object.
   */
  public List getLoadedFiles() {
    ArrayList list = new ArrayList();
    synchronized (fileTable) {
      Collection loaderCollection = fileTable.values();
      Iterator loaderIterator = loaderCollection.iterator();
      while (loaderIterator.hasNext()) {
        FileClassLoader loader = (FileClassLoader)loaderIterator.next();
        // Only files with a loader appear; unsupported file types never do.
        list.add(loader.getFile());
      }
    }
    return list;
  }

}
