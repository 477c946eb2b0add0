package com.rendato.util.loader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base for loaders that each own one file. Subclasses supply class bytes; names not defined here
 * are resolved through FileClassLoaderManager rather than a parent loader.
 */
public abstract class FileClassLoader extends ClassLoader {

  /**
   * The names of the classes defined by this loader.
   */
  protected Collection myClassList = new ArrayList();
  protected File file = null;
  /**
   * Files of other modules that resolved a class from this loader. Guarded by its own monitor and
   * copied on read.
   */
  private ArrayList dependentModules = new ArrayList();
  protected long timeLoaded = 0;

  protected abstract byte[] loadClassData(String name) throws ClassNotFoundException;

  protected FileClassLoader(File newFile) {
    file = newFile;
    // Creation time of this loader, so each reload through a new loader gets a new time.
    timeLoaded = System.currentTimeMillis();
  }

  /**
   * This method returns the time when this instance of the ClassLoader was loaded.
   */
  public long getTimeLoaded() {
    return timeLoaded;
  }

  /**
   * This method returns the file loaded by this instance of the ClassLoader.
   */
  public File getFile() {
    return file;
  }

  /**
   * This method returns the name associated with this Loader.
   */
  public String getModuleName() {
    // Name only, without the directory, so same-named files in different directories share a
    // module name.
    return file.getName();
  }

  /**
   * This method returns a list of all the loaded modules that
   * use a FileClassLoader instance that has interdependencies with
   * this FileClassLoader instance.
   * That is, if this FileClassLoader instance was reloaded with
   * a new class, these modules would be out of date and also have
   * to be reloaded unless they adapted to the new class.
   * @see com.rendato.util.loader.FileClassLoaderManager
   */
  public List getDependentModules() {
    synchronized (dependentModules) {
      // Copy so callers can iterate without holding the list's monitor.
      return new ArrayList(dependentModules);
    }
  }

  /**
   * This removes the module from the dependent modules list.
   * This can be used to clear out a module (or classes in
   * that module) from this loader. Hopefully subsequent
   * reload attempts will take into considerations these
   * changes.
   */
  void removeDependentModule(File moduleFile) {
    synchronized (dependentModules) {
      dependentModules.remove(moduleFile);
    }
  }

  /**
   * This method returns an already loaded class or asks the
   * FileClassLoaderManager to load it.
   */
  public Class loadClass(String fullClassName, boolean doResolve) throws ClassNotFoundException {
    // First check the loaded classes:
    Class theClass = findLoadedClass(fullClassName);

    // The manager searches the system class path, known loaders and directories, so the class may
    // come from another file's loader.
    if (theClass == null)
      theClass = FileClassLoaderManager.forName(fullClassName);    // Ask manager to try loading the appropriate class.

    if (doResolve)
      resolveClass(theClass);

    // If the class came from another module, this module depends on it.
    // So add this module to that module's dependent list:
    ClassLoader originatingLoader = theClass.getClassLoader();
    // Only classes from a different file's loader record a dependency; system classes and this
    // loader's own classes do not.
    if ((originatingLoader != null) && (originatingLoader instanceof FileClassLoader)) {
      FileClassLoader originatingFileLoader = (FileClassLoader)originatingLoader;
      if (!originatingFileLoader.getFile().equals(file)) {
        synchronized (originatingFileLoader.dependentModules) {
          // Each dependent file is recorded once.
          if (!originatingFileLoader.dependentModules.contains(file))
            originatingFileLoader.dependentModules.add(file);
        }
      }
    }

    return theClass;
  }

  /**
   * This method attempts to load a specified class, but will not load
   * the class if it has already been loaded.
   * This method is called by the Manager (and should not be called elsewhere).
   * If the class is newly defined by this loader, its name is added
   * to the loaded class collection.
   * @param fullClassName The name of the class to load (with full delimited path).
   * @return Null if class was not found.
   */
  Class loadNewClass(String fullClassName) {

    // First check the loaded classes:
    Class theClass = findLoadedClass(fullClassName);

    // If not already loaded, do so now.
    if (theClass == null) {
      try {
        byte[] classData = loadClassData(fullClassName);
        // The findLoadedClass check above keeps a name from being defined twice here, which
        // defineClass rejects. Only ClassNotFoundException maps to null; other errors propagate.
        theClass = defineClass(fullClassName, classData, 0, classData.length);
        if (theClass != null)
          myClassList.add(fullClassName);
      }
      catch (ClassNotFoundException except) {
        theClass = null;
      }
    }

    return theClass;
  }

  /**
   * This method removes a class from the list of classes loaded
   * by this Loader instance.
   * It does NOT remove the class from the reflective tables in the
   * Java virtual machine.
   */
  void unloadClass(String fullClassName) {
    // Only the name list changes; the Class stays defined in this loader.
    myClassList.remove(fullClassName);
  }

  /**
   * This method returns the resource from the System.
   */
  protected URL findResource(String name) {
    // Resolved by the system class loader only; JarFileClassLoader adds its own entries.
    return getSystemResource(name);
  }

  /**
   * This method returns the resource stream from the System.
   */
  public InputStream getResourceAsStream(String name) {
    return getSystemResourceAsStream(name);
  }

}
